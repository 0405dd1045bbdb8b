/*
 * Robolectric tests of push handling: device token registration, the alert, assist and admin
 * dialogs that pushes raise, and the sounds and vibration played for them. Pushes are raised on
 * the shared test server by other users, and deliver() copies those listed for this device's token
 * into RemoteMessage data and passes them to the messaging service by hand. A running count makes
 * each push go through once unless a test resets it. Each test calls registeredMain(), which
 * creates the service, activates the device, waits for the token to reach the server and for the
 * main screen to settle.
 */
package com.ralletec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.AudioManager;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.ralletec.common.activities.MainActivity;
import com.ralletec.common.activities.maps.AlertActivity;
import com.ralletec.common.activities.maps.AssistActivity;
import com.ralletec.common.services.PushMessagingService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Push messages and device registration. */
public class MessagesTest extends AppTest {
    /**
     * Messaging service under test; deliver() calls it, so it must be set before any delivery.
     */
    PushMessagingService service;
    /**
     * How many of this device's pushes have been handed over; deliver() skips that many matching
     * entries, and setting it to zero delivers them all again.
     */
    int delivered;

    /** Hands the server's newly listed pushes for this device's token to the messaging service, as the push service would. */
    void deliver(String token) throws Exception {
        JSONArray pushes = new JSONArray(Server.shared().call("/pushes", ""));
        int index = 0;
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject push = pushes.getJSONObject(i);
            // index counts only pushes for this token, because the token test comes first and
            // short-circuits; with three such pushes and delivered at 2, only the third is passed
            // on.
            if (push.getString("Token").equals(token) && index++ >= delivered) {
                RemoteMessage.Builder message = new RemoteMessage.Builder(token);
                for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Every field of the listed push, Token included, becomes string data on the
                    // message.
                    message.addData(key, push.getString(key));
                }
                service.onMessageReceived(message.build());
                delivered++;
            }
        }
        waitFor(() -> true);
    }

    /** Activates this device and registers its token with the server. */
    ActivityController<MainActivity> registeredMain(String token) throws Exception {
        service = Robolectric.setupService(PushMessagingService.class);
        // No unused-app notice: an open dialog would hold the assist map back.
        shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(true);
        activate("NORTHADMIN", "Ada Admin");
        service.onNewToken(token);
        // Waits for the server log line naming this token, which appears only once the device is
        // activated.
        waitFor(() -> logged("(app 1.0): " + token));
        ActivityController<MainActivity> main = launchMain();
        // Waits for the screen's settings update to finish so each test starts from a settled main
        // screen.
        waitFor(() -> !main.get().updatingSettings);
        return main;
    }

    @Test
    public void newTokenIsStoredAndSentOnceActivated() throws Exception {
        service = Robolectric.setupService(PushMessagingService.class);
        service.onNewToken("token-before");
        // Before activation the token is only stored on the device.
        assertEquals("token-before", settings.getString("device_token", ""));
        registeredMain("token-after");
        assertEquals("token-after", settings.getString("device_token", ""));
        // The earlier token never reaches the server log; only the one given after activation
        // does.
        assertFalse(logged("token-before"));
    }

    /** How many open dialogs carry the title. */
    static long showing(String title) {
        // Counts only dialogs still showing whose layout has the alert title view, so other dialog
        // layouts are skipped.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && d.findViewById(R.id.txtAlertDialogTitle) != null && text(d, R.id.txtAlertDialogTitle).equals(title)).count();
    }

    @Test
    public void alertPushShowsItsDialogOnceAndOpensTheAlertMap() throws Exception {
        ActivityController<MainActivity> controller = registeredMain("token-alert");
        MainActivity main = controller.get();
        int bob = otherUser("NORTH", "Bob Ray");
        otherPush(bob, "user-alert", 38.6271, -90.1995, 20, "");
        deliver("token-alert");
        Dialog alert = dialogTitled("Armed Intruder Alert!");
        assertEquals("Armed intruder reported at North High School by Bob Ray.", text(alert, R.id.txtAlertDialogMessage));
        // Handling the push also stores the alert in the app, with its triggering user.
        assertEquals("Bob Ray", app.getCurrentAlert().getString("TriggeredBy"));

        int shown = ShadowDialog.getShownDialogs().size();
        // Redelivering every push for the token must not open a second dialog.
        delivered = 0;
        deliver("token-alert");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // A resume while the dialog waits for its OK shows it no second time.
        controller.pause().resume();
        assertEquals(1, showing("Armed Intruder Alert!"));

        // OK on the alert dialog opens the alert map.
        alert.findViewById(R.id.btnAlertDialog1).performClick();
        assertEquals(AlertActivity.class.getName(), nextActivity(main));
    }

    @Test
    public void assistAndAdminPushesShowTheirDialogs() throws Exception {
        ActivityController<MainActivity> controller = registeredMain("token-assist");
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The ringer starts silent so the later checks can show the alarms vibrated and left the
        // mode as it was.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        int bob = otherUser("NORTH", "Bob Ray");
        otherPush(bob, "user-assist", 38.6271, -90.1995, 20, "");
        deliver("token-assist");
        Dialog assist = dialogTitled(app.getString(R.string.assist_msg_title));
        assertEquals("Bob Ray requested assistance at North High School.", text(assist, R.id.txtAlertDialogMessage));
        assist.findViewById(R.id.btnAlertDialog1).performClick();
        // OK on the assist dialog opens the assist map.
        assertEquals(AssistActivity.class.getName(), nextActivity(controller.get()));

        // In the background the message waits for MainActivity's next resume.
        controller.pause().stop().destroy();
        controller = launchMain();
        controller.pause().stop();
        otherPush(otherUser("NORTHADMIN", "Carl Chief"), "admin-push", 38.6271, -90.1995, 20, "Drill at ten");
        deliver("token-assist");
        assertNull(dialogTitled(app.getString(R.string.admin_msg_title)));
        controller.start().resume();
        Dialog admin = dialogTitled(app.getString(R.string.admin_msg_title));
        assertEquals("Drill at ten", text(admin, R.id.txtAlertDialogMessage));
        admin.findViewById(R.id.btnAlertDialog1).performClick();
        // OK closes the admin dialog.
        assertFalse(admin.isShowing());

        // Forcing a message check with no active alert leaves exactly this log line.
        controller.get().checkMessages(true);
        waitFor(() -> logged("Push received but no active alerts located!"));
        // The alarms vibrated in place of the silent ringer and then gave it back.
        waitFor(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
        assertTrue(shadowOf(app.getSystemService(android.os.Vibrator.class)).getMilliseconds() > 0);
    }

    @Test
    public void secondAdminPushAfterTheSoundEndedPlaysTheAdminSound() throws Exception {
        // Every media player reports a 10 ms length with no preparation delay, and each one
        // created is collected so the sounds can be counted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        registeredMain("token-sound");
        int carl = otherUser("NORTHADMIN", "Carl Chief");
        otherPush(carl, "admin-push", 38.6271, -90.1995, 20, "Drill at ten");
        deliver("token-sound");
        // One second of virtual time lets the first 10 ms sound end before the second push
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        otherPush(carl, "admin-push", 38.6271, -90.1995, 20, "Drill at eleven");
        deliver("token-sound");
        // Two players were created, and the second plays the admin sound resource.
        assertEquals(2, players.size());
        assertEquals(R.raw.principal_push, players.get(1).getSourceResId());
    }
}
