package com.ralletec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;

import com.ralletec.common.activities.MainActivity;
import com.ralletec.common.activities.StartActivity;
import com.ralletec.common.activities.activation.ActivateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;

/** Start and routing. */
public class StartTest extends AppTest {

    @Test
    public void freshInstallFetchesTermsAndShowsActivation() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(ActivateActivity.class.getName(), nextActivity(start));
        waitFor(() -> settings.contains("TermsOfUse"));
        assertEquals(3, settings.getInt("TermsOfUseID", 0));
        assertNotNull(app.getSystemService(android.app.NotificationManager.class)
                .getNotificationChannel(app.getString(R.string.default_notification_channel_id)));
    }

    @Test
    public void activatedInstallGoesToMain() {
        settings.edit().putInt("UserID", 1001).apply();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextActivity(start));
    }

    @Test
    public void startWithoutAWorkingKeystoreUsesThePlainFile() {
        Provider keystore = Security.getProvider("AndroidKeyStore");
        Security.removeProvider("AndroidKeyStore");
        try {
            app._securePreferences = null;
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            assertEquals(ActivateActivity.class.getName(), nextActivity(start));
            assertFalse(app.getEncryptedPreferences() instanceof EncryptedSharedPreferences);
        } finally {
            Security.addProvider(keystore);
        }
    }

    @Test
    public void oldPlainPreferencesMoveIntoTheEncryptedFile() throws Exception {
        app.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
                .putInt("UserID", 77).putString("Username", "Pat Plain").putBoolean("Admin", true).commit();
        app._securePreferences = null;
        SharedPreferences prefs = app.getEncryptedPreferences();
        assertTrue(prefs instanceof EncryptedSharedPreferences);
        assertEquals(77, prefs.getInt("UserID", 0));
        assertEquals("Pat Plain", prefs.getString("Username", ""));
        assertTrue(prefs.getBoolean("Admin", false));
        assertFalse(app.getSharedPreferences("PREFS", Context.MODE_PRIVATE).contains("UserID"));
        waitFor(() -> true);
        File stored = new File(app.getDataDir(), "shared_prefs/SECURE_PREFS.xml");
        assertFalse(new String(Files.readAllBytes(stored.toPath())).contains("Pat Plain"));
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains("Keystore")));
    }
}
