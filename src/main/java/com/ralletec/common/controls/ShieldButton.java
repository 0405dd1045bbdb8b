/*
 * A compound button that inflates the shield_button layout and sets its label and icon from XML
 * attributes. It darkens its icon while pressed and clicks only when the finger lifts inside the
 * bounds captured at press time. In receive-only mode it shows a gray icon and ignores touches.
 * The context and attributes are kept so setReceiveOnly can later restore the configured icon.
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

public class ShieldButton extends RelativeLayout {

    View rootView;
    ImageView shieldImage;
    TextView shieldText;

    /**
     * When true, touches are still consumed but give no tint and no click.
     */
    boolean receiveOnly = false;
    /**
     * Bounds in parent coordinates, set on ACTION_DOWN and tested on ACTION_UP.
     */
    Rect touchArea;

    /**
     * Kept so setReceiveOnly(false) can re-read the icon attribute after construction.
     */
    Context context;
    AttributeSet attributeSet;

    public ShieldButton(Context context) {
        super(context);
        init(context, null);
    }

    public ShieldButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    public ShieldButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context, attributeSet);
    }

    public ShieldButton(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        init(context, attributeSet);
    }

    public void setReceiveOnly(boolean recieveOnly) {
        receiveOnly = recieveOnly;
        if(recieveOnly)
            shieldImage.setImageResource(R.drawable.button_shield_text_gray);
        else {
            // Falls back to button_shield_text when no icon attribute is set.
            TypedArray styleAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.ShieldButton);
            int iconId = styleAttributes.getResourceId(R.styleable.ShieldButton_icon, R.drawable.button_shield_text);
            styleAttributes.recycle();
            shieldImage.setImageResource(iconId);
        }
    }

    private void init(Context context, AttributeSet attributeSet) {

        this.context = context;
        this.attributeSet = attributeSet;

        // Because this view is passed as root, the layout's children are attached to it.
        rootView = inflate(context, R.layout.shield_button, this);

        shieldImage = rootView.findViewById(R.id.shield_button);
        shieldText = rootView.findViewById(R.id.shield_label);

        // Without attributes, the label and icon stay as the layout defines them.
        if (attributeSet != null) {

            TypedArray styleAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.ShieldButton);

            String title = styleAttributes.getString(R.styleable.ShieldButton_title);
            int iconId = styleAttributes.getResourceId(R.styleable.ShieldButton_icon, R.drawable.button_shield_text);
            int textColor = styleAttributes.getColor(R.styleable.ShieldButton_textColor, Color.WHITE);
            float textSize = styleAttributes.getDimension(R.styleable.ShieldButton_textSize, context.getResources().getDimension(R.dimen.shield_text_size));
            boolean recieveOnly = styleAttributes.getBoolean(R.styleable.ShieldButton_receiveOnly, false);

            styleAttributes.recycle();

            // A missing or empty title falls back to the armed_intruder string.
            if(title != null && !title.isEmpty())
                shieldText.setText(title);
            else
                shieldText.setText(R.string.armed_intruder);

            shieldText.setTextColor(textColor);

            // getDimension already returns pixels, so positive sizes use COMPLEX_UNIT_PX; zero or
            // negative values go through the default sp unit.
            if(textSize > 0)
                shieldText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            else
                shieldText.setTextSize(textSize);

            shieldImage.setImageResource(iconId);

            // Applied after the configured icon so the gray icon wins.
            if(recieveOnly) {
                receiveOnly = recieveOnly;
                shieldImage.setImageResource(R.drawable.button_shield_text_gray);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(!receiveOnly) {
                    // Event coordinates are local, so ACTION_UP adds getLeft/getTop before
                    // testing. For a view at left 100, top 50, 200×80, an up at (30,10) maps to
                    // (130,60), which is inside, so it clicks.
                    touchArea = new Rect(getLeft(), getTop(), getRight(), getBottom());
                    // Semi-transparent black (alpha 0x77) with SRC_ATOP darkens only the icon's
                    // opaque pixels.
                    shieldImage.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    shieldImage.invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if(!receiveOnly && touchArea.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY()))
                    performClick();
                // fall through to clear the pressed tint
            case MotionEvent.ACTION_CANCEL:
                if(!receiveOnly) {
                    shieldImage.getDrawable().clearColorFilter();
                    shieldImage.invalidate();
                }
            default:
                break;
        }
        // Returning true claims every gesture, including in receive-only mode, so parents never
        // see these touches.
        return true;
    }

    @Override
    public boolean performClick() {
        // Runs the click listener through the superclass and always reports the click as handled.
        super.performClick();
        return true;
    }

}
