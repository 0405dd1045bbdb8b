/*
 * Checks whether the system may restrict the app when it goes unused, and moves on to the main
 * screen. Continue starts an asynchronous status query, and its listener on the main thread passes
 * the status to onResult. onResult marks the first check as done, then either redirects at once or
 * opens the system settings screen for these restrictions. When that screen returns,
 * onActivityResult redirects to the main screen.
 */
package com.ralletec.common.activities.activation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralletec.common.R;
import com.ralletec.common.activities.BaseActivity;
import com.ralletec.common.activities.MainActivity;

import java.util.concurrent.ExecutionException;

public class RequestUnusedActivity extends BaseActivity {

    /**
     * Request code for the settings screen; onActivityResult does not check it, so any returning
     * result leads to the main screen.
     */
    private static final int UNUSED_APP_REQUEST_CODE = 411;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_unused);

        Button btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(v -> checkUnusedAppRestrictions());
    }

    /* continue to the main screen once the settings screen returns */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        redirect(new Intent(getApplicationContext(), MainActivity.class), false);
    }

    // check whether the app is subject to unused-app restrictions
    void checkUnusedAppRestrictions() {
        Context appContext = getApplicationContext();
        ListenableFuture<Integer> future = PackageManagerCompat.getUnusedAppRestrictionsStatus(appContext);
        // The listener runs on the main executor, so onResult can start activities. get() does not
        // block because the future has already completed when listeners fire. Both checked
        // failures are rethrown unchecked.
        future.addListener(() -> {
                    try {
                        onResult(future.get());
                    } catch (ExecutionException e) {
                        throw new RuntimeException(e);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                },
                ContextCompat.getMainExecutor(appContext));
    }

    void onResult(int restrictionStatus) {
        // set First Time false
        application.setIsFirstCheck(false);

        // ERROR, FEATURE_NOT_AVAILABLE and DISABLED leave nothing to change and go straight to the
        // main screen; the three API-level values open settings instead.
        switch (restrictionStatus) {
            case UnusedAppRestrictionsConstants.ERROR:
            case UnusedAppRestrictionsConstants.FEATURE_NOT_AVAILABLE:
            case UnusedAppRestrictionsConstants.DISABLED:
                // No restrictions to change, so the flow goes on to the main screen.
                redirect(new Intent(getApplicationContext(), MainActivity.class), false);
                break;
            case UnusedAppRestrictionsConstants.API_30_BACKPORT:
            case UnusedAppRestrictionsConstants.API_30:
            case UnusedAppRestrictionsConstants.API_31: {
                handleRestrictions(restrictionStatus);
            }
        }
    }

    /**
     * The status argument is not used; every API level handled opens the same settings intent for
     * this package, and the return comes back through onActivityResult.
     */
    public void handleRestrictions(int restrictionStatus) {
        // open the unused app restrictions settings screen
        startActivityForResult(IntentCompat.createManageUnusedAppRestrictionsIntent(getApplicationContext(), getApplicationContext().getPackageName()), UNUSED_APP_REQUEST_CODE);
    }
}
