/*
 * A compound toolbar button that inflates the toolbar_button layout and sets its icon, label
 * colour and size from XML attributes. It hides the label when no title is given. It darkens its
 * icon on press and clicks only when the finger lifts inside the bounds captured at ACTION_DOWN.
 * The tint is cleared on both up and cancel.
 */
package com.ralletec.common.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralletec.common.R;

public class ToolbarButton extends RelativeLayout {

    View rootView;
    ImageView toolbarImage;
    TextView toolbarText;

    /**
     * Bounds in parent coordinates, set on ACTION_DOWN and compared against ACTION_UP.
     */
    Rect touchArea;

    public ToolbarButton(Context context) {
        super(context);
        init(context, null);
    }

    public ToolbarButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    public ToolbarButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context, attributeSet);
    }

    public ToolbarButton(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        init(context, attributeSet);
    }

    private void init(Context context, AttributeSet attributeSet) {

        rootView = inflate(context, R.layout.toolbar_button, this);

        toolbarImage = rootView.findViewById(R.id.toolbar_button_image);
        toolbarText = rootView.findViewById(R.id.toolbar_button_text);

        // Without attributes, the icon and label remain as the layout defines them.
        if(attributeSet != null) {

            TypedArray styleAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.ToolbarButton);

            String title = styleAttributes.getString(R.styleable.ToolbarButton_title);
            int iconId = styleAttributes.getResourceId(R.styleable.ToolbarButton_icon, R.drawable.icon_alert);
            int textColor = styleAttributes.getColor(R.styleable.ToolbarButton_textColor, Color.WHITE);
            float textSize = styleAttributes.getDimension(R.styleable.ToolbarButton_textSize, context.getResources().getDimension(R.dimen.toolbar_text_size));

            styleAttributes.recycle();

            toolbarText.setText(title);

            // A missing or empty title removes the label from layout entirely rather than leaving
            // blank space.
            if(title == null || title.equalsIgnoreCase(""))
                toolbarText.setVisibility(View.GONE);

            toolbarText.setTextColor(textColor);

            // Positive sizes from getDimension are pixels; zero or negative values go through the
            // default sp unit.
            if(textSize > 0)
                toolbarText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            else
                toolbarText.setTextSize(textSize);

            toolbarImage.setImageResource(iconId);

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Captured in parent coordinates; ACTION_UP offsets the local event point by
                // getLeft/getTop before calling contains.
                touchArea = new Rect(getLeft(), getTop(), getRight(), getBottom());
                // Darkens only the icon's opaque pixels with semi-transparent black until the
                // finger lifts or the gesture is cancelled.
                toolbarImage.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                toolbarImage.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if(touchArea.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY()))
                    performClick();
                // fall through to clear the pressed tint
            case MotionEvent.ACTION_CANCEL:
                toolbarImage.getDrawable().clearColorFilter();
                toolbarImage.invalidate();
            default:
                break;
        }
        // Claims every event so the view receives the rest of each gesture it starts.
        return true;
    }

    @Override
    public boolean performClick() {
        // Lets the superclass run the click listener and always reports the click as handled.
        super.performClick();
        return true;
    }

}
