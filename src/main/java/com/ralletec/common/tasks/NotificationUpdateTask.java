/*
 * Sends a push notification on a background thread, carrying the sender's position and a message,
 * and retries on failure. doInBackground turns the server reply into either the raw result or the
 * marker "Error", and records the text to show in errorMessage. onPostExecute then either starts a
 * fresh copy of the task with retryCount one higher or, after the last retry, shows an error
 * dialog if the activity still exists. Callers set the public fields before execute, because the
 * execute parameters are ignored.
 */
package com.ralletec.common.tasks;

import android.app.Dialog;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralletec.common.R;
import com.ralletec.common.activities.BaseActivity;
import com.ralletec.common.utilities.RestApiHandler;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class NotificationUpdateTask extends AsyncTask<String, Void, String>{

    /**
     * Held weakly so a closed activity can still be collected; each use checks get() for null.
     */
    public WeakReference<BaseActivity> context;
    public int userID;
    public String messageType;
    public String message;
    public int locationID;
    public Location location;
    /**
     * Set in doInBackground and read in onPostExecute, which the framework runs afterwards.
     */
    private String errorMessage;
    /**
     * Starts at 0. Each copy gets one more, so at most six sends happen: attempts 0 through 4
     * retry, and attempt 5 shows the dialog.
     */
    public int retryCount;

    @Override
    protected String doInBackground(String... strings) {

        try {
            // Without a location the server gets 0, 0 with accuracy 100.
            double accuracy = 100, latittude = 0, longitude = 0;
            if (location != null) {
                accuracy = location.getAccuracy();
                latittude = location.getLatitude();
                longitude = location.getLongitude();
            }

            // Double quotes become single quotes, so say "hi" is sent as say 'hi'.
            message = message.replace("\"", "'");
            String result = RestApiHandler.sendPushNotification(messageType, userID, latittude, longitude, accuracy, message, locationID);
            JSONObject jsonEx = new JSONObject(result);
            // A reply with an Error or Message key counts as a failure, and its text becomes the
            // shown message; any other JSON reply is returned as is.
            if (jsonEx.has("Error")) {
                errorMessage = jsonEx.getString("Error");
                return "Error";
            }
            else if (jsonEx.has("Message")) {
                errorMessage = jsonEx.getString("Message");
                return "Error";
            }

            return result;
        }
        catch (Exception ex) {
            // Covers network failures and replies that are not JSON.
            errorMessage = "An error occurred while sending the message.";
            ex.printStackTrace();
        }

        return "Error";
    }

    @Override
    protected void onPostExecute(String result) {
        // A successful result needs no UI, so only the "Error" marker leads anywhere.
        if (result.equalsIgnoreCase("Error")) {
            if (retryCount < 5) {
                // An AsyncTask instance runs only once, so each retry is a new task that copies
                // every input and starts at once; errorMessage is not copied because the new run
                // sets its own.
                final NotificationUpdateTask task = new NotificationUpdateTask();
                task.context = context;
                task.userID = userID;
                task.message = message;
                task.messageType = messageType;
                task.location = location;
                task.locationID = locationID;
                task.retryCount = retryCount + 1;
                task.execute("");
            }
            else {
                // Only the last attempt's errorMessage is shown.
                final BaseActivity activity = context.get();
                if (activity != null) {
                    final Dialog alert = new Dialog(activity, R.style.FullHeightDialog);
                    alert.setContentView(R.layout.alertdialog);
                    alert.setCancelable(false);
                    alert.setCanceledOnTouchOutside(false);
                    alert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    TextView txtTitle = (TextView)alert.findViewById(R.id.txtAlertDialogTitle);
                    txtTitle.setText(R.string.error);
                    TextView txtMessage = (TextView)alert.findViewById(R.id.txtAlertDialogMessage);
                    txtMessage.setText(errorMessage);
                    Button btn1 = (Button) alert.findViewById(R.id.btnAlertDialog1);
                    btn1.setText(R.string.dismiss);
                    btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });

                    Button btn2 = (Button)alert.findViewById(R.id.btnAlertDialog2);
                    // Only the dismiss button is shown, and back and outside taps are disabled, so
                    // that button is the only way to close the dialog.
                    btn2.setVisibility(View.GONE);
                    alert.show();
                }
            }
        }
    }
}
