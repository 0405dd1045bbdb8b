/*
 * Asks the user for permission to post notifications, then continues to the location-permission
 * screen. Pressing Continue runs askNotificationPermission. If the permission is already held, it
 * moves on at once; otherwise it either shows an explanation dialog first or launches the system
 * request directly. The launcher's callback redirects when the permission is granted, or shows a
 * denial dialog whose OK button redirects. Each custom dialog raises the shared
 * application.dialogCount when shown and lowers it when one of its buttons closes it.
 */
package com.ralletec.common.activities.activation;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.ralletec.common.R;
import com.ralletec.common.activities.BaseActivity;

public class RequestPushActivity extends BaseActivity {

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * Activity Result API requires. The callback receives whether the user granted the permission.
     */
    private final ActivityResultLauncher<String>
            requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            redirect(new Intent(getApplicationContext(), RequestLocationActivity.class), false);
        } else {
            // On denial a non-cancelable dialog explains it, and only its OK button leads on, so
            // the user must acknowledge it before the flow continues.
            final Dialog dialog = new Dialog(RequestPushActivity.this, R.style.FullHeightDialog);
            dialog.setContentView(R.layout.alertdialog);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            TextView txtAlertMessage = dialog.findViewById(R.id.txtAlertDialogTitle);
            txtAlertMessage.setText(R.string.denied);
            txtAlertMessage = dialog.findViewById(R.id.txtAlertDialogMessage);
            txtAlertMessage.setText(R.string.push_request_denied);
            Button btnAlertDialog1 = dialog.findViewById(R.id.btnAlertDialog1);
            btnAlertDialog1.setText(R.string.ok);
            btnAlertDialog1.setOnClickListener(v -> {
                dialog.dismiss();
                application.dialogCount = application.dialogCount - 1;
                redirect(new Intent(getApplicationContext(), RequestLocationActivity.class), false);
            });
            Button btnAlertDialog2 = dialog.findViewById(R.id.btnAlertDialog2);
            // Only one button is needed here, so the second button of the shared layout is hidden.
            btnAlertDialog2.setVisibility(View.GONE);
            // Counted as open before it is shown; the OK handler above subtracts it again.
            application.dialogCount = application.dialogCount + 1;
            dialog.show();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_push);

        Button btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(v -> askNotificationPermission());
    }

    /**
     * Only acts on API 33 and above, where posting notifications needs a runtime permission; on
     * older versions the method returns without redirecting. TermsActivity only sends users here
     * on those versions.
     */
    private void askNotificationPermission() {
        // This is only necessary for API Level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Already granted: skip the prompt and go straight to the next screen.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                redirect(new Intent(getApplicationContext(), RequestLocationActivity.class), false);
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // Explain why the permission is needed; "OK" requests it, "No thanks" continues without it.
                final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
                dialog.setContentView(R.layout.alertdialog);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                TextView txtAlertMessage = dialog.findViewById(R.id.txtAlertDialogTitle);
                txtAlertMessage.setText(R.string.app_settings);
                txtAlertMessage = dialog.findViewById(R.id.txtAlertDialogMessage);
                txtAlertMessage.setText(R.string.permission_push_notification);
                Button btnAlertDialog1 = dialog.findViewById(R.id.btnAlertDialog1);
                btnAlertDialog1.setText(R.string.ok);
                btnAlertDialog1.setOnClickListener(v -> {
                    dialog.dismiss();
                    application.dialogCount = application.dialogCount - 1;
                    // The dialog is closed and its count released before the system prompt opens;
                    // the outcome arrives in the launcher's callback.
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                });
                Button btnAlertDialog2 = dialog.findViewById(R.id.btnAlertDialog2);
                btnAlertDialog2.setText(R.string.no_thanks);
                // No thanks only closes the dialog, so the user stays on this screen and can press
                // Continue again.
                btnAlertDialog2.setOnClickListener(v -> {
                    dialog.dismiss();
                    application.dialogCount = application.dialogCount - 1;
                });
                application.dialogCount = application.dialogCount + 1;
                dialog.show();
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Does not call super, so the system's default finish on Back never happens here.
     */
    @Override
    public void onBackPressed() {
        // Disable back button
    }
}
