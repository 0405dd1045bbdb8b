/*
 * Robolectric tests of the alert and assist map screens against the shared test server. Each test
 * has another user raise a push, stores the server's status record for it in the app, then opens
 * the screen and checks its text, map controls and polling. Screens are reached through
 * MainActivity's View Alert button and then built directly, because Robolectric records a started
 * activity without creating it. Polling is driven by advancing the main looper in half-second
 * steps with short real sleeps, so background workers can finish and post their results before the
 * next check.
 */
package com.ralletec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralletec.common.activities.MainActivity;
import com.ralletec.common.activities.activation.ActivateActivity;
import com.ralletec.common.activities.maps.AlertActivity;
import com.ralletec.common.activities.maps.AssistActivity;
import com.ralletec.common.utilities.RestApiHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The alert and assist map screens. */
public class MapsTest extends AppTest {

    /** Opens the map screen through MainActivity's View Alert button. */
    <T extends Activity> T viewAlert(Class<T> screen) {
        MainActivity main = launchMain().get();
        // Drains launch intents so the click's intent is the one compared.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        main.findViewById(R.id.btnViewAlert).performClick();
        assertEquals(screen.getName(), nextActivity(main));
        // The started intent is only recorded, so the screen itself is built here and run through
        // setup.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Lets the screen's 500 ms refresh run (the server is asked every tenth time) until the condition holds. */
    static void ticksUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 40 rounds, or 20 seconds of virtual time, which at one server request per tenth
        // tick gives four polls.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The real sleep lets a worker thread started by the tick finish; the idle that
            // follows runs what it posted back to the main thread.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserting once more turns a condition that never held into a failure rather than a
        // silent pass.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void alertMapShowsTheServersAlertAndClosesWhenItIsCleared() throws Exception {
        storeAccount("Ann Lee", false);
        int bob = otherUser("NORTH", "Bob Ray");
        // The fifth argument is 50 here and 20 in the next test; with 50 the screen shows the text
        // view, with 20 the map.
        int alertID = otherPush(bob, "user-alert", 38.6271, -90.1995, 50, "").getInt("AlertID");
        // The screen works from the alert held by the app, so the server's status record for the
        // new alert is stored first.
        app.setCurrentAlert(RestApiHandler.getActiveAlertStatus(alertID).getJSONObject(0));

        AlertActivity alert = viewAlert(AlertActivity.class);
        assertEquals(View.VISIBLE, alert.findViewById(R.id.textview).getVisibility());
        String shown = ((TextView) alert.findViewById(R.id.txtLowAccuracyAlert)).getText().toString();
        // The text opens with the alert type, the site and an elapsed timer starting at 0:0, and
        // closes with who triggered it.
        assertTrue(shown, shown.startsWith("Armed Intruder\nNorth High School\n0:0"));
        assertTrue(shown, shown.endsWith("Triggered by Bob Ray."));

        // Clearing the alert on the server makes a later poll finish the screen and return to
        // MainActivity.
        Server.shared().call("/console/clear-alert", "AlertID=" + alertID);
        ticksUntil(alert::isFinishing);
        assertEquals(MainActivity.class.getName(), nextActivity(alert));
    }

    @Test
    public void accurateAlertShowsTheMapWithItsToggleAndStaleAlertCloses() throws Exception {
        storeAccount("Ann Lee", false);
        int bob = otherUser("NORTH", "Bob Ray");
        int alertID = otherPush(bob, "user-alert", 38.6271, -90.1995, 20, "").getInt("AlertID");
        JSONObject current = RestApiHandler.getActiveAlertStatus(alertID).getJSONObject(0);
        app.setCurrentAlert(current);
        AlertActivity alert = viewAlert(AlertActivity.class);
        assertEquals(View.VISIBLE, alert.findViewById(R.id.mapview).getVisibility());
        // The clear button stays hidden for this ordinary account.
        assertEquals(View.GONE, alert.findViewById(R.id.btnMapClear).getVisibility());
        ImageButton mode = alert.findViewById(R.id.btnMapMode);
        // Each press swaps the map type and shows the other image on the button: satellite after
        // the first, street after the second.
        mode.performClick();
        assertEquals(R.drawable.satellite_map, shadowOf(mode.getDrawable()).getCreatedFromResId());
        mode.performClick();
        assertEquals(R.drawable.street_map, shadowOf(mode.getDrawable()).getCreatedFromResId());

        // DTimeUTC is in seconds; now minus 31 × 60 = 1860 seconds puts the alert 31 minutes in
        // the past, and a fresh screen finishes during setup.
        current.put("DTimeUTC", System.currentTimeMillis() / 1000 - 31 * 60);
        alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
        assertTrue(alert.isFinishing());
    }

    @Test
    public void mapsRefreshNoMoreAfterPauseAndAgainOnResume() throws Exception {
        storeAccount("Ann Lee", false);
        int bob = otherUser("NORTH", "Bob Ray");
        int alertID = otherPush(bob, "user-alert", 38.6271, -90.1995, 50, "").getInt("AlertID");
        app.setCurrentAlert(RestApiHandler.getActiveAlertStatus(alertID).getJSONObject(0));
        int messageID = otherPush(bob, "user-assist", 38.6271, -90.1995, 50, "").getInt("MessageID");
        app.setAssistRequest(RestApiHandler.getActiveMessageStatus(messageID).getJSONObject(0));
        for (Class<? extends Activity> screen : List.of(AlertActivity.class, AssistActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            // Reflection reads the private refresh runnable and handler by their field names, so
            // renaming those fields breaks this test.
            Field runnable = screen.getDeclaredField("updateRunnable");
            Field handler = screen.getDeclaredField("updateHandler");
            runnable.setAccessible(true);
            handler.setAccessible(true);
            Runnable tick = (Runnable) runnable.get(controller.get());
            Handler updates = (Handler) handler.get(controller.get());
            // The screen pauses while a tick's worker is still out; the worker ends after that.
            tick.run();
            controller.pause();
            // The real sleep lets the worker end after the pause; idling then runs what it posted,
            // which must not put the tick back on the handler.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(screen.getSimpleName(), updates.hasCallbacks(tick));
            controller.resume();
            // Resuming posts the tick again.
            assertTrue(screen.getSimpleName(), updates.hasCallbacks(tick));
        }
    }

    @Test
    public void demoClearRemovesTheAccountAndReturnsToActivation() throws Exception {
        activate("demomode", "Demo");
        AlertActivity alert = viewAlert(AlertActivity.class);
        // In demo mode the clear button removes the stored user id and goes back to activation.
        alert.findViewById(R.id.btnMapClear).performClick();
        assertEquals(0, settings.getInt("UserID", 0));
        assertEquals(ActivateActivity.class.getName(), nextActivity(alert));
    }

    @Test
    public void assistMapShowsTheServersRequestAndRefreshesIt() throws Exception {
        storeAccount("Ann Lee", false);
        int bob = otherUser("NORTH", "Bob Ray");
        int messageID = otherPush(bob, "user-assist", 38.6271, -90.1995, 50, "").getInt("MessageID");
        JSONObject request = RestApiHandler.getActiveMessageStatus(messageID).getJSONObject(0);
        app.setAssistRequest(request);

        AssistActivity assist = viewAlert(AssistActivity.class);
        String shown = ((TextView) assist.findViewById(R.id.txtLowAccuracyAssist)).getText().toString();
        assertTrue(shown, shown.startsWith("Assistance\nRequested\nBob Ray requested assistance at North High School.\n0:0"));
        // The check compares references: it waits until a poll replaces the stored request object,
        // then confirms the new one carries the same message id, as a string, in mID.
        ticksUntil(() -> app.getAssistRequest() != request);
        assertEquals(String.valueOf(messageID), app.getAssistRequest().getString("mID"));
    }
}
