package com.ralletec.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralletec.common.activities.MainActivity;
import com.ralletec.common.activities.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its launcher does (README): the replacement server runs, the launcher activity
 * is started through the real Application, each screen that it opens is started in turn as the
 * system would, and what the last screen shows (its visible texts and any dialog) is printed.
 * Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
public class StartApp extends AppTest {

    @Test
    public void run() throws Exception {
        System.out.println("Server: " + Server.shared().url);
        Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        for (Intent next; (next = nextStarted(screen)) != null && next.getComponent() != null; ) {
            Class<?> type = Class.forName(next.getComponent().getClassName());
            screen = type == MainActivity.class ? launchMain().get()
                    : Robolectric.buildActivity(type.asSubclass(Activity.class), next).setup().get();
        }
        waitFor(() -> true);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
    }

    static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println(indent + "[" + (field.length() > 0 ? field.getText() : field.getHint()) + "]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
