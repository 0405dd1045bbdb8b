/*
 * Phone step of onboarding: after Continue it asks for CALL_PHONE. Whether access is granted or
 * refused, it then queries the device's unused-app restriction status and routes on the result.
 * Active restrictions lead to RequestUnusedActivity, while error, unavailable or disabled lead to
 * MainActivity. Dialogs adjust application.dialogCount the same way as the location step, and the
 * back key does nothing.
 */
package com.ralletec.common.activities.activation;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralletec.common.R;
import com.ralletec.common.activities.BaseActivity;
import com.ralletec.common.activities.MainActivity;

import java.util.concurrent.ExecutionException;

public class RequestPhoneActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_phone);

        Button btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(v -> {
            askPhonePermission();
        });
    }

    @Override
    public void onBackPressed()
    {
    }

    /**
     * Registered as a field so it exists before the activity starts. A refusal shows a dialog
     * whose OK still continues to the restriction check.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    checkUnusedAppRestrictions();
                } else {
                    Dialog datadialog = new Dialog(this, R.style.FullHeightDialog);
                    datadialog.setContentView(R.layout.alertdialog);
                    datadialog.setCancelable(false);
                    datadialog.setCanceledOnTouchOutside(false);
                    datadialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    TextView title = (TextView) datadialog.findViewById(R.id.txtAlertDialogTitle);
                    title.setText(R.string.denied);
                    TextView message = (TextView) datadialog.findViewById(R.id.txtAlertDialogMessage);
                    message.setText((R.string.phone_request_denied));
                    Button btnOk = (Button) datadialog.findViewById(R.id.btnAlertDialog1);
                    btnOk.setText(R.string.ok);
                    btnOk.setOnClickListener(v -> {
                        datadialog.dismiss();
                        application.dialogCount--;
                        checkUnusedAppRestrictions();
                    });
                    Button btnCancel = (Button) datadialog.findViewById(R.id.btnAlertDialog2);
                    btnCancel.setVisibility(View.GONE);
                    application.dialogCount++;
                    datadialog.show();
                }
            });

    /**
     * If CALL_PHONE is already granted, every prompt is skipped and the restriction check runs at
     * once; otherwise this shows a rationale dialog or the system prompt.
     */
    private void askPhonePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED) {
            checkUnusedAppRestrictions();
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
            // Rationale dialog: OK launches the system prompt, while No thanks only closes the
            // dialog and leaves the user here to press Continue again.
            Dialog datadialog = new Dialog(this, R.style.FullHeightDialog);
            datadialog.setContentView(R.layout.alertdialog);
            datadialog.setCancelable(false);
            datadialog.setCanceledOnTouchOutside(false);
            datadialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            TextView title = (TextView) datadialog.findViewById(R.id.txtAlertDialogTitle);
            title.setText(R.string.app_settings);
            TextView message = (TextView) datadialog.findViewById(R.id.txtAlertDialogMessage);
            message.setText((R.string.call_permission_rationale));
            Button btnOk = (Button) datadialog.findViewById(R.id.btnAlertDialog1);
            btnOk.setText(R.string.ok);
            btnOk.setOnClickListener(v -> {
                datadialog.dismiss();
                application.dialogCount--;
                requestPermissionLauncher.launch(Manifest.permission.CALL_PHONE);
            });
            Button btnCancel = (Button) datadialog.findViewById(R.id.btnAlertDialog2);
            btnCancel.setText(R.string.no_thanks);
            btnCancel.setOnClickListener(v -> {
                datadialog.dismiss();
                application.dialogCount--;
            });
            application.dialogCount++;
            datadialog.show();
        } else {
            // Directly ask for the permission
            requestPermissionLauncher.launch(Manifest.permission.CALL_PHONE);
        }
    }

    void checkUnusedAppRestrictions() {
        final ListenableFuture<Integer> future =
                PackageManagerCompat.getUnusedAppRestrictionsStatus(getApplicationContext());
        // The listener runs on the main executor, so onResult can start activities. get() returns
        // at once since the future has completed, and a failed lookup is rethrown unchecked.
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
        // Set before the switch, so it applies to every status, including one that matches no case
        // and leaves the user here.
        application.setIsFirstCheck(false);
        // For example, API_31 leads to RequestUnusedActivity and DISABLED leads to MainActivity,
        // while a value outside the listed cases starts nothing and the screen stays.
        switch (availabilityStatus) {
            case UnusedAppRestrictionsConstants.API_30_BACKPORT:
            case UnusedAppRestrictionsConstants.API_30:
            case UnusedAppRestrictionsConstants.API_31:
                redirect(new Intent(getApplicationContext(), RequestUnusedActivity.class), false);
                break;

            case UnusedAppRestrictionsConstants.ERROR:
            case UnusedAppRestrictionsConstants.FEATURE_NOT_AVAILABLE:
            case UnusedAppRestrictionsConstants.DISABLED:
                // Nothing to ask the user about unused app restrictions.
                redirect(new Intent(getApplicationContext(), MainActivity.class), false);
                break;

            default:
        }
    }
}
