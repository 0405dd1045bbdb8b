/*
 * Tests the alert path end to end. Locations fed through the location manager's shadow reach the
 * application and its range check, and the slide-to-confirm dialog sends the alert to the server.
 * MainActivity's refusal dialogs and the unused-app notice must appear when their conditions hold.
 * Each test activates an account, grants fine location and launches MainActivity with the real
 * service bound. It then waits for the settings download to end, so that the stored sites are in
 * place before any range check.
 */
package com.ralletec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.SeekBar;

import com.ralletec.common.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowSeekBar;

/** Raising an alert, location tracking, the unused-app notice. */
public class AlertTest extends AppTest {

    /**
     * updatingSettings is cleared inside onPostExecute, which runs to the end in the same looper
     * pass, so once it reads false the settings and Locations are stored.
     */
    MainActivity trackedMain(String code) throws Exception {
        activate(code, "Ann Lee");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = launchMain().get();
        waitFor(() -> !main.updatingSettings);
        return main;
    }

    /** The service asks for a fix every 10 s at most: each comes 10 s after the last. */
    Location nextFix(double latitude, double longitude, float accuracy) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        return AppTest.fix(latitude, longitude, accuracy);
    }

    void moveTo(Location location) throws InterruptedException {
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Matching the time stamp as well as the latitude tells a new location apart from an
        // earlier one at the same place, as in the last step of the first test.
        waitFor(() -> app.getLocation() != null && app.getLocation().getLatitude() == location.getLatitude()
                && app.getLocation().getTime() == location.getTime());
    }

    Dialog slideAndRelease(Dialog confirm, int progress) {
        SeekBar slider = confirm.findViewById(R.id.sbAlert2DialogSlider);
        // setProgress alone doesn't fire the release callback, so the listener's
        // onStopTrackingTouch is called by hand, as a finger lifting would.
        slider.setProgress(progress);
        ShadowSeekBar seekBar = shadowOf(slider);
        seekBar.getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        return confirm;
    }

    @Test
    public void fixesBecomeTheLastLocationAndDriveTheRangeCheck() throws Exception {
        trackedMain("DISTRICT");
        Location south = nextFix(38.6001, -90.2501, 15);
        moveTo(south);
        assertEquals(south.getLongitude(), app.getLocation().getLongitude(), 0);
        // This point lies inside the account's second site, so the range check switches
        // currentLocationID to 102 and sms_message to that site's text.
        assertEquals(app.getString(R.string.range_check_in_range), app.checkInRange());
        assertEquals(102, app.currentLocationID);
        assertEquals("200 South Avenue,Springfield,IL 62703", app.sms_message);
        moveTo(nextFix(38.70, -90.40, 15));
        assertEquals(app.getString(R.string.range_check_out_of_range), app.checkInRange());

        // With Locations emptied, only the primary site from Latitude, Longitude and SiteRadius
        // counts. The point that was in range of site 102 is therefore out of range in the last
        // step.
        settings.edit().putString("Locations", "").apply();
        moveTo(nextFix(38.6271, -90.1995, 15));
        assertEquals(app.getString(R.string.range_check_in_range), app.checkInRange());
        moveTo(nextFix(38.6001, -90.2501, 15));
        assertEquals(app.getString(R.string.range_check_out_of_range), app.checkInRange());

        // Unbound with updates running, the service goes to the foreground; bound again, it leaves it.
        Intent bind = new Intent(app, com.ralletec.common.services.LocationUpdateService.class);
        // Updates are running because MainActivity requested them after the permission grant, so
        // onUnbind posts the ongoing notification.
        locationService.onUnbind(bind);
        assertNotNull(shadowOf(locationService).getLastForegroundNotification());
        locationService.onRebind(bind);
        assertTrue(shadowOf(locationService).isForegroundStopped());
    }

    @Test
    public void confirmedAlertReachesTheServerWithThePosition() throws Exception {
        MainActivity main = trackedMain("NORTH");
        int user = settings.getInt("UserID", 0);
        moveTo(nextFix(38.627, -90.1994, 8));
        main.findViewById(R.id.alertContainer).performClick();
        Dialog confirm = dialogTitled(app.getString(R.string.report_active_shooter));
        // Releasing at 60 leaves the send button disabled and snaps the slider back to 0; only a
        // full slide to 100 enables it.
        assertFalse(slideAndRelease(confirm, 60).findViewById(R.id.btnAlert2Dialog2).isEnabled());
        assertEquals(0, ((SeekBar) confirm.findViewById(R.id.sbAlert2DialogSlider)).getProgress());
        slideAndRelease(confirm, 100).findViewById(R.id.btnAlert2Dialog2).performClick();
        // The alert goes out on a background thread, so the test polls the server's log for the
        // line with the user, coordinates, accuracy and site 101.
        waitFor(() -> logged("push user-alert from user " + user + " at 38.627,-90.1994 (accuracy 8.0 m), site 101"));
        // After the alert is sent, the activity asks for CALL_PHONE.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void outOfRangeInactiveAndStaleFixesGetTheirDialogs() throws Exception {
        MainActivity main = trackedMain("NORTH");
        moveTo(nextFix(38.70, -90.40, 8));
        main.findViewById(R.id.alertContainer).performClick();
        assertNotNull(dialogTitled(app.getString(R.string.not_in_range)));

        Location stale = nextFix(38.627, -90.1994, 8);
        // An 11-minute-old time stamp makes the range check report unknown, even though these
        // coordinates passed the alert test.
        stale.setTime(System.currentTimeMillis() - 11 * 60 * 1000);
        moveTo(stale);
        assertEquals(app.getString(R.string.range_check_unknown), app.checkInRange());
        main.findViewById(R.id.alertContainer).performClick();
        assertNotNull(dialogTitled(app.getString(R.string.location_not_determined)));

        // Clearing the stored Active flag is enough for the next tap to show the inactive dialog.
        settings.edit().putBoolean("Active", false).apply();
        main.findViewById(R.id.alertContainer).performClick();
        assertNotNull(dialogTitled(app.getString(R.string.account_inactive_title)));
    }

    @Test
    public void unusedAppNoticeAppearsOnceAndOpensTheSystemPage() throws Exception {
        // Not on the auto-revoke whitelist, so MainActivity offers the unused-app notice.
        shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(false);
        MainActivity main = trackedMain("NORTH");
        Dialog notice = dialogTitled(app.getString(R.string.app_settings));
        assertEquals(app.getString(R.string.permission_unused_app_restrictions), text(notice, R.id.txtAlertDialogMessage));
        notice.findViewById(R.id.btnAlertDialog1).performClick();
        Intent page = shadowOf(main).getNextStartedActivityForResult().intent;
        // The intent for the system settings page carries the package name as the scheme-specific
        // part of its data URI.
        assertEquals(app.getPackageName(), page.getData().getSchemeSpecificPart());

        // A second launch must not show the notice again. waitFor(() -> true) just runs the main
        // looper once.
        launchMain();
        waitFor(() -> true);
        assertNull(dialogTitled(app.getString(R.string.app_settings)));
    }
}
