/*
 * Collects a username and an activation code and checks that both are filled in. It then stores
 * them in the application's encrypted preferences and moves forward to TermsActivity. The back key
 * works as press-twice-to-exit and sends the user to the home screen instead of back to
 * MainActivity.
 */
package com.ralletec.common.activities.activation;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralletec.common.R;
import com.ralletec.common.activities.BaseActivity;

public class ActivateActivity extends BaseActivity {
    final Context context = this;
    Button btnActivate;
    EditText txtUsername, txtActivationCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activate);

        txtUsername = findViewById(R.id.username);
        txtActivationCode = findViewById(R.id.activation_code);

        btnActivate = findViewById(R.id.activate);
        btnActivate.setOnClickListener(this);
    }
    /**
     * Runs for any click on a view that uses this activity as its listener, and here only
     * btnActivate does. The code is checked first: an empty code shows the activation-required
     * dialog even when the username is empty too. A filled code with an empty username shows the
     * username-required dialog.
     */
    @Override
    public void onImageClick(View view) {
        Intent intent = null;
        String activationcode = String.valueOf(txtActivationCode.getText());
        String username = String.valueOf(txtUsername.getText());

        if (activationcode.length() == 0) {
            // The dialog can't be cancelled, so only its OK button closes it, and the second
            // button is hidden.
            Dialog datadialog = new Dialog(context, R.style.FullHeightDialog);
            datadialog.setContentView(R.layout.alertdialog);
            datadialog.setCancelable(false);
            datadialog.setCanceledOnTouchOutside(false);
            TextView title = (TextView) datadialog.findViewById(R.id.txtAlertDialogTitle);
            title.setText(R.string.activation_required);
            TextView message = (TextView) datadialog.findViewById(R.id.txtAlertDialogMessage);
            message.setText(R.string.enter_activation_code);
            Button btnOk = (Button) datadialog.findViewById(R.id.btnAlertDialog1);
            btnOk.setText(R.string.ok);
            btnOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    datadialog.dismiss();
                }
            });
            Button btnCancel = (Button) datadialog.findViewById(R.id.btnAlertDialog2);
            btnCancel.setVisibility(View.GONE);
            datadialog.show();
        } else if (username.length() != 0) {
            // Both values are saved under the keys Username and ActivationCode before leaving, and
            // apply writes them asynchronously.
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("Username", username);
            editor.putString("ActivationCode", activationcode);
            editor.apply();

            intent = new Intent(getApplicationContext(), TermsActivity.class);
        } else {
            Dialog datadialog = new Dialog(context, R.style.FullHeightDialog);
            datadialog.setContentView(R.layout.alertdialog);
            datadialog.setCancelable(false);
            datadialog.setCanceledOnTouchOutside(false);
            datadialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            TextView title = (TextView) datadialog.findViewById(R.id.txtAlertDialogTitle);
            title.setText(R.string.username_required);
            TextView message = (TextView) datadialog.findViewById(R.id.txtAlertDialogMessage);
            message.setText(R.string.enter_username);
            Button btnOk = (Button) datadialog.findViewById(R.id.btnAlertDialog1);
            btnOk.setText(R.string.ok);
            btnOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    datadialog.dismiss();
                }
            });
            Button btnCancel = (Button) datadialog.findViewById(R.id.btnAlertDialog2);
            btnCancel.setVisibility(View.GONE);
            datadialog.show();
        }
        // intent is set only on the success path, so showing a dialog keeps the user on this
        // screen.
        if (intent != null)
            redirect(intent, false);
    }

    @Override
    public void onBackPressed() {
        // A second press while exit is still true, within 5 seconds of the first, opens the home
        // screen; this activity is not finished.
        if (exit) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startMain);
        } else {
            Toast.makeText(this, getString(R.string.press_back_to_exit), Toast.LENGTH_SHORT).show();
            exit = true;
            // The no-argument Handler posts to the current thread's looper, here the main thread,
            // and resets the flag after 5000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 5000);
        }

    }
    /**
     * Left empty so no base-class path sends this screen to MainActivity.
     */
    @Override
    protected void backClick() {

    }
}
