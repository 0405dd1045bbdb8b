/*
 * Fetches the response plan for the stored location, saves a newer plan to a private file and then
 * opens ResponsePlanActivity. onPreExecute shows a blocking progress dialog. doInBackground reads
 * LocationID and the stored ResponsePlanVersionNumber from the encrypted preferences and passes
 * them to RestApiHandler.getResponsePlan. onPostExecute writes the file and the version, then
 * redirects. Failures travel as the marker "Error!" and still end in the redirect, even when
 * nothing new is saved.
 */
package com.ralletec.common.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.ralletec.common.Guard911;
import com.ralletec.common.activities.BaseActivity;
import com.ralletec.common.activities.ResponsePlanActivity;
import com.ralletec.common.utilities.RestApiHandler;

import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponsePlanTask extends AsyncTask<String, Void, String> {

    /**
     * Stays null if the activity was gone at start, which onPostExecute checks before dismissing.
     */
    private ProgressDialog pd;
    public WeakReference<BaseActivity> context;

    @Override
    protected void onPreExecute() {
        final BaseActivity activity = context.get();
        if (activity != null) {
            pd = new ProgressDialog(activity);
            pd.setTitle("Loading...");
            pd.setMessage("Please wait.");
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        final BaseActivity activity = context.get();
        if (activity != null) {
            try {
                Guard911 guard911 = (Guard911)activity.getApplication();
                SharedPreferences settings = guard911.getEncryptedPreferences();
                int locationID = settings.getInt("LocationID", 0);
                // Defaults to 0 when no plan version has been saved yet.
                int responsePlanVersion = settings.getInt("ResponsePlanVersionNumber", 0);
                JSONObject jsonResponsePlan = RestApiHandler.getResponsePlan(locationID, responsePlanVersion);
                // A null reply and any exception both become "Error!".
                if (jsonResponsePlan == null) {
                    return "Error!";
                }

                return jsonResponsePlan.toString();
            }
            catch (Exception e) {
                return "Error!";
            }
        }

        return "Error!";
    }

    @Override
    protected void onPostExecute(String responsePlan) {
        final BaseActivity activity = context.get();
        if (activity != null) {
            if (pd!=null) {
                pd.dismiss();
            }

            if (!responsePlan.equals("Error!")) {
                try {
                    JSONObject jsonResponsePlan = new JSONObject(responsePlan);
                    // getInt throws JSONException when VersionNumber is missing, which skips
                    // saving but not the redirect.
                    int responsePlanVersion = jsonResponsePlan.getInt("VersionNumber");
                    // A version of 0 saves nothing, so the file and the stored version stay as
                    // they were.
                    if (responsePlanVersion != 0) {
                        Guard911 guard911 = (Guard911)activity.getApplication();
                        SharedPreferences settings = guard911.getEncryptedPreferences();
                        try {
                            // Windows line breaks become HTML breaks, so "A\r\nB" is stored as
                            // "A<br/>B". A ResponsePlan that is not a string throws
                            // ClassCastException, which the catch below takes.
                            String response_plan = ((String)jsonResponsePlan.get("ResponsePlan")).replace("\r\n", "<br/>");
                            OutputStreamWriter outFile ;
                            // Private mode replaces any earlier file.
                            outFile= new OutputStreamWriter(activity.openFileOutput("responseplan.txt", Context.MODE_PRIVATE));
                            outFile.write(response_plan);
                            outFile.close();
                            // The version is stored only once its plan is saved, so a failed
                            // save is fetched again next time.
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("ResponsePlanVersionNumber", responsePlanVersion);
                            editor.apply();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reached on success and on every failure, as long as the activity exists.
            Intent intent = new Intent(activity.getApplicationContext(), ResponsePlanActivity.class);
            activity.redirect(intent, false);
        }
    }
}
