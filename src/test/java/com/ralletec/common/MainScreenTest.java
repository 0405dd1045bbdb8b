/*
 * Robolectric tests of the main screen and the screens reached from it, driving real activities
 * and checking what they show or start. Each test stores an account or settings through the shared
 * base class, launches MainActivity, clicks views, and reads back visibilities, dialogs, toasts
 * and the intents queued on the shadow application. Several steps empty that intent queue first,
 * because intents left by a launch would otherwise be read as the result of the click that
 * follows.
 */
package com.ralletec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralletec.common.activities.MainActivity;
import com.ralletec.common.activities.PermissionsActivity;
import com.ralletec.common.activities.activation.ActivateActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, calling and texting 911, permissions, privacy, back. */
public class MainScreenTest extends AppTest {

    /**
     * Throws a NullPointerException when the id is not in the activity's current layout, so a
     * missing view fails the test instead of passing.
     */
    int visibility(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void labelsAndButtonsFollowTheStoredSettings() {
        storeAccount("Ann Lee", false);
        MainActivity main = launchMain().get();
        assertEquals("Ann Lee", ((TextView) main.findViewById(R.id.lblUsername)).getText().toString());
        // With a plain account and no other flags, the test-mode label and both admin buttons stay
        // hidden and the assist button shows.
        assertEquals(View.GONE, visibility(main, R.id.lblTestMode));
        assertEquals(View.GONE, visibility(main, R.id.btnAdminPush));
        assertEquals(View.GONE, visibility(main, R.id.btnViewAlert));
        assertEquals(View.VISIBLE, visibility(main, R.id.btnAssist));

        // Admin, receive-only and a location id are stored together, and a new instance is
        // launched so its checks see these values rather than the first instance's.
        settings.edit().putBoolean("Admin", true).putBoolean("ReceiveOnlyUser", true).putInt("LocationID", 556).apply();
        // An assist request is set as well, even an empty one, so the checks below run with one
        // present.
        app.setAssistRequest(new JSONObject());
        main = launchMain().get();
        assertEquals(View.VISIBLE, visibility(main, R.id.lblTestMode));
        assertEquals(View.VISIBLE, visibility(main, R.id.btnAdminPush));
        assertEquals(View.VISIBLE, visibility(main, R.id.btnViewAlert));
        assertEquals(View.GONE, visibility(main, R.id.btnAssist));
        assertEquals(View.GONE, visibility(main, R.id.btn911));
        ImageView shield = main.findViewById(R.id.shield_button);
        // Drawables have no useful equality, so the shield is identified by the resource it was
        // created from; under these settings it is the gray text variant.
        assertEquals(R.drawable.button_shield_text_gray, shadowOf(shield.getDrawable()).getCreatedFromResId());

        // The demo activation code replaces the user's name in the same label with the demo-mode
        // string.
        settings.edit().putString("ActivationCode", "demomode").apply();
        main = launchMain().get();
        assertEquals(app.getString(R.string.demo_mode), ((TextView) main.findViewById(R.id.lblUsername)).getText().toString());
    }

    /**
     * Returns whatever dialog was shown last, expecting the 911 button to have just opened its
     * call-or-text choice.
     */
    Dialog openSmsDialog(MainActivity main) {
        main.findViewById(R.id.btn911).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void dialConfirmsThenCallsOrAsksForThePhonePermission() {
        storeAccount("Ann Lee", false);
        MainActivity main = launchMain().get();
        // Takes the intent queued by the launch so it is not mistaken for a result of the clicks
        // below.
        nextStarted(main);
        openSmsDialog(main).findViewById(R.id.btnSMSDial911).performClick();
        dialogTitled(app.getString(R.string.call_911)).findViewById(R.id.btnMessageBoxDialog1).performClick();
        // Without CALL_PHONE, confirming the call asks for that permission instead of dialing.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        openSmsDialog(main).findViewById(R.id.btnSMSDial911).performClick();
        dialogTitled(app.getString(R.string.call_911)).findViewById(R.id.btnMessageBoxDialog1).performClick();
        // Other activities may be started along the way, so the queue is read until the
        // ACTION_CALL intent turns up.
        Intent call = shadowOf(app).getNextStartedActivity();
        while (call != null && !Intent.ACTION_CALL.equals(call.getAction())) call = shadowOf(app).getNextStartedActivity();
        assertEquals("tel:911", call.getDataString());

        // With a location id stored, the same confirm path starts nothing; the queue is drained
        // first so the null check only sees starts caused by this click.
        settings.edit().putInt("LocationID", 556).apply();
        main = launchMain().get();
        while (shadowOf(app).getNextStartedActivity() != null) { }
        openSmsDialog(main).findViewById(R.id.btnSMSDial911).performClick();
        dialogTitled(app.getString(R.string.call_911)).findViewById(R.id.btnMessageBoxDialog1).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Empties the queue first so the returned intent is the one sent by the Text 911 button, not
     * one left from launch or an earlier text.
     */
    Intent text(MainActivity main) {
        while (shadowOf(app).getNextStartedActivity() != null) { }
        openSmsDialog(main).findViewById(R.id.btnSMSText911).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void textNamesTheAppTheSitesAddressAndTheUser() {
        storeAccount("Ann Lee", false);
        settings.edit().putString("AppType", "Common").apply();
        MainActivity main = launchMain().get();
        // The location is set after launch and still appears in the body, so the message is
        // composed when the button is pressed.
        app.setLastLocation(fix(38.627, -90.1994, 10));
        Intent sms = text(main);
        assertEquals("sms:911", sms.getDataString());
        // The body has three lines: the stored AppType, the site's address line, then the user's
        // name with the emergency phrase.
        assertEquals("Text sent by user below via Common\n100 North Street, Springfield, IL 62701\nAnn Lee is experiencing an emergency",
                sms.getStringExtra("sms_body"));

        // Moving the location about 0.07 degrees of latitude north drops the address line, leaving
        // two lines.
        app.setLastLocation(fix(38.7, -90.1994, 10));
        assertEquals("Text sent by user below via Common\nAnn Lee is experiencing an emergency", text(main).getStringExtra("sms_body"));
    }

    @Test
    public void permissionsScreenShowsEachStatus() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(true);
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        waitFor(() -> true);
        // With only coarse location granted and the app exempt, notifications read enabled without
        // any grant, location reads coarse, phone reads disabled, and the unused-app line reads
        // disabled.
        assertEquals(app.getString(R.string.enabled), ((TextView) screen.findViewById(R.id.txtNotificationStatus)).getText().toString());
        assertEquals(app.getString(R.string.location_coarse), ((TextView) screen.findViewById(R.id.txtLocationStatus)).getText().toString());
        assertEquals(app.getString(R.string.disabled), ((TextView) screen.findViewById(R.id.txtPhoneStatus)).getText().toString());
        assertEquals(app.getString(R.string.disabled), ((TextView) screen.findViewById(R.id.txtUnusedAppStatus)).getText().toString());

        // Granting fine location and phone while lifting the exemption turns the unused-app line
        // to enabled, so that line reads the reverse of the exemption flag.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(false);
        screen = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        waitFor(() -> true);
        assertEquals(app.getString(R.string.location_fine), ((TextView) screen.findViewById(R.id.txtLocationStatus)).getText().toString());
        assertEquals(app.getString(R.string.enabled), ((TextView) screen.findViewById(R.id.txtPhoneStatus)).getText().toString());
        assertEquals(app.getString(R.string.enabled), ((TextView) screen.findViewById(R.id.txtUnusedAppStatus)).getText().toString());

        // The settings button opens the system's app-details page for this package through
        // startActivityForResult, which is why it is read from the for-result queue.
        screen.findViewById(R.id.btnSettings).performClick();
        Intent page = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        assertEquals("package:" + app.getPackageName(), page.getDataString());
        // Close leads back to MainActivity.
        screen.findViewById(R.id.btnResponseClose).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity(screen));
    }

    @Test
    public void settingsButtonAndPrivacyLinkOpenTheirPages() {
        storeAccount("Ann Lee", false);
        MainActivity main = launchMain().get();
        // Drains the intents queued by the launch so the next read belongs to the settings click.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        main.findViewById(R.id.btnSettings).performClick();
        assertEquals(PermissionsActivity.class.getName(), nextActivity(main));

        main = launchMain().get();
        while (shadowOf(main).getNextStartedActivity() != null) { }
        // Privacy starts a view intent for the fixed privacy page address.
        main.findViewById(R.id.btnPrivacy).performClick();
        Intent browser = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.safety-alerts.example/privacy", browser.getDataString());
    }

    @Test
    public void backTwiceWithinFiveSecondsGoesHome() {
        storeAccount("Ann Lee", false);
        MainActivity main = launchMain().get();
        while (shadowOf(main).getNextStartedActivity() != null) { }
        // The first press only shows the exit toast and starts nothing.
        main.onBackPressed();
        assertEquals(app.getString(R.string.press_back_to_exit), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(main));
        // A second press right away starts the home screen intent.
        main.onBackPressed();
        assertTrue(nextStarted(main).hasCategory(Intent.CATEGORY_HOME));

        ActivateActivity activate = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        activate.onBackPressed();
        // Six seconds of virtual time pass the five-second window, so the next press counts as a
        // first press again and starts nothing; only the third goes home.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        activate.onBackPressed();
        assertNull(nextStarted(activate));
        activate.onBackPressed();
        assertTrue(nextStarted(activate).hasCategory(Intent.CATEGORY_HOME));

        PermissionsActivity other = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // The permissions screen does not use the double press: one back returns to MainActivity.
        other.onBackPressed();
        assertEquals(MainActivity.class.getName(), nextActivity(other));
    }
}
