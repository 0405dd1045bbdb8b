/*
 * Runs the app's main screen, from which the user raises an emergency alert, calls or texts a
 * dispatch number, asks for assistance, sends admin pushes and opens the current alert or assist
 * map. Lifecycle methods connect the screen to a bound LocationUpdateService: onStart binds, and
 * the connection callback either asks for fine location or starts updates and then checks
 * unused-app restrictions. Each onResume prunes alerts and assist requests older than an hour,
 * shows at most one stored push message through checkMessages, and refreshes the toolbar. Dialogs
 * share the application's dialogCount, which the assist dialog reads to decide when the assist map
 * may open.
 */
package com.ralletec.common.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralletec.common.Guard911;
import com.ralletec.common.R;
import com.ralletec.common.activities.maps.AlertActivity;
import com.ralletec.common.activities.maps.AssistActivity;
import com.ralletec.common.controls.ShieldButton;
import com.ralletec.common.controls.ToolbarButton;
import com.ralletec.common.services.LocationUpdateService;
import com.ralletec.common.tasks.NotificationUpdateTask;
import com.ralletec.common.tasks.ResponsePlanTask;
import com.ralletec.common.tasks.UserSettingsDownloadTask;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Every tap on the call, assist, toolbar and view-alert buttons reaches onImageClick through
 * onClick, which picks the branch by comparing the tapped view with each button field. The big
 * shield button is the exception and goes to alertClick instead. Settings, application, activity
 * and exit are inherited from BaseActivity and are read throughout.
 */
public class MainActivity extends BaseActivity {

    ShieldButton btnAlert;
    Button btnCall;
    Button btnAssist;
    ImageButton btnSettings;
    View btnPrivacy;
    ToolbarButton btnAdminPush;
    ToolbarButton btnResponsePlan;
    ToolbarButton btnTestAlert;
    ToolbarButton btnViewAlert;
    /**
     * Serialises checkMessages runs, so that two runs cannot both read the same stored message key
     * before either removes it.
     */
    final Object messageLock = new Object();

    /**
     * Set to true by getUserSettings before it starts the settings download; while it is true,
     * further calls start no new task. Within this class it is only ever set to true.
     */
    public boolean updatingSettings = false;
    TextView lblUsername;
    TextView lblTestMode;

    /**
     * A tel: URI chosen once in onCreate from debug, demo and testing state, then used by every
     * call intent and, with its scheme swapped to sms:, by the text option.
     */
    String autoDialNumber = "";

    private LocationReceiver locationReceiver;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; the alert confirmation
     * and the location permission result both call into it.
     */
    private LocationUpdateService mService = null;

    // A flag indicating if this Activity is bound to the Service
    private boolean mBound = false;
    /**
     * Identifies the fine-location request in onRequestPermissionsResult, which then starts
     * location updates and runs the unused-app restrictions check.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    /**
     * Identifies the CALL_PHONE request; when it is granted, onRequestPermissionsResult rebuilds
     * and places the call, because the intent built before the request was dropped.
     */
    private static final int PHONE_PERMISSIONS_REQUEST_CODE = 911;

    /**
     * Launches the notification permission prompt from askNotificationPermission; its callback
     * ignores the result, so a denial changes nothing on this screen.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {});

    /**
     * Chooses which dialog the shield button opens. An inactive account, or a position reported as
     * out of range, gets only the call dialog. An unknown position gets a low-confidence prompt,
     * and users with assigned locations are limited to calling. Every other case gets the slider
     * confirmation that actually sends the alert.
     */
    private View.OnClickListener alertClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The account counts as active unless the stored Active flag is explicitly false, so a
            // missing key behaves like an active account.
            if (settings.getBoolean("Active", true)) {
                String rangeCheck = application.checkInRange();

                // checkInRange returns one of the range_check strings, so the result is matched
                // against the resources, ignoring case, rather than against literals.
                if (rangeCheck.equalsIgnoreCase(getString(R.string.range_check_out_of_range))) {
                    callOnlyDialog(getString(R.string.not_in_range), getString(R.string.out_of_range_msg));
                    return;
                }

                String title;
                String message;
                boolean callOnly = false;

                // With an unknown position, a non-empty Locations value forces call-only. For
                // example, Locations "" lets the alert flow continue to alertConfirmDialog with
                // the low-confidence wording, while any stored location list shows only the call
                // dialog.
                if (rangeCheck.equalsIgnoreCase(getString(R.string.range_check_unknown))) {
                    title = getString(R.string.location_not_determined);
                    message = getString(R.string.are_you_sure_low);

                    // Users assigned to locations can only call when their position is unknown
                    callOnly = settings.getString("Locations", "").length() != 0;
                } else {
                    title = getString(R.string.report_active_shooter);
                    message = getString(R.string.are_you_sure);
                }

                if (callOnly) {
                    callOnlyDialog(title, message);
                } else {
                    alertConfirmDialog(title, message);
                }
            } else {
                callOnlyDialog(getString(R.string.account_inactive_title), getString(R.string.account_inactive_msg));
            }
        }
    };

    /**
     * On API 33 and later, asks for notification permission when it has not been granted. If the
     * system says a rationale should be shown, a custom dialog explains it first, and OK then
     * launches the real prompt; otherwise the prompt is launched directly. Below API 33 the method
     * does nothing.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {

                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    final Dialog alertDialog = new Dialog(MainActivity.this, R.style.FullHeightDialog);
                    alertDialog.setContentView(R.layout.alertdialog);
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    TextView txtTitle = (TextView) alertDialog.findViewById(R.id.txtAlertDialogTitle);
                    txtTitle.setText(R.string.app_settings);
                    TextView txtMsg = (TextView) alertDialog.findViewById(R.id.txtAlertDialogMessage);
                    txtMsg.setText(R.string.permission_push_notification);
                    Button btnOK = (Button) alertDialog.findViewById(R.id.btnAlertDialog1);
                    btnOK.setText(R.string.ok);
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            // Each button of the rationale dialog decrements dialogCount once,
                            // matching the increment made just before show().
                            application.dialogCount--;
                            requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
                        }
                    });
                    Button btnCancel = (Button) alertDialog.findViewById(R.id.btnAlertDialog2);
                    btnCancel.setText(R.string.no_thanks);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            application.dialogCount--;
                        }
                    });
                    // dialogCount is shared with the push message dialogs; the assist message
                    // dialog opens its map only when this count returns to zero.
                    application.dialogCount++;
                    alertDialog.show();
                } else {
                    // Directly ask for the permission
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, because every button field is
        // looked up from it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        locationReceiver = new LocationReceiver();

        btnAlert = (ShieldButton)findViewById(R.id.alertContainer);
        btnCall = (Button)findViewById(R.id.btn911);
        btnAssist = (Button)findViewById(R.id.btnAssist);
        btnSettings = (ImageButton)findViewById(R.id.btnSettings);
        btnAdminPush = (ToolbarButton)findViewById(R.id.btnAdminPush);
        btnResponsePlan = (ToolbarButton)findViewById(R.id.btnResponsePlan);
        btnTestAlert = (ToolbarButton)findViewById(R.id.btnTestAlert);
        btnViewAlert = (ToolbarButton)findViewById(R.id.btnViewAlert);
        btnPrivacy = findViewById(R.id.btnPrivacy);
        lblUsername = (TextView)findViewById(R.id.lblUsername);
        lblTestMode = (TextView)findViewById(R.id.lblTestMode);

        // Calls and assist requests are hidden for receive-only users, and the shield is told the
        // mode. When the key is missing, the visibility from the layout is left as it is. onResume
        // and loadToolbar repeat this block so that a settings download picked up later takes
        // effect.
        if (settings.contains("ReceiveOnlyUser")) {
            boolean isReceiveOnly = settings.getBoolean("ReceiveOnlyUser", false);

            if (isReceiveOnly) {
                btnAssist.setVisibility(View.GONE);
                btnCall.setVisibility(View.GONE);
            } else {
                btnAssist.setVisibility(View.VISIBLE);
                btnCall.setVisibility(View.VISIBLE);
            }

            btnAlert.setReceiveOnly(isReceiveOnly);
        }

        // In non-debug builds with demo mode on, the branch below overwrites this literal with the
        // demo_mode string resource.
        if (application.getDemoMode()) {
            lblUsername.setText("Demo Mode");
        } else {
            lblUsername.setText(settings.getString("Username", ""));
        }

        lblUsername.setVisibility(View.VISIBLE);

        // Chooses the dial number: debug builds, demo mode and testing mode all use the
        // development number, and only a non-debug, non-demo, non-testing run gets the live
        // number. Testing mode also reveals the test-mode label. The test-alert button is hidden
        // in both branches.
        if (Guard911.isDebug()) {
            btnTestAlert.setVisibility(View.GONE);
            btnAlert.setOnClickListener(alertClick);
            autoDialNumber = getString(R.string.telephone_development);
        }
        else {
            btnTestAlert.setVisibility(View.GONE);
            btnAlert.setOnClickListener(alertClick);

            if (application.getDemoMode()) {
                lblUsername.setText(R.string.demo_mode);
              autoDialNumber = getString(R.string.telephone_development);
            } else {
              if (application.isTesting()) {
                  autoDialNumber = getString(R.string.telephone_development);
                  lblTestMode.setVisibility(View.VISIBLE);
              } else {
                  autoDialNumber = getString(R.string.telephone_live);
              }
            }
        }

        // The activity is itself the click listener here, so these taps go to onClick and then
        // onImageClick; btnAlert was already given alertClick above.
        btnCall.setOnClickListener(this);
        btnAssist.setOnClickListener(this);
        btnAdminPush.setOnClickListener(this);
        btnResponsePlan.setOnClickListener(this);
        btnTestAlert.setOnClickListener(this);
        btnViewAlert.setOnClickListener(this);

        // Opens the permissions screen through the inherited redirect helper rather than
        // startActivity.
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getApplicationContext(), PermissionsActivity.class);
                activity.redirect(intent, false);
            }
        });

        // Hands the privacy policy page to whatever app handles ACTION_VIEW for a web URI.
        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.safety-alerts.example/privacy"));
                startActivity(intent);
            }
        });

        // Device registration is attempted only when the Play Services check succeeds; onResume
        // repeats the same check and registration on every return to the screen.
        if (application.checkPlayServices()) {
            // Register device in the background.
            application.registerInBackground();
        }

        // Process alert dialogs if Demo Mode is enabled
        if (application.getDemoMode()) {
            // Builds a fixed sample alert, stamped with the current local time and epoch seconds,
            // so the View Alert button and the alert map have data without any network call.
            // onResume, which always follows onCreate, replaces it with an equal alert whose ID is
            // "0".
            JSONObject alert = new JSONObject();

            try {
                alert.put("ID", "999");
                alert.put("ALat", "38.579229");
                alert.put("ALng", "-90.405024");
                alert.put("Acc", "10.0");
                alert.put("Active", true);
                alert.put("Radius", "75");

                Date d = new Date();
                alert.put("DTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d));
                alert.put("DTimeUTC", System.currentTimeMillis() / 1000);
                alert.put("LID", "1");
                alert.put("LName", "Demo Location");
                alert.put("LLat", "38.57933");
                alert.put("LLng", "-90.405496");
                alert.put("A1", "123 Demo Street");
                alert.put("A2", "");
                alert.put("C", "Demoville");
                alert.put("S", "IL");
                alert.put("Z", "11111");
                alert.put("UCount", "1");
                alert.put("PCount", "2");
                alert.put("TriggeredBy", "Test User");
                application.setCurrentAlert(alert);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // Prevent calling the API when a Demo Mode is enabled
            clearMessages();
            // Called with log false, so an empty message store writes nothing to the application
            // log.
            checkMessages(false);
        }

        // Runs after the demo alert or the message check, so the View Alert button reflects
        // whatever current alert or assist request exists at this point.
        loadToolbar();
        askNotificationPermission();
    }

    /**
     * Queries the unused-app restriction status asynchronously, and only while the application's
     * first-check flag is still set. The listener runs on the main executor, so onResult may build
     * and show a dialog directly.
     */
    void checkUnusedAppRestrictions() {
        if (application.getIsFirstCheck()) {
            ListenableFuture future = PackageManagerCompat.getUnusedAppRestrictionsStatus(getApplicationContext());
            // future.get() does not block here, because the listener runs only after the future
            // completes; a failure is rethrown as an unchecked exception on the main thread.
            future.addListener(() -> {
                try {
                    onResult((Integer) future.get());
                } catch (ExecutionException e) {
                    throw new RuntimeException(e);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }, ContextCompat.getMainExecutor(getApplicationContext()));
        }
    }

    /**
     * Clears the first-check flag before anything else, so checkUnusedAppRestrictions does nothing
     * on later calls, whatever status came back.
     */
    void onResult(int restrictionStatus){
        // Now check the unused app restrictions status and apply any necessary actions
        application.setIsFirstCheck(false);
        // FEATURE_NOT_AVAILABLE does nothing. API_30_BACKPORT has no break and falls into the
        // API_30 and API_31 case, so all three show the same notice dialog. Any other status
        // matches no case and leaves the switch without showing anything.
        switch (restrictionStatus) {
            case UnusedAppRestrictionsConstants
                    .FEATURE_NOT_AVAILABLE: {
                // Unused App Restrictions not enabled on this device, quietly ignore
                break;
            }
            case UnusedAppRestrictionsConstants
                    .API_30_BACKPORT: {
                // Unused App Restrictions not enabled,
                // but API/OS supports backport,
                // so present UI to allow user to allow it.
            }
            case UnusedAppRestrictionsConstants
                    .API_30:
            case UnusedAppRestrictionsConstants
                    .API_31: {
                // Unused App Restrictions enabled and API/OS is present,
                // so present user notice and settings option.

                final Dialog alertDialog = new Dialog(MainActivity.this, R.style.FullHeightDialog);
                alertDialog.setContentView(R.layout.alertdialog);
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                TextView txtTitle = (TextView) alertDialog.findViewById(R.id.txtAlertDialogTitle);
                txtTitle.setText(R.string.app_settings);
                TextView txtMsg = (TextView) alertDialog.findViewById(R.id.txtAlertDialogMessage);
                txtMsg.setText(R.string.permission_unused_app_restrictions);
                Button btnOK = (Button) alertDialog.findViewById(R.id.btnAlertDialog1);
                btnOK.setText(R.string.ok);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        application.dialogCount--;
                        // Runs only after OK, so the settings screen never opens without the user
                        // agreeing in the notice dialog.
                        handleRestrictions(restrictionStatus);
                    }
                });
                Button btnCancel = (Button) alertDialog.findViewById(R.id.btnAlertDialog2);
                btnCancel.setText(R.string.cancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        application.dialogCount--;
                    }
                });
                application.dialogCount++;
                alertDialog.show();
                break;
            }
        }
    }

    /**
     * Request code for the unused-app settings screen; onActivityResult only passes results to
     * super, so nothing here reacts to what the user chose.
     */
    private static final int UNUSED_APP_REQUEST_CODE = 411;

    /**
     * Opens the system screen where the user can manage unused-app restrictions for this package.
     * The restrictionStatus argument is not read; the intent depends only on the package name.
     */
    public void handleRestrictions(int restrictionStatus){
        Intent settingsIntent
                = IntentCompat.createManageUnusedAppRestrictionsIntent(getApplicationContext(),
                getApplicationContext().getPackageName());

        startActivityForResult(settingsIntent, UNUSED_APP_REQUEST_CODE);
    }

    /**
     * On connection, stores the service and checks fine location. If permission is missing,
     * requestPermissions runs, and onRequestPermissionsResult later starts updates and the
     * restrictions check; otherwise both start here at once. The restrictions check therefore
     * waits until location permission has been settled one way or the other.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            LocationUpdateService.LocalBinder binder = (LocationUpdateService.LocalBinder) iBinder;
            mService = binder.getService();
            mBound = true;
            // Check that the user hasn't revoked permissions by going to Settings.
            if (ActivityCompat.checkSelfPermission(MainActivity.this, "android.permission.ACCESS_FINE_LOCATION") != android.content.pm.PackageManager.PERMISSION_GRANTED){
                // The permission is checked on every connection, not only the first, so a
                // permission revoked in system settings while the app was in the background is
                // requested again.
                requestPermissions();
            } else {
                mService.requestLocationUpdates();
                checkUnusedAppRestrictions();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mBound = false;
        }
    };

    /**
     * Only forwards to super; the result from the unused-app settings screen (request code 411) is
     * not inspected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to the service. If the service is in foreground mode, this signals to the service
        // that since this activity is in the foreground, the service can exit foreground mode.
        mBound = bindService(new Intent(this, LocationUpdateService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so the location broadcast receiver is attached
        // only while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Unbinds whenever onStart's bind was registered, even before the connection reported in.
        // Unbinding a connection that was never registered throws IllegalArgumentException.
        if (mBound) {
            // Unbind from the service. This signals to the service that this activity is no longer
            // in the foreground, and the service can respond by promoting itself to a foreground
            // service.
            unbindService(mServiceConnection);
            mBound = false;
        }
        super.onStop();
    }

    /**
     * Slides the update banner down, keeps it up for 10 seconds, then slides it up and hides it
     * once that animation ends. A tap opens the app's store listing through the market: scheme,
     * falling back to the web listing when no app handles that scheme. The 1-second ticks of the
     * timer do nothing.
     */
    public void showUpdateBox() {
        //Update banner slide effect
        final View updateBox= findViewById(R.id.updateBox);
        updateBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    // ActivityNotFoundException means no installed app accepts the market: URI,
                    // which is the case that sends the user to the browser version.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        final Animation animationDown= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        animationDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                updateBox.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        updateBox.startAnimation(animationDown);
        // The timer runs 10000 ms, and only onFinish does any work; it is not cancelled when the
        // activity stops, so it fires even if the screen has gone.
        new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                final Animation animationUp= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
                animationUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        updateBox.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                updateBox.startAnimation(animationUp);
                // Stops taps once the banner starts leaving. The next showUpdateBox call sets a
                // new click listener, and setOnClickListener makes the view clickable again.
                updateBox.setClickable(false);
            }
        }.start();
    }

    /**
     * Same slide-in, 10-second, slide-out banner as showUpdateBox, but the tap opens the store
     * listing of a different package built from the stored AppType.
     */
    public void showWrongAppBox() {
        //Wrong app banner slide effect
        final View wrongAppBox= findViewById(R.id.wrongAppBox);
        wrongAppBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appType = settings.getString("AppType", "");

                // The package is the fixed prefix plus AppType lowercased; for example, an AppType
                // of "AbC" gives the prefix followed by "abc". An empty AppType leaves only the
                // prefix.
                final String appPackageName = "com.ralletec." + appType.toLowerCase();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        final Animation animationDown= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        animationDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                wrongAppBox.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        wrongAppBox.startAnimation(animationDown);
        new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                final Animation animationUp= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
                animationUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        wrongAppBox.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                wrongAppBox.startAnimation(animationUp);
                wrongAppBox.setClickable(false);
            }
        }.start();
    }

    /**
     * Takes at most one stored push message per call, in the fixed priority AlertMsg, then
     * AssistMsg, then AdminMsg, and removes that key so it is shown only once. It fills
     * application.AlertType and AlertMsg, then shows the matching dialog. With log true and
     * nothing shown, it also writes a line to the application log.
     */
    public void checkMessages( boolean log) {
        Context context = this;

        // Runs on the UI thread because it builds and shows dialogs; callers on any thread may use
        // it.
        runOnUiThread(new Runnable() {
            public void run() {
                synchronized(messageLock){
                    // Starts as true and becomes false only when all three keys are empty; it
                    // tells a message found now apart from an AlertType left over from an earlier
                    // call.
                    boolean found = true;
                    // Nested checks give the priority: a stored AlertMsg wins even when AssistMsg
                    // and AdminMsg are also present, and those wait for later calls.
                    if (settings.getString("AlertMsg", "").length() == 0){
                        if (settings.getString("AssistMsg", "").length() == 0){
                            if (settings.getString("AdminMsg", "").length() == 0){
                                //No Messages
                                found = false;
                            }else{
                                //Admin Message
                                application.AlertType = "Admin";
                                application.AlertMsg = settings.getString("AdminMsg", "");

                                Editor editor = settings.edit();
                                editor.remove("AdminMsg");
                                editor.apply();
                            }
                        }else{
                            //Assist Message
                            application.AlertType = "Assist";
                            application.AlertMsg = settings.getString("AssistMsg", "");

                            Editor editor = settings.edit();
                            editor.remove("AssistMsg");
                            editor.apply();
                        }
                    }else{
                        //Alert Message
                        application.AlertType = "Alert";
                        application.AlertMsg = settings.getString("AlertMsg", "");

                        Editor editor = settings.edit();
                        editor.remove("AlertMsg");
                        editor.apply();
                    }

                    boolean alert_shown = false;
                    // An empty type means no message is pending, and both fields are reset to
                    // empty strings; a non-empty type with found false is left untouched.
                    if (application.AlertType.length() == 0){
                        application.AlertType = "";
                        application.AlertMsg = "";
                    }else if (found){

                        alert_shown = true;
                        // The Alert case leaves AlertType and AlertMsg set after showing its
                        // dialog, unlike Assist and Admin. The last branch of onImageClick reads
                        // them to stop the alarm and open the alert map. A later call that finds
                        // nothing stored leaves them for that tap and shows no second dialog.
                        if (application.AlertType.equals("Alert")){
                            // The Alert case only shows a generic error dialog and logs it; it
                            // does not touch dialogCount or play an alarm here.
                            application.createErrorDialog("Armed Intruder Alert!", application.AlertMsg, "OK");

                            application.appendLog(String.format("Armed Intruder dialog displayed for message: %s", application.AlertMsg));
                        }else if (application.AlertType.equals("Assist")){
                            // The assist alarm keeps playing until OK is pressed, because
                            // stopAlarm runs only in the OK handler.
                            application.playAlarm("assist");

                            final Dialog help = new Dialog(context, R.style.FullHeightDialog);
                            help.setContentView(R.layout.alertdialog);
                            help.setCancelable(false);
                            help.setCanceledOnTouchOutside(false);
                            help.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            TextView txtTitle = (TextView)help.findViewById(R.id.txtAlertDialogTitle);
                            txtTitle.setText(getString(R.string.assist_msg_title));
                            TextView txtMsg = (TextView)help.findViewById(R.id.txtAlertDialogMessage);
                            txtMsg.setText(application.AlertMsg);
                            Button btnOK = (Button)help.findViewById(R.id.btnAlertDialog1);
                            btnOK.setText(R.string.ok);
                            btnOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    application.stopAlarm();

                                    help.dismiss();
                                    JSONObject assistRequest = application.getAssistRequest();
                                    // Without a stored assist request, OK just closes the dialog
                                    // and gives back its dialogCount slot. With one, it clears the
                                    // message fields, decrements the count, and opens the assist
                                    // map only when the count reaches zero. For example, with the
                                    // notification rationale still open the count falls from 2 to
                                    // 1, and no map opens.
                                    if (assistRequest != null) {
                                        try {
                                            //Clear the message and show the Assist Map once no other dialogs are open
                                            application.AlertMsg = "";
                                            application.AlertType = "";
                                            application.dialogCount--;
                                            if (application.dialogCount == 0) {
                                                double assistAccuracy = assistRequest.getDouble("acc");
                                                Intent intent = new Intent(getApplicationContext(), AssistActivity.class);
                                                intent.putExtra("Accuracy", assistAccuracy);
                                                redirect(intent, false);
                                            }
                                        }catch(Exception ex){
                                            ex.printStackTrace();
                                        }
                                    } else {
                                        application.dialogCount--;
                                    }
                                }
                            });
                            help.findViewById(R.id.btnAlertDialog2).setVisibility(View.GONE);
                            // The increment happens even if the dialog is not shown because the
                            // activity is finishing; the OK handler is the only place that
                            // decrements it.
                            application.dialogCount++;
                            if (!isFinishing()){
                                help.show();
                            }
                            // Cleared right after showing, so a later onImageClick finds no Assist
                            // type; the dialog already holds its own copy of the text.
                            application.AlertMsg = "";
                            application.AlertType = "";
                        }else if (application.AlertType.equals("Admin")){
                            // Same one-button dialog as the assist case, but OK only stops the
                            // alarm, clears the fields and decrements dialogCount, without opening
                            // any screen.
                            application.playAlarm("admin");

                            final Dialog help = new Dialog(context, R.style.FullHeightDialog);
                            help.setContentView(R.layout.alertdialog);
                            help.setCancelable(false);
                            help.setCanceledOnTouchOutside(false);
                            help.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            TextView txtTitle = (TextView)help.findViewById(R.id.txtAlertDialogTitle);
                            txtTitle.setText(R.string.admin_msg_title);
                            TextView txtMsg = (TextView)help.findViewById(R.id.txtAlertDialogMessage);
                            txtMsg.setText(application.AlertMsg);
                            Button btnOK = (Button)help.findViewById(R.id.btnAlertDialog1);
                            btnOK.setText(R.string.ok);
                            btnOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    application.AlertMsg = "";
                                    application.AlertType = "";
                                    application.dialogCount--;
                                    application.stopAlarm();

                                    help.dismiss();
                                }
                            });
                            help.findViewById(R.id.btnAlertDialog2).setVisibility(View.GONE);
                            application.dialogCount++;
                            if (!isFinishing()){
                                help.show();
                            }
                            application.AlertMsg = "";
                            application.AlertType = "";
                        }
                    }

                    // alert_shown is true only when a message was found in this call and its type
                    // was not empty, so a leftover Alert type does not count as shown.
                    if (log && !alert_shown){
                        application.appendLog("Push received but no active alerts located!");
                    }
                }

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The local broadcast receiver is registered only when the Play Services check passes;
        // otherwise an error dialog appears and location broadcasts are not received until a later
        // resume succeeds.
        if (application.checkPlayServices()) {
            // Register device in the background.
            application.registerInBackground();
            LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter("com.ralletec.common.services.broadcast"));
        }else{
            application.createErrorDialog("Notifications Error","Ths app requires Notifications to be enabled.  Please make sure that Google Play is installed on your device and operating correctly.","OK");
        }

        // Process alert dialogs if Demo Mode is enabled
        if (application.getDemoMode()) {
            // Rebuilds the demo alert on each resume, so it is never older than an hour and
            // clearMessages never expires it.
            JSONObject alert = new JSONObject();

            try {
                alert.put("ID", "0");
                alert.put("ALat", "38.579229");
                alert.put("ALng", "-90.405024");
                alert.put("Acc", "10.0");
                alert.put("Active", true);
                alert.put("Radius", "75");

                Date d = new Date();
                alert.put("DTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d));
                alert.put("DTimeUTC", System.currentTimeMillis() / 1000);
                alert.put("LID", "1");
                alert.put("LName", "Demo Location");
                alert.put("LLat", "38.57933");
                alert.put("LLng", "-90.405496");
                alert.put("A1", "123 Demo Street");
                alert.put("A2", "");
                alert.put("C", "Demoville");
                alert.put("S", "IL");
                alert.put("Z", "11111");
                alert.put("UCount", "1");
                alert.put("PCount", "2");
                alert.put("TriggeredBy", "Test User");
                application.setCurrentAlert(alert);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // Prevent calling the API when in Demo Mode
            getUserSettings();

            // Expiry runs before the message check, so alerts and assist requests older than an
            // hour are dropped first.
            clearMessages();
            checkMessages(false);
        }

        // Repeats the receive-only toggling from onCreate; loadToolbar below runs the same block
        // again.
        if (settings.contains("ReceiveOnlyUser")) {
            boolean isReceiveOnly = settings.getBoolean("ReceiveOnlyUser", false);

            if (isReceiveOnly) {
                btnAssist.setVisibility(View.GONE);
                btnCall.setVisibility(View.GONE);
            } else {
                btnAssist.setVisibility(View.VISIBLE);
                btnCall.setVisibility(View.VISIBLE);
            }

            btnAlert.setReceiveOnly(isReceiveOnly);
        }

        loadToolbar();
    }

    /**
     * Starts one settings download per cycle; the task gets a weak reference to this activity, so
     * a pending download does not keep a finished screen alive.
     */
    public void getUserSettings() {
        if (!updatingSettings){
            updatingSettings = true;

            UserSettingsDownloadTask activityTask = new UserSettingsDownloadTask();
            activityTask.context = new WeakReference<BaseActivity>(this);
            activityTask.execute("");
        }
    }

    /**
     * Refreshes the toolbar from stored flags and current alert state. The admin push button needs
     * Admin to be true, which it is not when the key is missing. View Alert shows only when a
     * current alert or an assist request exists.
     */
    public void loadToolbar(){
        // Only show the Admin Button if they are flagged as an admin
        if (settings.getBoolean("Admin", false)){
            btnAdminPush.setVisibility(View.VISIBLE);
        }else
        {
            btnAdminPush.setVisibility(View.GONE);
        }

        if (settings.contains("ReceiveOnlyUser")) {
            boolean isReceiveOnly = settings.getBoolean("ReceiveOnlyUser", false);

            if (isReceiveOnly) {
                btnAssist.setVisibility(View.GONE);
                btnCall.setVisibility(View.GONE);
            } else {
                btnAssist.setVisibility(View.VISIBLE);
                btnCall.setVisibility(View.VISIBLE);
            }

            btnAlert.setReceiveOnly(isReceiveOnly);
        }

        // Only show the View Alert button if there is an alert or assist
        if (application.getCurrentAlert() == null && application.getAssistRequest() == null){
            // The three branches reduce to one rule: the button is hidden when both objects are
            // null and shown when either is set.
            btnViewAlert.setVisibility(View.GONE);
        }else if (application.getCurrentAlert() == null){
            if (application.getAssistRequest() == null){
                btnViewAlert.setVisibility(View.GONE);
            }else{
                btnViewAlert.setVisibility(View.VISIBLE);
            }
        }else{
            btnViewAlert.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Drops the assist request and the current alert once each is more than 60 whole minutes old,
     * so View Alert stops offering stale events. Parse failures are printed and leave that object
     * in place.
     */
    private void clearMessages() {
        //Clear assist and alert objects for testers that do not receive or do not click-on the dialog for the assist request
        Date now = new Date();
        // Parses the assist request's "date" field as local wall-clock time in this pattern.
        SimpleDateFormat formatter = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.US);

        // Clear out the assist request after 1 hour
        if (application.getAssistRequest() != null){
            try {
                Date dTime=formatter.parse(application.getAssistRequest().getString("date"));

                // Milliseconds become rounded seconds, then integer minutes. For example, 3659 s
                // gives 60 minutes and the request is kept, while 3660 s gives 61 and it is
                // cleared.
                int diff = Math.round((now.getTime() - dTime.getTime()) / 1000f);
                diff = diff / 60;

                if (diff > 60){
                    application.setAssistRequest(null);
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        // Clear out the current alert after 1 hour
        if (application.getCurrentAlert() != null){
            try {
                // DTimeUTC holds epoch seconds, the value the demo alert stores as
                // currentTimeMillis / 1000. For example, an alert 3700 s old gives 61 minutes and
                // is cleared.
                long diff = application.getCurrentAlert().getLong("DTimeUTC");
                diff = (int)(System.currentTimeMillis() / 1000 - diff);
                diff = (int)(diff / 60);

                if (diff > 60){
                    application.setCurrentAlert(null);
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // exit comes from BaseActivity. The first press shows a toast and arms it for 5 seconds; a
        // second press within that time sends the home intent.
        if (exit) { // If the condition is true (back button is pressed again within this 5 sec), close the App
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startMain);
        } else { // Will show the toast and wait for another 5 sec
            Toast.makeText(this, getString(R.string.press_back_to_exit), Toast.LENGTH_SHORT).show();
            exit = true; // Condition to be checked for next press of back buttons

            // Will reset the condition after 5 seconds if back button is not pressed again
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 5000);
        }

        // Runs on every press, after either branch, so the default back handling still follows the
        // home intent or the toast.
        super.onBackPressed();
    }

    @Override
    public void onImageClick(View v) {
        // Read once, so every branch below sees the same value; a missing key counts as active.
        final boolean active = settings.getBoolean("Active", true);

        // The call button opens a chooser between dialing and texting. Dialing goes through
        // callOnlyDialog for a second confirmation. Texting builds an sms: URI from the dial
        // number and opens the messaging app with a prepared body.
        if (v.equals(btnCall)){
            final Dialog smsDialog = new Dialog(MainActivity.this, R.style.FullHeightDialog);
            smsDialog.setContentView(R.layout.smsdialog);
            smsDialog.setCancelable(false);
            smsDialog.setCanceledOnTouchOutside(false);
            smsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            Button btnDial911 = (Button)smsDialog.findViewById(R.id.btnSMSDial911);
            btnDial911.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    smsDialog.dismiss();

                    String title = getString(R.string.call_911);
                    String message = getString(R.string.are_you_sure);

                    callOnlyDialog(title, message);
                }
            });
            Button btnText911 = (Button)smsDialog.findViewById(R.id.btnSMSText911);
            btnText911.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    smsDialog.dismiss();

                    String smsMessage = "";
                    // For example, autoDialNumber "tel:123" becomes "sms:123"; in demo mode a
                    // fixed number replaces it below.
                    String smsNumber = "sms:" + autoDialNumber.replace("tel:", "");

                    // Use the encrypted preferences to get Guard911 credentials
                    SharedPreferences encryptedPreferences = application.getEncryptedPreferences();
                    String appName = encryptedPreferences.getString("AppType", "Guard911");
                    String username = encryptedPreferences.getString("Username", "");

                    // Just include user information and no location
                    if (application.checkInRange().equalsIgnoreCase(getString(R.string.range_check_out_of_range))){
                        smsMessage = String.format("Text sent by user below via %s\n%s is experiencing an emergency", appName, username);
                    }
                    else // Include a full location description
                    {
                        // When in range, the body includes the application's location text; out of
                        // range, it carries only the app name and username.
                        String address = application.sms_message;

                        if (address != null){
                            // Puts a space after each comma, then collapses double spaces: "A,B"
                            // becomes "A, B", and "A, B" becomes "A,  B", then "A, B". A null
                            // address skips this and is formatted as "null".
                            address = address.replace(",", ", ").replace("  ", " ");
                        }

                        smsMessage = String.format("Text sent by user below via %s\n%s\n%s is experiencing an emergency", appName, address, username);
                    }

                    if (application.getDemoMode()) {
                        smsNumber = "sms:5555550100";
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(smsNumber));
                    sendIntent.putExtra("sms_body", smsMessage);
                    startActivity(sendIntent);
                }
            });
            Button btnSMSCancel = (Button)smsDialog.findViewById(R.id.btnSMSCancel);
            btnSMSCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    smsDialog.dismiss();
                }
            });

            if (!isFinishing()){
                smsDialog.show();
            }

        } else if (v.equals(btnAssist)){
            // Inactive accounts and users out of range get an explanatory dialog; only active
            // users in range reach assistDialog.
            if (active){
                if (application.checkInRange().equalsIgnoreCase(getString(R.string.range_check_out_of_range))) {
                    String title = getString(R.string.not_in_range);
                    String message = getString(R.string.off_premises_assist);

                    messageDialog(title, message);
                }else{
                    assistDialog();
                }
            }else{
                String title = getString(R.string.account_not_active);
                String message = getString(R.string.account_not_active_msg);

                messageDialog(title, message);
            }
        } else if (v.equals(btnAdminPush)){
            if (active){
                // With AdminGroup true, or missing, a popup lets the admin choose everyone or the
                // group; with it false, the push always goes to everyone.
                if (settings.getBoolean("AdminGroup", true)){
                    Context ctw = new ContextThemeWrapper(MainActivity.this, R.style.PopupMenu);
                    PopupMenu popup = new PopupMenu(ctw, v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.admin_push, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            boolean groupPush = false;
                            // The item is identified by its title text: only the admin_push_all
                            // title sends to everyone, and any other item sends to the group.
                            if (menuItem.getTitle().toString().equals(getString(R.string.admin_push_all))){
                                groupPush = false;
                            }else{
                                groupPush = true;
                            }

                            pushDialog(groupPush);
                            return true;
                        }
                    });

                    popup.show();


                }else{
                    pushDialog(false);
                }
            }else{
                String title = getString(R.string.account_not_active);
                String message = getString(R.string.account_not_active_msg);

                messageDialog(title, message);
            }
        }else if (v.equals(btnViewAlert)){
            // Expires old entries first, so a tap after an hour opens nothing and just hides the
            // button through loadToolbar.
            clearMessages();
            JSONObject alarm = application.getCurrentAlert();
            JSONObject assist = application.getAssistRequest();

            try {
                // The current alert takes precedence; the assist map opens only when there is no
                // current alert. A missing or non-numeric accuracy field is caught and nothing
                // opens.
                if (alarm == null) {
                    if (assist == null) {
                        //Hide the alarm button if we were able to clear the Alarm or Assist
                        loadToolbar();
                    } else {
                        double assistAccuracy = Double.parseDouble(assist.getString("acc"));
                        Intent intent = new Intent(getApplicationContext(), AssistActivity.class);
                        intent.putExtra("Accuracy", assistAccuracy);
                        redirect(intent, false);
                    }
                } else {
                    double accuracy = Double.parseDouble(alarm.getString("Acc"));
                    Intent intent = new Intent(getApplicationContext(), AlertActivity.class);
                    intent.putExtra("Accuracy", accuracy);
                    redirect(intent, false);
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }else if (v.equals(btnTestAlert)){
            // Test alerts do nothing here
        }else if (v.equals(btnResponsePlan)){
            // In demo mode the response plan screen opens straight away; otherwise
            // ResponsePlanTask, given a weak reference to this screen, takes over from here.
            if (application.getDemoMode()) {
                Intent intent = new Intent(activity.getApplicationContext(), ResponsePlanActivity.class);
                activity.redirect(intent, false);
            }else{
                ResponsePlanTask responsePlanTask = new ResponsePlanTask();
                responsePlanTask.context = new WeakReference<BaseActivity>(this);
                responsePlanTask.execute("");
            }
        }else{
            // Any other view lands here: the tap stops a playing alarm for whatever type
            // checkMessages left behind. For Alert with a current alert, it also opens the alert
            // map. Finally the type and message are cleared, so a repeat tap does nothing.
            if (application.AlertType != null){
                if (application.AlertType.length() == 0){

                }else{
                    JSONObject alarm = application.getCurrentAlert();

                    if (application.AlertType.equals("Assist")){
                        application.stopAlarm();
                    }else if (application.AlertType.equals("Admin")){
                        application.stopAlarm();
                    }else if (application.AlertType.equals("Alert")){
                        application.stopAlarm();

                        if (alarm != null) {
                            try {
                                double accuracy = Double.parseDouble(alarm.getString("Acc"));
                                Intent intent = new Intent(getApplicationContext(), AlertActivity.class);
                                intent.putExtra("Accuracy", accuracy);
                                redirect(intent, false);
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }

                    application.AlertMsg = "";
                    application.AlertType = "";
                }
            }
        }
    }

    /**
     * Shows a Yes/No dialog whose Yes places a call to autoDialNumber. In testing mode it only
     * logs. Without CALL_PHONE it asks for the permission instead, and onRequestPermissionsResult
     * places the call once it is granted.
     */
    private void callOnlyDialog(String title, String message){
        final Dialog alertCallDialog = new Dialog(MainActivity.this, R.style.FullHeightDialog);
        alertCallDialog.setContentView(R.layout.messageboxdialog);
        alertCallDialog.setCancelable(false);
        alertCallDialog.setCanceledOnTouchOutside(false);
        alertCallDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView txtTitle = (TextView)alertCallDialog.findViewById(R.id.txtMessageBoxDialogTitle);
        txtTitle.setText(title);
        TextView txtMsg = (TextView)alertCallDialog.findViewById(R.id.txtMessageBoxDialogMessage);
        txtMsg.setText(message);
        View txtAlert = alertCallDialog.findViewById(R.id.txtMessageBoxDialogText);
        txtAlert.setVisibility(View.GONE);
        Button btnYes = (Button)alertCallDialog.findViewById(R.id.btnMessageBoxDialog1);
        btnYes.setText(R.string.yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertCallDialog.dismiss();

                if (application.isTesting()){
                    Log.i("Main", "Testing mode enabled, canceling call intent");
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(autoDialNumber));

                    if (checkSelfPermission("android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED){
                        requestCallPermissions();
                    } else {
                        startActivity(intent);
                    }
                }
            }
        });
        Button btnNo = (Button)alertCallDialog.findViewById(R.id.btnMessageBoxDialog2);
        btnNo.setText(R.string.no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertCallDialog.dismiss();
            }
        });

        alertCallDialog.show();
    }

    /**
     * Shows the alert confirmation, whose Yes button starts disabled and is enabled only by
     * dragging the slider fully across. Confirming either shows the demo info dialog or asks the
     * location service to send the alert. Outside debug, demo and testing, it also places the
     * emergency call.
     */
    private void alertConfirmDialog(String title, String message){
        final Dialog alertDialog = new Dialog(MainActivity.this, R.style.FullHeightDialog);
        alertDialog.setContentView(R.layout.alert2dialog);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView txtTitle = (TextView)alertDialog.findViewById(R.id.txtAlert2DialogTitle);
        txtTitle.setText(title);
        TextView txtMsg = (TextView)alertDialog.findViewById(R.id.txtAlert2DialogMessage);
        txtMsg.setText(message);
        TextView txtSub = (TextView)alertDialog.findViewById(R.id.txtAlert2DialogSubScript);
        txtSub.setVisibility(View.GONE);

        // The slider is the only path that enables Yes, because it is disabled just before show().
        SeekBar seekBar = (SeekBar) alertDialog.findViewById(R.id.sbAlert2DialogSlider);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Holds the last reported progress, so onStopTrackingTouch can tell where the thumb
            // was released.
            int progressChanged = 0;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Button btnOK = (Button) alertDialog.findViewById(R.id.btnAlert2Dialog2);
                // Only a release at 100 enables Yes; for example, a release at 97 snaps the thumb
                // back to 0, resets the count and keeps Yes disabled.
                if (progressChanged==100) {
                    btnOK.setEnabled(true);
                    btnOK.setBackgroundResource(R.drawable.flat_button_selector);
                } else {
                    seekBar.setProgress(0);
                    progressChanged = 0;
                    btnOK.setEnabled(false);
                    btnOK.setBackgroundResource(R.drawable.button_selector_gray);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChanged = progress;
            }
        });

        Button btnNo = (Button)alertDialog.findViewById(R.id.btnAlert2Dialog1);
        btnNo.setText(R.string.no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        Button btnYes = (Button)alertDialog.findViewById(R.id.btnAlert2Dialog2);
        btnYes.setText(R.string.yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                // In demo mode nothing is sent; OK in the info dialog opens the demo alert through
                // the same View Alert path as the toolbar button.
                if (application.getDemoMode()) {
                    final Dialog alertInfoDialog = new Dialog(MainActivity.this, R.style.FullHeightDialog);
                    alertInfoDialog.setContentView(R.layout.alertdialog);
                    alertInfoDialog.setCancelable(false);
                    alertInfoDialog.setCanceledOnTouchOutside(false);
                    alertInfoDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    TextView txtTitle = (TextView) alertInfoDialog.findViewById(R.id.txtAlertDialogTitle);
                    txtTitle.setText(R.string.information);
                    TextView txtMsg = (TextView) alertInfoDialog.findViewById(R.id.txtAlertDialogMessage);
                    txtMsg.setText(R.string.sample_alert_info);
                    Button btnOk = (Button) alertInfoDialog.findViewById(R.id.btnAlertDialog1);
                    btnOk.setText(R.string.ok);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertInfoDialog.dismiss();

                            activity.onImageClick(btnViewAlert);
                        }
                    });
                    Button btnCancel = (Button) alertInfoDialog.findViewById(R.id.btnAlertDialog2);
                    btnCancel.setVisibility(View.VISIBLE);
                    btnCancel.setText(R.string.cancel);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertInfoDialog.dismiss();
                        }
                    });
                    alertInfoDialog.show();
                } else {
                    // Execute the alert through the location service
                    mService.executeLeoAlert();
                }

                // The call is placed after the alert has been handed to the service, and only in
                // live, non-debug runs; a missing CALL_PHONE permission is requested and the call
                // follows its grant.
                if (!Guard911.isDebug() && !application.getDemoMode() && !application.isTesting()) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(autoDialNumber));

                    if (checkSelfPermission("android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED){
                        requestCallPermissions();
                    } else {
                        startActivity(intent);
                    }
                }
            }
        });
        // Enabled later only by the slider listener above.
        btnYes.setEnabled(false);

        alertDialog.show();
    }

    /**
     * A single-button dialog that only closes itself; the second button of the layout is hidden.
     */
    private void messageDialog(String title, String message){
        final Dialog alertDialog = new Dialog(MainActivity.this, R.style.FullHeightDialog);
        alertDialog.setContentView(R.layout.alertdialog);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView txtTitle = (TextView)alertDialog.findViewById(R.id.txtAlertDialogTitle);
        txtTitle.setText(title);
        TextView txtMsg = (TextView)alertDialog.findViewById(R.id.txtAlertDialogMessage);
        txtMsg.setText(message);
        Button btnOK = (Button)alertDialog.findViewById(R.id.btnAlertDialog1);
        btnOK.setText(R.string.ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.findViewById(R.id.btnAlertDialog2).setVisibility(View.GONE);
        alertDialog.show();
    }


    /**
     * Collects an admin message of up to 150 characters and, outside demo mode, sends it through
     * NotificationUpdateTask as an admin-push or admin-push-group message with the current
     * location. Send with empty text leaves the dialog open and sends nothing.
     */
    private void pushDialog(final boolean group){
        final Dialog pushDialog = new Dialog(MainActivity.this, R.style.FullHeightDialog);
        pushDialog.setContentView(R.layout.messageboxdialog);
        pushDialog.setCancelable(false);
        pushDialog.setCanceledOnTouchOutside(false);
        pushDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView txtTitle = (TextView)pushDialog.findViewById(R.id.txtMessageBoxDialogTitle);
        txtTitle.setText(R.string.push_title);
        TextView txtMessage = (TextView)pushDialog.findViewById(R.id.txtMessageBoxDialogMessage);
        txtMessage.setText(R.string.push_150_max);
        TextView txtText = (TextView)pushDialog.findViewById(R.id.txtMessageBoxDialogText);
        // The length filter enforces the 150-character limit stated in the dialog's message text.
        txtText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(150) });

        MainActivity context = this;
        Button btnSend = (Button)pushDialog.findViewById(R.id.btnMessageBoxDialog1);
        btnSend.setText(R.string.send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView text = (TextView)pushDialog.findViewById(R.id.txtMessageBoxDialogText);
                if (text.length() == 0){

                }else{
                    if (!application.getDemoMode()) {
                        // The user ID comes from the encrypted preferences and defaults to 0 when
                        // missing.
                        int userId = application.getEncryptedPreferences().getInt("UserID", 0);

                        NotificationUpdateTask activityTask = new NotificationUpdateTask();
                        activityTask.context = new WeakReference<BaseActivity>(context);
                        activityTask.userID = userId;
                        activityTask.message = text.getText().toString();

                        if (group) {
                            activityTask.messageType = "admin-push-group";
                        } else {
                            activityTask.messageType = "admin-push";
                        }

                        activityTask.location = application.getLocation();
                        activityTask.locationID = application.currentLocationID;

                        activityTask.retryCount = 0;
                        activityTask.execute("");
                    }
                    pushDialog.dismiss();
                }
            }
        });
        Button btnCancel = (Button)pushDialog.findViewById(R.id.btnMessageBoxDialog2);
        btnCancel.setText(R.string.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushDialog.dismiss();
            }
        });
        pushDialog.show();
    }

    /**
     * A confirmation for an assist request. Its slider and unlock text are hidden, so Yes is
     * usable at once. Yes sends a user-assist notification with an empty message, unless in demo
     * mode, then opens showTeacherAssist for optional details.
     */
    private void assistDialog(){
        final Dialog alertDialog = new Dialog(MainActivity.this, R.style.FullHeightDialog);
        alertDialog.setContentView(R.layout.alert2dialog);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView txtTitle = (TextView)alertDialog.findViewById(R.id.txtAlert2DialogTitle);
        txtTitle.setText(R.string.assist);
        TextView txtMsg = (TextView)alertDialog.findViewById(R.id.txtAlert2DialogMessage);
        txtMsg.setText(R.string.are_you_sure);
        TextView txtSub = (TextView)alertDialog.findViewById(R.id.txtAlert2DialogSubScript);
        txtSub.setVisibility(View.GONE);

        SeekBar seekBar = (SeekBar) alertDialog.findViewById(R.id.sbAlert2DialogSlider);
        seekBar.setVisibility(View.GONE);
        TextView txtUnlockScript = (TextView)alertDialog.findViewById(R.id.txtAlert2DialogUnlockMessage);
        txtUnlockScript.setVisibility(View.GONE);

        Button btnNo = (Button)alertDialog.findViewById(R.id.btnAlert2Dialog1);
        btnNo.setText(R.string.no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        MainActivity context = this;
        Button btnYes = (Button)alertDialog.findViewById(R.id.btnAlert2Dialog2);
        btnYes.setText(R.string.yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                if (!application.getDemoMode()) {
                    int userId = application.getEncryptedPreferences().getInt("UserID", 0);

                    NotificationUpdateTask activityTask = new NotificationUpdateTask();
                    activityTask.context = new WeakReference<BaseActivity>(context);
                    activityTask.userID = userId;
                    activityTask.message = "";
                    activityTask.messageType = "user-assist";

                    activityTask.location = application.getLocation();
                    activityTask.locationID = application.currentLocationID;

                    activityTask.retryCount = 0;
                    activityTask.execute("");
                }

                // Opened in demo mode as well, so the follow-up flow can be tried without sending
                // anything.
                showTeacherAssist();
            }
        });

        alertDialog.show();
    }

    /**
     * Asks for up to 100 characters of optional assist details. Send posts them as another
     * user-assist notification, then closes the dialog and opens a fresh one, so the user can keep
     * adding details until Cancel. Unlike pushDialog, an empty text is sent as well.
     */
    private void showTeacherAssist(){
        final Dialog help = new Dialog(MainActivity.this, R.style.FullHeightDialog);
        help.setContentView(R.layout.messageboxdialog);
        help.setCancelable(false);
        help.setCanceledOnTouchOutside(false);
        help.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView txt = (TextView)help.findViewById(R.id.txtMessageBoxDialogTitle);
        txt.setText(R.string.assist_sent);
        txt = (TextView)help.findViewById(R.id.txtMessageBoxDialogMessage);
        txt.setText(R.string.assist_optional_information);

        // Font scales above 1.2 allow two to three lines. Otherwise the maximum is reset to the
        // minimum line count, so settings from a larger scale do not remain.
        TextView txtMsg = (TextView)help.findViewById(R.id.txtMessageBoxDialogText);
        // Allow more lines for the optional information when large fonts are used
        if (getResources().getConfiguration().fontScale > 1.2){
            txtMsg.setMinLines(2);

            //Make sure this isn't set too high so that default display screens are impacted.
            txtMsg.setMaxLines(3);
        }else{
            txtMsg.setMaxLines(txtMsg.getMinLines()); //Must reset the lines to initial state to address scaling issues
        }

        txtMsg.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(100) });
        MainActivity context = this;
        Button btnSend = (Button)help.findViewById(R.id.btnMessageBoxDialog1);
        btnSend.setText(R.string.send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                TextView text = (TextView)help.findViewById(R.id.txtMessageBoxDialogText);
                if (!application.getDemoMode()) {
                    // Here the user ID is read from the regular settings, while assistDialog and
                    // pushDialog read it from the encrypted preferences.
                    int userId = settings.getInt("UserID", 0);

                    NotificationUpdateTask activityTask = new NotificationUpdateTask();
                    activityTask.context = new WeakReference<BaseActivity>(context);
                    activityTask.userID = userId;
                    activityTask.message = text.getText().toString();
                    activityTask.messageType = "user-assist";

                    activityTask.location = application.getLocation();
                    activityTask.locationID = application.currentLocationID;

                    activityTask.retryCount = 0;
                    activityTask.execute("");
                }

                help.dismiss();

                // Reopening after each send is what lets the user add several messages in turn.
                showTeacherAssist();
            }
        });
        Button btnCancel = (Button)help.findViewById(R.id.btnMessageBoxDialog2);
        btnCancel.setText(R.string.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                help.dismiss();
            }
        });

        help.show();
    }

    /**
     * Requests the location permission, showing a rationale first when needed.
     */
    private void requestPermissions() {
        boolean shouldProvideRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION");

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Log.i("MainActivity", "Displaying permission rationale to provide additional context.");
            Snackbar.make(
                    findViewById(R.id.activity_main),
                    R.string.permission_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, view -> {
                        // Request permission
                        ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                        REQUEST_PERMISSIONS_REQUEST_CODE);
                    }).show();
        } else {
            Log.i("MainActivity", "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Mirrors requestPermissions for CALL_PHONE, with its own rationale text and request code, so
     * the result handler can place the pending call.
     */
    private void requestCallPermissions() {
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CALL_PHONE");
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Log.i("MainActivity", "Displaying permission rationale to provide additional context.");
            Snackbar.make(
                    findViewById(R.id.activity_main),
                    R.string.call_permission_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, view -> {
                        // Request permission
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.CALL_PHONE"}, PHONE_PERMISSIONS_REQUEST_CODE);
                    }).show();
        } else {
            Log.i("MainActivity", "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.CALL_PHONE"}, PHONE_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Handles both request codes from this screen: location and phone. Any other code goes
        // straight to super.
        Log.i("MainActivity", "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE){
            if (grantResults.length <= 0) {
                Log.i("MainActivity", "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Granting fine location starts the service's updates; mService is set because
                // this request is raised from onServiceConnected.
                mService.requestLocationUpdates();
            } else {
                // A denial shows an indefinite snackbar whose action opens this app's system
                // settings page, the only route left once the prompt no longer appears.
                Snackbar.make(
                        findViewById(R.id.activity_main),
                        R.string.permission_denied_explanation,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.settings, view -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }).show();
            }

            // Runs whether the location request was granted, denied or cancelled, so the
            // restrictions notice still appears after the permission flow.
            checkUnusedAppRestrictions();
        }
        else if (requestCode == PHONE_PERMISSIONS_REQUEST_CODE){
            if (grantResults.length <= 0) {
                Log.i("MainActivity", "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The permission is checked again before calling, and testing mode never places
                // the call, matching callOnlyDialog.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(autoDialNumber));

                if (checkSelfPermission("android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED){
                    //Do nothing
                } else {
                    if (!application.isTesting()){
                        startActivity(intent);
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Every button registered with this activity as listener is routed to onImageClick.
     */
    @Override
    public void onClick(View v) {
        onImageClick(v);
    }

    /**
     * Left empty, so the back action of the base class does nothing on this screen.
     */
    @Override
    protected void backClick() {
    }

    // Location Broadcast Receiver
    private class LocationReceiver extends BroadcastReceiver {
        /**
         * Receives the broadcasts registered in onResume until onPause removes it; its body does
         * not act on them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
