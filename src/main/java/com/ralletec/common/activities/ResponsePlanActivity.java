/*
 * Shows the response plan stored as responseplan.txt in the app's private files in a scrollable
 * text view. If the file can't be read or is empty, it falls back to a built-in default text. The
 * close button and the back key return to MainActivity.
 */
package com.ralletec.common.activities;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralletec.common.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResponsePlanActivity extends BaseActivity {

    Button btnClose;
    TextView txtResponsePlan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_response_plan);
        btnClose = findViewById(R.id.btnResponseClose);
        txtResponsePlan = findViewById(R.id.txtResponsePlan);

        btnClose.setOnClickListener(this);
        // Lets the text view scroll its own content when the plan is longer than the screen.
        txtResponsePlan.setMovementMethod(new ScrollingMovementMethod());

        loadResponsePlan();
    }

    private void loadResponsePlan() {

        // Stays empty if opening or reading fails, which selects the default text below.
        String result = "";
        InputStream inputStream = null;
        try {
            inputStream = openFileInput("responseplan.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                String receiveString = "";

                StringBuilder stringBuilder = new StringBuilder();

                // readLine drops line terminators, so lines are joined with no separator and line
                // breaks come only from <br/> markers. For example, the lines "Call<br/>" and
                // "Wait" become "Call", a newline, then "Wait".
                while ((receiveString = bufferedReader.readLine()) != null) {

                    stringBuilder.append(receiveString);

                }

                inputStream.close();

                result = stringBuilder.toString();
                result = result.replace("<br/>", "\n");
            }

        } catch (Exception e) {

            // A missing file or a read error is printed and then handled like an empty file.
            e.printStackTrace();

        }

        if (result.equals("")) {

            txtResponsePlan.setText(getString(R.string.response_plan_default));
        } else {

            txtResponsePlan.setText(result);
        }
    }

    /**
     * Same as the base handler, except the view is always cast to ImageView.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // save the view bounds
                touchArea = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                ImageView view = (ImageView) v;
                view.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                view.invalidate();
                // Tag is active
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                // tag is being dragged

                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                int x = v.getLeft() + (int)event.getX();
                int y = v.getTop() + (int)event.getY();
                // only a release inside the view counts as a click
                if(event.getAction() == MotionEvent.ACTION_UP && touchArea.contains(x, y)) {
                    onImageClick(v);
                }
                ImageView view = (ImageView) v;
                view.getDrawable().clearColorFilter();
                view.invalidate();
                break;
            }

            default:
                return true;
        }
        return true;
    }

    @Override
    public void onImageClick(View view) {
        if(view.equals(btnClose)) {
            backClick();
        }
    }

    @Override
    protected void backClick() {
        redirect(MainActivity.class, true);
    }

    @Override
    public void onBackPressed() {
        backClick();
    }
}
