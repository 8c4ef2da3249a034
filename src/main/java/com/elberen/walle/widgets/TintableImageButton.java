/*
 * An ImageButton that tints its icon with a color resource while a finger is pressing it. Each
 * constructor resolves the color once into a final field. onTouchEvent applies the tint with
 * SRC_IN on ACTION_DOWN and clears it on ACTION_UP or ACTION_CANCEL, and mIsTapped makes each step
 * happen only once per press. Every event is then passed to ImageButton, so clicks still fire.
 */
package com.elberen.walle.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.elberen.walle.R;

public class TintableImageButton extends ImageButton{

    @ColorInt
    private final int walleGreen;

    /**
     * True between applying the tint and clearing it. It stops a second down from reapplying the
     * tint and an up without a prior down from clearing it.
     */
    private boolean mIsTapped = false;

    public TintableImageButton(Context context) {
        super(context);
        walleGreen = context.getResources().getColor(R.color.trumpit_blue);
    }

    public TintableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        walleGreen = context.getResources().getColor(R.color.trumpit_blue);
    }

    public TintableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        walleGreen = context.getResources().getColor(R.color.trumpit_blue);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TintableImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        walleGreen = context.getResources().getColor(R.color.trumpit_blue);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Tint the icon when the touch starts and clear the tint when it ends
        if (event.getAction() == MotionEvent.ACTION_DOWN && !mIsTapped) {
            // SRC_IN keeps the icon's alpha and replaces its colors, so the shape shows in a solid
            // tint.
            setColorFilter(walleGreen, PorterDuff.Mode.SRC_IN);
            mIsTapped = true;
        } else if ((event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) && mIsTapped){
            clearColorFilter();
            mIsTapped = false;
        }
        // The event always reaches the superclass whether or not the tint changed, so click and
        // pressed-state handling stay as ImageButton defines them.
        return super.onTouchEvent(event);
    }
}
