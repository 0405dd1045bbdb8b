/*
 * Gives every test the real Guard911 application, its encrypted preferences and helpers, plus one
 * server process shared by all tests in the JVM. Before each test, the server property is pointed
 * at that process so that RestApiHandler talks to it, and the debug flag is reset. Helpers drive
 * screens as a user would (activate, launchMain) and wait on background work by pumping the main
 * looper. Others find dialogs by title and check what reached the server by searching the lines
 * the server process printed.
 */
package com.ralletec.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.ralletec.common.activities.MainActivity;
import com.ralletec.common.activities.activation.TermsActivity;
import com.ralletec.common.services.LocationUpdateService;
import com.ralletec.common.services.PushMessagingService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the tests: the real Application under Robolectric, talking to the replacement server
 * (stubs/server), which runs as a process of its own for the whole test run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Guard911 app;
    /**
     * These are the preferences the app itself reads, so writes here are visible to the code under
     * test.
     */
    protected SharedPreferences settings;
    /** The service that the last launchMain bound. */
    protected LocationUpdateService locationService;

    @Before
    public void setUpApp() throws Exception {
        // Set before anything calls RestApiHandler, which reads the property on each request.
        System.setProperty("ralletec.server", Server.shared().url);
        app = (Guard911) RuntimeEnvironment.getApplication();
        settings = app.getEncryptedPreferences();
        // A new process starts out of debug mode; demo mode turns it on for the process.
        java.lang.reflect.Method setDebug = Guard911.class.getDeclaredMethod("setDebug", boolean.class);
        setDebug.setAccessible(true);
        setDebug.invoke(null, false);
    }

    /** Stores an account as activation does, for a user that the server does not know. */
    public void storeAccount(String name, boolean admin) {
        // An empty Locations value leaves the primary site, radius 150, as the only one for range
        // checks.
        settings.edit().putInt("UserID", 999999).putString("Username", name).putInt("LocationID", 101)
                .putBoolean("Admin", admin).putString("Latitude", "38.627000").putString("Longitude", "-90.199400")
                .putString("SiteRadius", "150").putString("SMSMessage", "100 North Street,Springfield,IL 62701")
                .putString("Locations", "").apply();
    }

    /** A fresh fix from the host's position. */
    public static android.location.Location fix(double latitude, double longitude, float accuracy) {
        android.location.Location location = new android.location.Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // The time stamps are set to now, so range checks treat the location as current until a
        // test backdates it.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The replacement server, started as a single-file program with the given data file. */
    public static class Server {
        private static Server shared;
        public final String url;
        final Process process;
        final List<String> log = new ArrayList<>();

        public Server(File data) throws Exception {
            // The JDK running the tests launches the server source file as a single-file program.
            // Error output is merged into standard output, so both end up in the log.
            process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/server/ServerStub.java", "0", data.getPath()).redirectErrorStream(true).start();
            // Kills the process when the test JVM exits; shared() never stops it itself.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String first = out.readLine();
            url = first.substring(first.indexOf("http://"));
            // A daemon thread drains the rest of the output into log, so the process never blocks
            // on a full pipe and the JVM can still exit.
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        // count reads log from test threads, so every access synchronizes on the
                        // list.
                        synchronized (log) { log.add(line); }
                    }
                } catch (IOException ignored) { }
            });
            reader.setDaemon(true);
            reader.start();
        }

        public static synchronized Server shared() throws Exception {
            // Created on first use and kept for every later test. The method is synchronized so
            // that two callers can't start two processes.
            if (shared == null) {
                shared = new Server(new File("stubs/server/data.properties"));
            }
            return shared;
        }

        public void stop() { process.destroy(); }

        /**
         * Counts matching lines, not occurrences: a line holding the text twice adds one.
         */
        public int count(String text) {
            int found = 0;
            synchronized (log) {
                for (String line : log) if (line.contains(text)) found++;
            }
            return found;
        }

        public String call(String path, String body) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            // getInputStream sends the request and throws IOException for an error status, so
            // failures reach the caller as exceptions.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** How many lines of the shared server's log contain the text. */
    public static int count(String text) {
        try {
            return Server.shared().count(text);
        } catch (Exception e) {
            // Wrapped as an AssertionError so that helpers used inside waitFor lambdas throw no
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    public static boolean logged(String text) {
        return count(text) > 0;
    }

    /** Another user's device: activates on the server directly and returns the new UserID. */
    public static int otherUser(String code, String name) throws Exception {
        // Returns the UserID from the server's JSON reply without touching the device's
        // preferences.
        return new JSONObject(Server.shared().call("/api/activate", "Username=" + name + "&ActivationCode=" + code)).getInt("UserID");
    }

    /** Another user's device sends a push from its position (accuracy in metres). */
    public static JSONObject otherPush(int user, String type, double latitude, double longitude, int accuracy, String message) throws Exception {
        // LocationID is always 101 here, the site that the activated accounts store first.
        return new JSONObject(Server.shared().call("/api/push", "MessageType=" + type + "&UserID=" + user + "&Latitude=" + latitude
                + "&Longitude=" + longitude + "&Accuracy=" + accuracy + "&Message=" + message + "&LocationID=101"));
    }

    /** Runs the main looper until the condition holds (background work and servers answer in real time). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling plus a 20 ms sleep, at least 10 s in all, before the final
        // assert fails with "timed out".
        for (int i = 0; i < 500; i++) {
            // Idling runs main-thread work queued by background threads, such as onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static Dialog dialogTitled(String title) {
        // Tries the title views of the three dialog layouts in turn. Only a dialog that is still
        // showing counts, so dismissed ones are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View v = d.findViewById(R.id.txtAlertDialogTitle);
            if (v == null) v = d.findViewById(R.id.txtMessageBoxDialogTitle);
            if (v == null) v = d.findViewById(R.id.txtAlert2DialogTitle);
            if (v instanceof TextView && d.isShowing() && ((TextView) v).getText().toString().equals(title)) return d;
        }
        return null;
    }

    public static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static String nextActivity(Activity activity) {
        Intent i = nextStarted(activity);
        // Null when nothing was started or the intent names no explicit component.
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }

    /** Activates through TermsActivity's Accept, as a user does; returns the activation's next screen. */
    public String activate(String code, String name) throws Exception {
        // Stored first, the way ActivateActivity's submit stores them.
        settings.edit().putString("Username", name).putString("ActivationCode", code).apply();
        ActivityController<TermsActivity> controller = Robolectric.buildActivity(TermsActivity.class).setup();
        TermsActivity terms = controller.get();
        terms.findViewById(R.id.terms_accept).performClick();
        // Waits until the latest dialog is no longer a showing progress dialog, that is, until the
        // server's answer has been handled.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        // A finishing activity is taken through pause, stop and destroy, so that its lifecycle
        // ends as it would on a device.
        if (terms.isFinishing()) {
            controller.pause().stop().destroy();
        }
        // Null when activation failed and started nothing.
        return nextActivity(terms);
    }

    /** MainActivity started as the system starts it, with LocationUpdateService bound for real. */
    public ActivityController<MainActivity> launchMain() {
        // Each launch creates a new service and replaces locationService; onStartCommand is never
        // called on it.
        locationService = Robolectric.buildService(LocationUpdateService.class).create().get();
        Intent bind = new Intent(app, LocationUpdateService.class);
        // Registers the binder so that MainActivity's bindService receives this exact instance,
        // and tests can call onUnbind and onRebind on the same object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, LocationUpdateService.class), locationService.onBind(bind));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
