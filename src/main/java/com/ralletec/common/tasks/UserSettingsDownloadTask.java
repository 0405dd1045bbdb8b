/*
 * Fetches the stored user's settings on a background thread, then copies them into the encrypted
 * preferences on the UI thread, redraws the toolbar and decides whether to show the update and
 * wrong-app banners. The caller sets the weak context reference before execute. doInBackground
 * returns either the reply's JSON text or the marker "Error!", and onPostExecute branches on that
 * marker. The referenced activity must be a MainActivity, because onPostExecute casts it.
 */
package com.ralletec.common.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.ralletec.common.Guard911;
import com.ralletec.common.activities.BaseActivity;
import com.ralletec.common.activities.MainActivity;
import com.ralletec.common.utilities.RestApiHandler;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Downloads the account's settings, stores them and redraws MainActivity's toolbar. It shows the
 * update banner when the server has a newer app version, and the wrong-app banner when the account
 * belongs to another app. The activity's updatingSettings flag is cleared either way.
 */
public class UserSettingsDownloadTask extends AsyncTask<String, Void, String> {

    /**
     * Set before execute. Both phases call get() on it, so a collected activity makes
     * doInBackground return the error marker and makes onPostExecute return early.
     */
    public WeakReference<BaseActivity> context;

    @Override
    protected String doInBackground(String... params) {
        final BaseActivity activity = context.get();
        if (activity != null) {
            try {
                Guard911 guard911 = (Guard911)activity.getApplication();
                int userID = guard911.getEncryptedPreferences().getInt("UserID", 0);
                // RestApiHandler gives null when the server can't be reached or the reply doesn't
                // parse as an object; both cases fall through to the error marker.
                JSONObject jsonSettings = RestApiHandler.getUserSettings(userID);
                if (jsonSettings != null) {
                    return jsonSettings.toString();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached for a collected activity, a null reply or any exception. onPostExecute compares
        // the result against this exact text.
        return "Error!";
    }

    @Override
    protected void onPostExecute(String result) {
        final MainActivity activity = (MainActivity) context.get();
        if (activity == null) {
            return;
        }
        // Cleared before the error check, so the flag drops after a failure as well as after a
        // success.
        activity.updatingSettings = false;
        if (result.equals("Error!")) {
            return;
        }
        try {
            JSONObject jsonSettings = new JSONObject(result);
            Guard911 guard911 = (Guard911)activity.getApplication();
            SharedPreferences.Editor editor = guard911.getEncryptedPreferences().edit();
            // A missing key makes getBoolean, getInt or getString throw before apply, which aborts
            // the whole block, so nothing is stored unless every required key is present.
            editor.putBoolean("Active", jsonSettings.getBoolean("Active"));
            editor.putBoolean("ReceiveOnlyUser", jsonSettings.getBoolean("ReceiveOnlyUser"));
            editor.putBoolean("Admin", jsonSettings.getBoolean("Admin"));
            editor.putBoolean("AdminGroup", jsonSettings.getBoolean("AdminGroup"));
            editor.putString("AppType", jsonSettings.getString("AppType"));
            editor.putInt("LocationID", jsonSettings.getInt("LocationID"));
            // These four values are stored as the text of whatever JSON value arrived, so a number
            // 150 becomes "150".
            editor.putString("Latitude", jsonSettings.get("Latitude").toString());
            editor.putString("Longitude", jsonSettings.get("Longitude").toString());
            editor.putString("SiteRadius", jsonSettings.get("SiteRadius").toString());
            editor.putString("SMSMessage", jsonSettings.get("SMSMessage").toString());
            // Locations is optional; without it an empty string is stored.
            editor.putString("Locations", jsonSettings.has("Locations") ? jsonSettings.getJSONArray("Locations").toString() : "");
            editor.apply();

            activity.loadToolbar();

            // The installed versionName is compared with the server's AppVersion using isNewer,
            // not by string order.
            String installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            if (isNewer(jsonSettings.getString("AppVersion"), installed)) {
                activity.showUpdateBox();
            }
            // An AppType of "Guard911" gives "com.ralletec.guard911"; any other installed package
            // name shows the wrong-app banner.
            String appPackageName = "com.ralletec." + jsonSettings.getString("AppType").toLowerCase();
            if (!appPackageName.equals(activity.getPackageName())) {
                activity.showWrongAppBox();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares dotted version numbers part by part: "1.10" is newer than "1.9".
     */
    static boolean isNewer(String available, String installed) {
        // Missing parts count as zero, so "2.1" against "2.1.0" compares equal and returns false.
        // A non-numeric part throws NumberFormatException, which onPostExecute's catch absorbs.
        String[] a = available.split("\\."), b = installed.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                // The first differing part decides: for "1.10" against "1.9", 10 > 9 returns true.
                return x > y;
            }
        }
        return false;
    }
}
