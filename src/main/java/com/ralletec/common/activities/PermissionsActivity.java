/*
 * Shows whether notifications, location, phone calls and unused-app restrictions are in effect for
 * the app, coloring each label with a correct or an error color. checkPermissions refreshes the
 * labels on create and on each resume. Changes made on the system app-details screen opened by
 * btnSettings therefore appear when the user returns. The unused-app status is looked up
 * asynchronously and arrives later through onResult on the main thread. The close button and the
 * back key both return to MainActivity.
 */
package com.ralletec.common.activities;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralletec.common.R;

import java.util.concurrent.ExecutionException;

public class PermissionsActivity extends BaseActivity {
    private static final int UNUSED_APP_REQUEST_CODE = 411;
    Button btnClose;
    TextView btnSettings, txtLocationStatus, txtNotificationStatus, txtPhoneStatus, txtUnusedAppStatus;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        btnClose = findViewById(R.id.btnResponseClose);
        btnClose.setOnClickListener(this);
        btnSettings = findViewById(R.id.btnSettings);
        txtLocationStatus = findViewById(R.id.txtLocationStatus);
        txtNotificationStatus = findViewById(R.id.txtNotificationStatus);
        txtPhoneStatus = findViewById(R.id.txtPhoneStatus);

        // Starts as enabled in the error color until the asynchronous lookup reports otherwise;
        // error or unavailable results leave it this way.
        txtUnusedAppStatus = findViewById(R.id.txtUnusedAppStatus);
        txtUnusedAppStatus.setText(R.string.enabled);
        txtUnusedAppStatus.setTextColor(ContextCompat.getColor(this, R.color.permission_error));

        // Opens this app's page in system settings. The labels refresh in onResume when the user
        // comes back, not in the launcher callback.
        btnSettings.setOnClickListener(view -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + application.getPackageName()));
            settingsLauncher.launch(intent);
        });

        checkPermissions();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkPermissions();
    }

    void checkPermissions() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The asynchronous lookup is started first, while the synchronous checks below update
        // their labels at once.
        checkUnusedAppRestrictions();
        if (notificationManager.areNotificationsEnabled()) {
            txtNotificationStatus.setText(R.string.enabled);
            txtNotificationStatus.setTextColor(ContextCompat.getColor(this, R.color.permission_correct));
        } else {
            txtNotificationStatus.setText(R.string.disabled);
            txtNotificationStatus.setTextColor(ContextCompat.getColor(this, R.color.permission_error));
        }
        // Location counts as granted when either fine or coarse access is held. Fine access shows
        // location_fine, coarse access alone shows location_coarse, and neither shows disabled in
        // the error color.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                txtLocationStatus.setText(R.string.location_coarse);
            } else {
                txtLocationStatus.setText(R.string.location_fine);
            }
            txtLocationStatus.setTextColor(ContextCompat.getColor(this, R.color.permission_correct));
        } else {
            txtLocationStatus.setText(R.string.disabled);
            txtLocationStatus.setTextColor(ContextCompat.getColor(this, R.color.permission_error));
        }
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            txtPhoneStatus.setText(R.string.enabled);
            txtPhoneStatus.setTextColor(ContextCompat.getColor(this, R.color.permission_correct));
        } else {
            txtPhoneStatus.setText(R.string.disabled);
            txtPhoneStatus.setTextColor(ContextCompat.getColor(this, R.color.permission_error));
        }
    }


    void checkUnusedAppRestrictions() {
        final ListenableFuture<Integer> future =
                PackageManagerCompat.getUnusedAppRestrictionsStatus(getApplicationContext());
        // The listener runs on the main executor, so onResult may change views. get() does not
        // block here because the future has already completed, and a failed lookup is rethrown
        // unchecked on the main thread.
        future.addListener(() -> {
            try {
                onResult(future.get());
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }, ContextCompat.getMainExecutor(getApplicationContext()));
    }

    void onResult(int availabilityStatus) {
        // Active restrictions are the unwanted state, so all three feature variants get the error
        // color and DISABLED gets the correct color.
        switch (availabilityStatus) {
            case UnusedAppRestrictionsConstants.API_30_BACKPORT:
            case UnusedAppRestrictionsConstants.API_30:
            case UnusedAppRestrictionsConstants.API_31:
                // A version of the unused apps feature is active on the device.
                txtUnusedAppStatus.setText(R.string.enabled);
                txtUnusedAppStatus.setTextColor(ContextCompat.getColor(this, R.color.permission_error));
                break;

            case UnusedAppRestrictionsConstants.DISABLED:
                txtUnusedAppStatus.setText(R.string.disabled);
                txtUnusedAppStatus.setTextColor(ContextCompat.getColor(this, R.color.permission_correct));
                break;

            default:
                // Errors and unavailable feature leave the status unchanged.
        }
    }

    @Override
    public void onImageClick(View view) {
        // Only the close button is handled here, because btnSettings has its own listener.
        if(view.equals(btnClose)) {
            backClick();
        }
    }

    /**
     * Same press, release and click logic as the base handler, except the view is always cast to
     * ImageView, so every view it is attached to must be an ImageView.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // save the view bounds
                touchArea = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                ImageView view = (ImageView) v;
                view.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                view.invalidate();
                // Tag is active
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                // tag is being dragged

                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                int x = v.getLeft() + (int)event.getX();
                int y = v.getTop() + (int)event.getY();
                // only a release inside the view counts as a click
                if(event.getAction() == MotionEvent.ACTION_UP && touchArea.contains(x, y)) {
                    onImageClick(v);
                }
                ImageView view = (ImageView) v;
                view.getDrawable().clearColorFilter();
                view.invalidate();
                break;
            }

            default:
                return true;
        }
        return true;
    }

    /**
     * Registered in a field initializer so registration happens before the activity starts, as
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                }
            });
    @Override
    protected void backClick() {
        redirect(MainActivity.class, true);
    }

    @Override
    public void onBackPressed() {
        backClick();
    }
}
