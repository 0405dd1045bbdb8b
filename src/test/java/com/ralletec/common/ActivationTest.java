/*
 * Drives the activation screens under Robolectric against the shared server. It covers the form's
 * validation, the terms screen with and without downloaded text, and activation with the demo
 * code, a known code and an unknown one. The form cases click the real buttons, then inspect the
 * dialogs and the next started activity. The activation cases go through AppTest.activate, which
 * accepts the terms the way a user would.
 */
package com.ralletec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.ralletec.common.activities.activation.ActivateActivity;
import com.ralletec.common.activities.activation.RequestPushActivity;
import com.ralletec.common.activities.activation.TermsActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Activation entry, terms and submit. */
public class ActivationTest extends AppTest {

    /**
     * Each call builds a fresh activity, so each step's assertions see only that instance's
     * started intent.
     */
    ActivateActivity enter(String name, String code) {
        ActivateActivity activity = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(name);
        ((EditText) activity.findViewById(R.id.activation_code)).setText(code);
        activity.findViewById(R.id.activate).performClick();
        return activity;
    }

    @Test
    public void activateAsksForWhatIsMissingThenStoresBoth() {
        // With both fields empty, the dialog about the activation code appears rather than the one
        // about the name, and no screen starts.
        ActivateActivity activity = enter("", "");
        assertNotNull(dialogTitled(app.getString(R.string.activation_required)));
        assertNull(nextStarted(activity));

        // With only the code given, the name dialog appears and still nothing starts.
        activity = enter("", "NORTH");
        assertNotNull(dialogTitled(app.getString(R.string.username_required)));
        assertNull(nextStarted(activity));

        // Only with both fields filled does the flow move on to the terms and store both values.
        activity = enter("Ann Lee", "NORTH");
        assertEquals(TermsActivity.class.getName(), nextActivity(activity));
        assertEquals("Ann Lee", settings.getString("Username", ""));
        assertEquals("NORTH", settings.getString("ActivationCode", ""));
    }

    @Test
    public void termsShowServerTextElseDefaultAndCancelReturns() throws Exception {
        // Before any terms are downloaded, the screen shows the built-in default text, and Cancel
        // leads back to activation.
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertEquals(app.getString(R.string.terms_of_use_default), ((TextView) terms.findViewById(R.id.termsofuse)).getText().toString());
        terms.findViewById(R.id.terms_cancel).performClick();
        assertEquals(ActivateActivity.class.getName(), nextActivity(terms));

        // getTermsOfUse works in the background, so the test waits for the TermsOfUse key before
        // building a second screen.
        app.getTermsOfUse();
        waitFor(() -> settings.contains("TermsOfUse"));
        terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertTrue(((TextView) terms.findViewById(R.id.termsofuse)).getText().toString().startsWith("Use this app only"));
    }

    @Test
    public void demoCodeStoresDemoAccountLocally() throws Exception {
        // The demo code ends at the push-permission screen with UserID 1, the demo coordinates and
        // demo mode turned on.
        assertEquals(RequestPushActivity.class.getName(), activate("demomode", "Demo"));
        assertEquals(1, settings.getInt("UserID", 0));
        assertEquals("38.686950", settings.getString("Latitude", ""));
        assertTrue(app.getDemoMode());
    }

    @Test
    public void realCodeStoresTheServersAccount() throws Exception {
        assertEquals(RequestPushActivity.class.getName(), activate("DISTRICT", "Ann Lee"));
        // The server assigns the ID, so only its range is checked.
        assertTrue(settings.getInt("UserID", 0) > 1000);
        assertEquals(101, settings.getInt("LocationID", 0));
        assertEquals("150", settings.getString("SiteRadius", ""));
        assertEquals("100 North Street,Springfield,IL 62701", settings.getString("SMSMessage", ""));
        // This account has two sites, and AlertTest's range check relies on the second one.
        assertEquals(2, new JSONArray(settings.getString("Locations", "")).length());
        // The server's own log line shows that the activation reached it.
        assertTrue(logged("(Ann Lee) activated with code DISTRICT"));
    }

    @Test
    public void unknownCodeShowsTheServersError() throws Exception {
        // A rejected code starts no next screen, so activate returns null, the server's message is
        // shown and no UserID is stored.
        assertNull(activate("NOSUCH", "Ann Lee"));
        Dialog error = dialogTitled(app.getString(R.string.error));
        assertEquals("The activation code NOSUCH is not valid.", text(error, R.id.txtAlertDialogMessage));
        assertEquals(0, settings.getInt("UserID", 0));
    }
}
