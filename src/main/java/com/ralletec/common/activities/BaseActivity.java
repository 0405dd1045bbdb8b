/*
 * Common base for the app's screens. Each instance registers itself with the Guard911 application
 * object and reloads that object's encrypted preferences on create and again on every resume. It
 * also caps the font scale before any resources are created. Screens change through redirect,
 * which starts the next activity with a slide animation and finishes the current one. Touch
 * releases and clicks both end in onImageClick, which subclasses override for their own views.
 */
package com.ralletec.common.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralletec.common.Guard911;
import com.ralletec.common.R;

public class BaseActivity extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener {

    protected SharedPreferences settings;

    protected Boolean exit = false;

    protected Guard911 application = null;
    protected BaseActivity activity = this;
    protected float overrideScale = 1.4f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = ((Guard911) getApplication());
        application.setActivity(this);

        settings = application.getEncryptedPreferences();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        // Works on a copy so the incoming context's configuration is left untouched: a system font
        // scale of 2.0 becomes 1.4, while 1.2 stays 1.2.
        Configuration newConfiguration = new Configuration(newBase.getResources().getConfiguration());
        float oldFontScale = newConfiguration.fontScale;
        if (oldFontScale > overrideScale) {
            newConfiguration.fontScale = overrideScale;
        }
        // Has to run here, before any resources are loaded, for the capped scale to take effect.
        applyOverrideConfiguration(newConfiguration);
        Log.i("BaseActivity", "attachBaseContext");
    }

    public void redirect(Intent intent, boolean flip) {
        // An activity that is already finishing starts nothing, so repeated calls during teardown
        // don't open the next screen twice.
        if (isFinishing()) {
            return;
        }
        startActivity(intent);
        // With flip the new screen slides in from the left, the backward direction that backClick
        // uses; otherwise it slides in from the right.
        if (flip) {
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        // Finishing after the start means the current screen is not left beneath the new one.
        finish();
    }

    public void redirect(Class<?> nextActivity, boolean flip) {
        Intent intent = new Intent(getApplicationContext(), nextActivity);
        redirect(intent, flip);
    }

    protected void backClick() {
        redirect(MainActivity.class, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Repeated on resume so the application points at this screen even when it returns without
        // being recreated.
        application = ((Guard911) getApplication());
        application.setActivity(this);

        settings = application.getEncryptedPreferences();
    }

    /**
     * Bounds of the pressed view in its parent's coordinates, recorded on press and tested on
     * release.
     */
    Rect touchArea;
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // save the view bounds
                touchArea = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                if (v instanceof ImageView) {
                    ImageView view = (ImageView) v;
                    view.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    view.invalidate();
                }

                // Tag is active
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                // tag is being dragged

                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Converts the view-local release point to parent coordinates to match touchArea.
                // For a view spanning left 100, top 50, right 300, bottom 150, a release at local
                // (20, 30) gives (120, 80), which is inside, so it clicks; a release at (250, 10)
                // gives (350, 60), which is outside, so no click.
                int x = v.getLeft() + (int)event.getX();
                int y = v.getTop() + (int)event.getY();
                // only a release inside the view counts as a click
                if(event.getAction() == MotionEvent.ACTION_UP && touchArea.contains(x, y)) {
                    onImageClick(v);
                }
                // The tint is cleared on both release and cancel, so it is removed however the
                // gesture ends.
                if (v instanceof ImageView) {
                    ImageView view = (ImageView) v;
                    view.getDrawable().clearColorFilter();
                    view.invalidate();
                }
                break;
            }

            default:
                return true;
        }
        // Returning true consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public void onBackPressed() {
        backClick();
    }

    @Override
    public void onClick(View v) {
        // Sends plain clicks to the same handler that touch releases use.
        onImageClick(v);
    }
    public void onImageClick(View v) {

    }
}
