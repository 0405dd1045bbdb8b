package com.ralletec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.ralletec.common.activities.MainActivity;
import com.ralletec.common.activities.StartActivity;
import com.ralletec.common.activities.activation.ActivateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: start and routing. */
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
}
