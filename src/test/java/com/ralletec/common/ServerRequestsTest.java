package com.ralletec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralletec.common.activities.MainActivity;
import com.ralletec.common.activities.ResponsePlanActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

/** Assistance, admin messages, the response plan and the app log, through the replacement server. */
public class ServerRequestsTest extends AppTest {

    MainActivity activatedMain(String code, String name) throws Exception {
        activate(code, name);
        MainActivity main = launchMain().get();
        waitFor(() -> !main.updatingSettings);
        return main;
    }

    void send(Dialog compose, String text) {
        ((EditText) compose.findViewById(R.id.txtMessageBoxDialogText)).setText(text);
        compose.findViewById(R.id.btnMessageBoxDialog1).performClick();
    }

    @Test
    public void assistReachesTheServerWithThePositionThenANote() throws Exception {
        MainActivity main = activatedMain("NORTH", "Ann Lee");
        int user = settings.getInt("UserID", 0);
        app.setLastLocation(fix(38.6271, -90.1995, 12));
        main.findViewById(R.id.btnAssist).performClick();
        dialogTitled(app.getString(R.string.assist)).findViewById(R.id.btnAlert2Dialog2).performClick();
        waitFor(() -> logged("push user-assist from user " + user + " at 38.6271,-90.1995 (accuracy 12.0 m), site 101: "));
        send(dialogTitled(app.getString(R.string.assist_sent)), "Room 12");
        waitFor(() -> logged("site 101: Room 12"));

        app.setLastLocation(fix(38.7, -90.1995, 12));
        main.findViewById(R.id.btnAssist).performClick();
        assertNotNull(dialogTitled(app.getString(R.string.not_in_range)));
        settings.edit().putBoolean("Active", false).apply();
        main.findViewById(R.id.btnAssist).performClick();
        assertNotNull(dialogTitled(app.getString(R.string.account_not_active)));
    }

    @Test
    public void adminMessagesGoToEveryoneOrTheGroup() throws Exception {
        MainActivity main = activatedMain("NORTHADMIN", "Ada Admin");
        int user = settings.getInt("UserID", 0);
        for (int item = 0; item < 2; item++) {
            main.findViewById(R.id.btnAdminPush).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(item));
            Dialog compose = dialogTitled(app.getString(R.string.push_title));
            send(compose, "");
            assertTrue(compose.isShowing());
            send(compose, "Drill at ten, item " + item);
            assertFalse(compose.isShowing());
        }
        waitFor(() -> logged("push admin-push from user " + user));
        assertTrue(logged("Drill at ten, item 0"));
        waitFor(() -> logged("push admin-push-group from user " + user));
        assertTrue(logged("Drill at ten, item 1"));
    }

    @Test
    public void aRefusedMessageIsRetriedThenShown() throws Exception {
        MainActivity main = activatedMain("NORTH", "Ann Lee");
        settings.edit().putBoolean("Admin", true).putBoolean("AdminGroup", false).apply();
        main.loadToolbar();
        main.findViewById(R.id.btnAdminPush).performClick();
        send(dialogTitled(app.getString(R.string.push_title)), "Not allowed");
        waitFor(() -> dialogTitled(app.getString(R.string.error)) != null);
        assertEquals("Only administrators can send messages.", text(dialogTitled(app.getString(R.string.error)), R.id.txtAlertDialogMessage));
        assertEquals(6, count("site 101: Not allowed"));
    }

    String shownPlan(MainActivity main) throws Exception {
        main.findViewById(R.id.btnResponsePlan).performClick();
        waitFor(main::isFinishing);
        assertEquals(ResponsePlanActivity.class.getName(), nextActivity(main));
        ResponsePlanActivity plan = Robolectric.buildActivity(ResponsePlanActivity.class).setup().get();
        return ((TextView) plan.findViewById(R.id.txtResponsePlan)).getText().toString();
    }

    @Test
    public void responsePlanIsFetchedSavedAndShown() throws Exception {
        String expected = "Lock your door and turn off the lights.\nMove out of sight of doors and windows.\nWait for the all-clear from the office.";
        assertEquals(expected, shownPlan(activatedMain("NORTH", "Ann Lee")));
        assertEquals(2, settings.getInt("ResponsePlanVersionNumber", 0));
        assertEquals(expected, shownPlan(launchMain().get()));
    }

    @Test
    public void responsePlanDefaultsWhenThereIsNoneAndDemoOpensAtOnce() throws Exception {
        storeAccount("Ann Lee", false);
        settings.edit().putInt("LocationID", 556).apply();
        assertEquals(app.getString(R.string.response_plan_default), shownPlan(launchMain().get()));

        settings.edit().putString("ActivationCode", "demomode").apply();
        MainActivity demo = launchMain().get();
        demo.findViewById(R.id.btnResponsePlan).performClick();
        assertEquals(ResponsePlanActivity.class.getName(), nextActivity(demo));
    }

    @Test
    public void appLogIsWrittenToTheFileAndTheServer() throws Exception {
        storeAccount("Ann Lee", false);
        app.setLastLocation(fix(38.627, -90.1994, 10));
        app.appendLog("Door propped open");
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "guard911.log").toPath()));
        assertTrue(log, log.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d: Door propped open, Lat 38\\.627000 Lng -90\\.199400\\s*"));
        waitFor(() -> logged("app log of user 999999 at 38.627,-90.1994: Door propped open"));
    }
}
