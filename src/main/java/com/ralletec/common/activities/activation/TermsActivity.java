/*
 * Shows the terms of use and lets the user accept or cancel activation. The text comes from saved
 * settings, with a bundled default, and a TermsOfUseID of 1 is stored on first display if none
 * exists. Accepting in demo mode writes fixed activation values to settings and opens the next
 * permission screen. Outside demo mode, accepting starts SubmitActivationTask and does not
 * redirect from here.
 */
package com.ralletec.common.activities.activation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralletec.common.R;
import com.ralletec.common.activities.BaseActivity;
import com.ralletec.common.tasks.SubmitActivationTask;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TermsActivity extends BaseActivity {

    Button btnCancel, btnAccept;
    TextView txtTermsOfUse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        txtTermsOfUse = findViewById(R.id.termsofuse);
        btnAccept = findViewById(R.id.terms_accept);
        btnCancel = findViewById(R.id.terms_cancel);

        txtTermsOfUse.setText(settings.getString("TermsOfUse", getString(R.string.terms_of_use_default)));

        // Writes only when the key is absent, so a value saved earlier is never overwritten.
        if (!settings.contains("TermsOfUseID")) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("TermsOfUseID", 1);
            editor.apply();
        }
        // Lets a long terms text scroll inside the TextView.
        txtTermsOfUse.setMovementMethod(new ScrollingMovementMethod());
        btnAccept.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onImageClick(View v) {
        Intent intent = null;
        // Cancel returns to the activation screen. The intent stays null for accept outside demo
        // mode, so nothing is redirected from this method in that case.
        if (v.equals(btnCancel)) {
            intent = new Intent(getApplicationContext(), ActivateActivity.class);
        } else if (v.equals(btnAccept)) {
            if (application.getDemoMode()) {
                SharedPreferences.Editor editor = settings.edit();
                Date now = new Date();
                // The activation time is stored as text: month-day-year with 24-hour time,
                // formatted with the US locale.
                editor.putString("DateActivated", new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US).format(now));
                editor.putInt("UserID", 1);
                editor.putInt("LocationID", 1);
                editor.putBoolean("Admin", true);
                editor.putString("Latitude", "38.686950");
                editor.putString("Longitude", "-90.025899");
                editor.putString("SiteRadius", "500.0");
                editor.apply();
                // Notification permission is only requested on API 33 and above; older versions
                // skip straight to the location screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent = new Intent(getApplicationContext(), RequestPushActivity.class);
                } else {
                    intent = new Intent(getApplicationContext(), RequestLocationActivity.class);
                }
            } else {
                SubmitActivationTask task = new SubmitActivationTask();
                // Held weakly so the running task does not keep the activity alive after it
                // closes. The task is started with a single empty-string argument.
                task.context = new WeakReference<>(this);
                task.execute("");
            }
        }

        if (intent != null) {
            redirect(intent, false);
        }
    }

    @Override
    protected void backClick() {
        redirect(ActivateActivity.class, true);
    }

    /**
     * Routes the system Back key through backClick, so it behaves like the screen's own back
     * action.
     */
    @Override
    public void onBackPressed() {
        backClick();
    }
}
