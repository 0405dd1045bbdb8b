/*
 * Robolectric tests of the permission steps: notifications, then location, then phone, then the
 * unused-app exemption. answer() runs one step: it presses Continue, checks which permission was
 * requested, then plays the system's reply back into the activity, since Robolectric does not
 * answer permission requests itself. A denial shows a dialog that must be acknowledged before the
 * next step starts, while a grant moves on at once. Whether the phone step leads to the unused-app
 * step or straight to MainActivity depends on the auto-revoke exemption set on the shadow package
 * manager.
 */
package com.ralletec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;

import com.ralletec.common.activities.MainActivity;
import com.ralletec.common.activities.activation.RequestLocationActivity;
import com.ralletec.common.activities.activation.RequestPhoneActivity;
import com.ralletec.common.activities.activation.RequestPushActivity;
import com.ralletec.common.activities.activation.RequestUnusedActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The permission steps. */
public class PermissionStepsTest extends AppTest {

    /** Presses Continue and answers the system's permission request. */
    Activity answer(Class<? extends Activity> step, String permission, boolean grant) throws Exception {
        // A fresh instance on each call; setup runs its lifecycle through to resume.
        Activity activity = Robolectric.buildActivity(step).setup().get();
        activity.findViewById(R.id.btnContinue).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is checked.
        assertEquals(permission, request.requestedPermissions[0]);
        nextStarted(activity); // the system's permission dialog
        if (grant) {
            // Granting on the shadow application too makes the activity's own permission checks
            // agree with the result passed in below.
            shadowOf(app).grantPermissions(permission);
        }
        // The request code and permissions are echoed from the recorded request so the activity
        // matches the reply to its own call.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        waitFor(() -> true);
        return activity;
    }

    void acknowledgeDenial() {
        Dialog denied = dialogTitled(app.getString(R.string.denied));
        denied.findViewById(R.id.btnAlertDialog1).performClick();
    }

    @Test
    public void notificationsThenLocation() throws Exception {
        Activity denied = answer(RequestPushActivity.class, Manifest.permission.POST_NOTIFICATIONS, false);
        // A denial starts nothing until its dialog is acknowledged.
        assertNull(nextStarted(denied));
        acknowledgeDenial();
        assertEquals(RequestLocationActivity.class.getName(), nextActivity(denied));
        assertEquals(RequestLocationActivity.class.getName(),
                nextActivity(answer(RequestPushActivity.class, Manifest.permission.POST_NOTIFICATIONS, true)));
    }

    @Test
    public void locationThenPhoneWithRationaleFirst() throws Exception {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        Activity activity = Robolectric.buildActivity(RequestLocationActivity.class).setup().get();
        activity.findViewById(R.id.btnContinue).performClick();
        // With a rationale due, Continue first shows an app-settings dialog and requests nothing
        // until its OK is pressed.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        dialogTitled(app.getString(R.string.app_settings)).findViewById(R.id.btnAlertDialog1).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The rationale is turned off so answer() sees a direct request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        Activity denied = answer(RequestLocationActivity.class, Manifest.permission.ACCESS_FINE_LOCATION, false);
        acknowledgeDenial();
        assertEquals(RequestPhoneActivity.class.getName(), nextActivity(denied));
        assertEquals(RequestPhoneActivity.class.getName(),
                nextActivity(answer(RequestLocationActivity.class, Manifest.permission.ACCESS_FINE_LOCATION, true)));
    }

    @Test
    public void phoneThenUnusedAppStatusChoosesNextScreen() throws Exception {
        // With the app exempt, a denied phone permission leads straight to MainActivity.
        shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(true);
        Activity denied = answer(RequestPhoneActivity.class, Manifest.permission.CALL_PHONE, false);
        acknowledgeDenial();
        waitFor(() -> true);
        assertEquals(MainActivity.class.getName(), nextActivity(denied));

        // Without the exemption, a granted phone permission leads on to the unused-app step.
        shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(false);
        assertEquals(RequestUnusedActivity.class.getName(),
                nextActivity(answer(RequestPhoneActivity.class, Manifest.permission.CALL_PHONE, true)));
    }

    @Test
    public void unusedAppStepOpensTheSystemPageThenMain() throws Exception {
        // Already exempt: straight on to the main screen.
        shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(true);
        RequestUnusedActivity exempt = Robolectric.buildActivity(RequestUnusedActivity.class).setup().get();
        exempt.findViewById(R.id.btnContinue).performClick();
        waitFor(() -> true);
        assertEquals(MainActivity.class.getName(), nextActivity(exempt));

        shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(false);
        RequestUnusedActivity activity = Robolectric.buildActivity(RequestUnusedActivity.class).setup().get();
        activity.findViewById(R.id.btnContinue).performClick();
        waitFor(() -> true);
        ShadowActivity.IntentForResult settingsPage = shadowOf(activity).getNextStartedActivityForResult();
        // The page is opened for this package: the scheme-specific part of its data URI is the
        // package name.
        assertEquals(app.getPackageName(), settingsPage.intent.getData().getSchemeSpecificPart());
        // Even a cancelled result from that page moves on to MainActivity.
        shadowOf(activity).receiveResult(settingsPage.intent, Activity.RESULT_CANCELED, null);
        assertEquals(MainActivity.class.getName(), nextActivity(activity));
    }

    @Test
    public void backIsIgnoredOnPermissionSteps() {
        Activity activity = Robolectric.buildActivity(RequestLocationActivity.class).setup().get();
        activity.onBackPressed();
        // Back on a permission step starts nothing.
        assertNull(nextStarted(activity));
    }
}
