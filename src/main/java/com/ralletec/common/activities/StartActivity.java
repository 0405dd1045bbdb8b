package com.ralletec.common.activities;

import android.os.Bundle;

import com.ralletec.common.activities.activation.ActivateActivity;

/**
 * Launcher. An activated install (a stored UserID) goes to MainActivity; otherwise the terms of use
 * are fetched in the background and activation starts.
 */
public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (settings.getInt("UserID", 0) != 0) {
            redirect(MainActivity.class, false);
        } else {
            application.getTermsOfUse();
            redirect(ActivateActivity.class, false);
        }
    }
}
