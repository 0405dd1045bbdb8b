/*
 * Location step of onboarding: after Continue it asks for fine location access and moves on to
 * RequestPhoneActivity whether access is granted or refused. If access is already granted, it
 * redirects at once. Otherwise the system prompt is shown, preceded by an explanation dialog when
 * the system asks for a rationale. Every dialog raises application.dialogCount when shown and
 * lowers it when dismissed, which keeps the shared count balanced. The back key does nothing.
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

import com.ralletec.common.R;
import com.ralletec.common.activities.BaseActivity;

public class RequestLocationActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_location);

        Button btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(v -> {
            askLocationPermission();
        });
    }

    /**
     * Empty, so back neither leaves this step nor redirects.
     */
    @Override
    public void onBackPressed()
    {
    }

    /**
     * Registered as a field so it exists before the activity starts. A refusal shows a dialog
     * whose OK still moves on to the phone step.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    redirect(new Intent(getApplicationContext(), RequestPhoneActivity.class), false);
                } else {
                    Dialog datadialog = new Dialog(this, R.style.FullHeightDialog);
                    datadialog.setContentView(R.layout.alertdialog);
                    datadialog.setCancelable(false);
                    datadialog.setCanceledOnTouchOutside(false);
                    datadialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    TextView title = (TextView) datadialog.findViewById(R.id.txtAlertDialogTitle);
                    title.setText(R.string.denied);
                    TextView message = (TextView) datadialog.findViewById(R.id.txtAlertDialogMessage);
                    message.setText((R.string.location_request_denied));
                    Button btnOk = (Button) datadialog.findViewById(R.id.btnAlertDialog1);
                    btnOk.setText(R.string.ok);
                    btnOk.setOnClickListener(v -> {
                        datadialog.dismiss();
                        // The count is lowered before the redirect, so it stays balanced even
                        // though this screen is finishing.
                        application.dialogCount--;
                        redirect(new Intent(getApplicationContext(), RequestPhoneActivity.class), false);
                    });
                    Button btnCancel = (Button) datadialog.findViewById(R.id.btnAlertDialog2);
                    btnCancel.setVisibility(View.GONE);
                    application.dialogCount++;
                    datadialog.show();
                }
            });

    private void askLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            redirect(new Intent(getApplicationContext(), RequestPhoneActivity.class), false);
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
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
            message.setText((R.string.permission_location_services));
            Button btnOk = (Button) datadialog.findViewById(R.id.btnAlertDialog1);
            btnOk.setText(R.string.ok);
            btnOk.setOnClickListener(v -> {
                datadialog.dismiss();
                application.dialogCount--;
                requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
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
            requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }
}
