/*
 * Submits the stored username and activation code. On success it stores the account details the
 * server returns and moves on to the next activation screen. onPreExecute shows a progress dialog,
 * doInBackground calls RestApiHandler.activateUserLogin with values from the encrypted
 * preferences, and onPostExecute either saves the details or shows an error dialog. A failed call
 * returns the marker "Error!", and onPostExecute then only dismisses the progress dialog, so the
 * user stays on the current screen. An empty ErrorMsg marks success; any other ErrorMsg is shown
 * to the user, and unparsable text or a missing field shows a generic submit error.
 */
package com.ralletec.common.tasks;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralletec.common.Guard911;
import com.ralletec.common.R;
import com.ralletec.common.activities.BaseActivity;
import com.ralletec.common.activities.activation.RequestLocationActivity;
import com.ralletec.common.activities.activation.RequestPushActivity;
import com.ralletec.common.utilities.RestApiHandler;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitActivationTask extends AsyncTask<String, Void, String> {

    /**
     * Null when the activity was gone at start.
     */
    private ProgressDialog pd;
    public WeakReference<BaseActivity> context;

    @Override
    protected void onPreExecute() {
        final BaseActivity activity = context.get();
        if (activity != null) {
            pd = new ProgressDialog(activity);
            pd.setTitle("Submitting...");
            pd.setMessage("Please wait.");
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            final BaseActivity activity = context.get();
            if (activity != null) {
                Guard911 guard911 = (Guard911)activity.getApplication();
                SharedPreferences settings = guard911.getEncryptedPreferences();
                String username = settings.getString("Username", "");
                String activationCode = settings.getString("ActivationCode", "");
                // The activity is passed to activateUserLogin; a null reply or any exception gives
                // "Error!".
                JSONObject jsonEx = RestApiHandler.activateUserLogin(username, activationCode, activity);
                if (jsonEx == null) {
                    return "Error!";
                }

                return jsonEx.toString();
            }
        }
        catch (Exception ex) {
            return "Error!";
        }

        // Reached when the activity was already gone.
        return "Error!";
    }

    @Override
    protected void onPostExecute(String result) {
        final BaseActivity activity = context.get();
        if (activity != null) {
            if (pd!=null) {
                pd.dismiss();
            }

            // For "Error!" nothing happens beyond dismissing the progress dialog.
            if (!result.equals("Error!")) {
                JSONObject jsonResult;
                try {
                    jsonResult = new JSONObject(result);

                    // ErrorMsg must be present, and an empty value means success; a missing key
                    // throws JSONException into the generic dialog below.
                    if (jsonResult.get("ErrorMsg").toString().length() == 0) {
                        Guard911 guard911 = (Guard911)activity.getApplication();
                        SharedPreferences settings = guard911.getEncryptedPreferences();
                        SharedPreferences.Editor editor = settings.edit();
                        Date date = new Date();
                        // Fixed pattern of month-day-year with 24-hour time, and Locale.US keeps
                        // the digits the same whatever the device language.
                        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
                        editor.putString("DateActivated", sdf.format(date));
                        // The casts expect a JSON integer here and a boolean for Admin. A missing
                        // key throws JSONException before apply, so no partial set of values is
                        // saved.
                        editor.putInt("UserID", (Integer)jsonResult.get("UserID"));
                        editor.putInt("LocationID", (Integer)jsonResult.get("LocationID"));
                        editor.putBoolean("Admin", (Boolean)jsonResult.get("Admin"));
                        // Coordinates, radius and SMS text are stored as strings, whatever their
                        // JSON type.
                        editor.putString("Latitude", jsonResult.get("Latitude").toString());
                        editor.putString("Longitude", jsonResult.get("Longitude").toString());
                        editor.putString("SiteRadius", jsonResult.get("SiteRadius").toString());
                        editor.putString("SMSMessage", jsonResult.get("SMSMessage").toString());
                        // Locations is optional; without it an empty string replaces any earlier
                        // list, so old entries do not linger.
                        if (jsonResult.has("Locations")) {
                            JSONArray locationsJson = jsonResult.getJSONArray("Locations");
                            editor.putString("Locations", locationsJson.toString());
                        }
                        else {
                            editor.putString("Locations", "");
                        }
                        // All values are committed in one apply.
                        editor.apply();

                        // Android 13 (TIRAMISU) and later go to the push request screen first;
                        // older versions go straight to the location request.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            activity.redirect(RequestPushActivity.class, false);
                        }
                        else {
                            activity.redirect(RequestLocationActivity.class, false);
                        }
                    }
                    else {
                        // Shows the server's ErrorMsg with a single dismiss button, which is the
                        // only way to close the dialog.
                        final Dialog alert = new Dialog(activity, R.style.FullHeightDialog);
                        alert.setContentView(R.layout.alertdialog);
                        alert.setCancelable(false);
                        alert.setCanceledOnTouchOutside(false);
                        alert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        TextView txtTitle = (TextView)alert.findViewById(R.id.txtAlertDialogTitle);
                        txtTitle.setText(R.string.error);
                        TextView txtMessage = (TextView)alert.findViewById(R.id.txtAlertDialogMessage);
                        txtMessage.setText(jsonResult.get("ErrorMsg").toString());
                        Button btn1 = (Button)alert.findViewById(R.id.btnAlertDialog1);
                        btn1.setText(R.string.dismiss);
                        btn1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                            }
                        });

                        Button btn2 = (Button)alert.findViewById(R.id.btnAlertDialog2);
                        btn2.setVisibility(View.GONE);
                        alert.show();
                    }
                } catch (JSONException e) {
                    // Any JSONException, from unparsable text or a missing field, shows the
                    // generic submit_error string instead of the server's text.
                    final Dialog alert = new Dialog(activity, R.style.FullHeightDialog);
                    alert.setContentView(R.layout.alertdialog);
                    alert.setCancelable(false);
                    alert.setCanceledOnTouchOutside(false);
                    alert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    TextView txtTitle = (TextView)alert.findViewById(R.id.txtAlertDialogTitle);
                    txtTitle.setText(R.string.error);
                    TextView txtMessage = (TextView)alert.findViewById(R.id.txtAlertDialogMessage);
                    txtMessage.setText(R.string.submit_error);
                    Button btn1 = (Button)alert.findViewById(R.id.btnAlertDialog1);
                    btn1.setText(R.string.dismiss);
                    btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });

                    Button btn2 = (Button)alert.findViewById(R.id.btnAlertDialog2);
                    btn2.setVisibility(View.GONE);
                    alert.show();
                    e.printStackTrace();
                }
            }
        }
    }
}
