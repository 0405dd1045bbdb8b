/*
 * Downloads the terms of use and stores their text and ID in the preferences the caller provides.
 * settings must be set before execute, because onPostExecute writes through it. A null reply from
 * RestApiHandler.getTermsOfUse becomes "Error!", which onPostExecute skips.
 */
package com.ralletec.common.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.ralletec.common.utilities.RestApiHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsOfUseTask extends AsyncTask<String, Void, String> {

    public SharedPreferences settings;

    @Override
    protected String doInBackground(String... params) {
        JSONObject jsonTermsOfUse = RestApiHandler.getTermsOfUse();
        if (jsonTermsOfUse == null) {
            return "Error!";
        }

        return jsonTermsOfUse.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != "Error!") {
            try {
                JSONObject jsonTermsOfUse = new JSONObject(result);
                SharedPreferences.Editor editor = settings.edit();
                // A missing TermsOfUse or TermsOfUseID key throws JSONException before apply, so
                // neither value is saved.
                editor.putString("TermsOfUse", (String)jsonTermsOfUse.get("TermsOfUse"));
                editor.putInt("TermsOfUseID", (Integer)jsonTermsOfUse.get("TermsOfUseID"));
                editor.apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
