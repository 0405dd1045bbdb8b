package com.ralletec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.ralletec.common.activities.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The account's settings downloaded on MainActivity's resume. */
public class SettingsTest extends AppTest {

    MainActivity downloaded(String code) throws Exception {
        activate(code, "Ann Lee");
        MainActivity main = launchMain().get();
        waitFor(() -> !main.updatingSettings);
        return main;
    }

    @Test
    public void serverAccountFlagsShowOnTheMainScreen() throws Exception {
        MainActivity main = downloaded("NORTHVIEW");
        assertEquals(View.GONE, main.findViewById(R.id.btnAssist).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn911).getVisibility());
        ImageView shield = main.findViewById(R.id.shield_button);
        assertEquals(R.drawable.button_shield_text_gray, shadowOf(shield.getDrawable()).getCreatedFromResId());

        main = downloaded("NORTHPAUSED");
        main.findViewById(R.id.alertContainer).performClick();
        assertNotNull(dialogTitled(app.getString(R.string.account_inactive_title)));

        activate("NORTH", "Ann Lee");
        settings.edit().putBoolean("Admin", true).apply();
        MainActivity plain = launchMain().get();
        waitFor(() -> !plain.updatingSettings);
        main = plain;
        assertEquals(View.GONE, main.findViewById(R.id.btnAdminPush).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.updateBox).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.wrongAppBox).getVisibility());
    }

    @Test
    public void bannersShowWhenTheReplyCallsForThem() throws Exception {
        MainActivity main = downloaded("NORTHCAMPUS");
        waitFor(() -> true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.wrongAppBox).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.updateBox).getVisibility());

        File data = File.createTempFile("data", ".properties");
        Files.writeString(data.toPath(), Files.readString(new File("stubs/server/data.properties").toPath())
                .replace("app.version=1.0", "app.version=1.10"));
        Server newer = new Server(data);
        try {
            System.setProperty("ralletec.server", newer.url);
            main = downloaded("NORTH");
            waitFor(() -> true);
            assertEquals(View.VISIBLE, main.findViewById(R.id.updateBox).getVisibility());
        } finally {
            newer.stop();
            data.delete();
        }
    }
}
