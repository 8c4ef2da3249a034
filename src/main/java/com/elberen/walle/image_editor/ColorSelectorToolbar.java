/*
 * A horizontal row of seven colour buttons that reports a slightly translucent version of the
 * tapped colour through OnColorSelectedCallback. Each constructor inflates the layout, binds the
 * buttons and pairs button i with entry i of the drawing_colors resource array, both tinting the
 * button and fixing the colour its click reports. show() and hide() change each button's
 * visibility one after another through a shared Handler, so that one button appears or disappears
 * every 35 ms. show() cancels everything the Handler still has pending, which is how it overrides
 * a hide in progress.
 */
package com.elberen.walle.image_editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.BindViews;
import butterknife.ButterKnife;

import com.elberen.walle.R;

import java.util.List;

public class ColorSelectorToolbar extends LinearLayout {

    private static final String TAG = ColorSelectorToolbar.class.getSimpleName();
    private static final String[] COLORS = {
            "#FFFFFF", "#42A5F5", "#FFFF00", "#00E676", "#871212", "#8033CC", "#000000",

    };
    /**
     * Alpha passed to Color.argb for every reported colour, out of 255.
     */
    private static final int ALPHA_VALUE = 235;
    /**
     * Milliseconds between one button's visibility change and the next.
     */
    private static final int DELAY_INCREMENT = 35;

    public OnColorSelectedCallback callback;
    private TypedArray mColors;
    /**
     * Shared by every delayed visibility change, so one removeCallbacksAndMessages(null) cancels
     * all of them.
     */
    private Handler mHandler = new Handler();

    @BindViews({
            R.id.color_btn_t,
            R.id.color_btn_w,
            R.id.color_btn_g,
            R.id.color_btn_c,
            R.id.color_btn_y,
            R.id.color_btn_m,
            R.id.color_btn_b})
    protected List<Button> colorButtons;

    public ColorSelectorToolbar(Context context) {
        super(context);
        init();
    }

    public ColorSelectorToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorSelectorToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setOnColorSelectedCallback(OnColorSelectedCallback callback) {
        this.callback = callback;
    }

    public void show() {
        // Drops pending button changes and the delayed toolbar GONE from an earlier hide(), so
        // that nothing hides the row after it has been shown.
        mHandler.removeCallbacksAndMessages(null);
        setVisibility(View.VISIBLE);
        loopVis(View.VISIBLE);
    }

    /**
     * Button k gets delay k * 35 ms: 0, 35, …, 210 ms for the seven buttons.
     */
    private void loopVis(int vis) {
        int delay = 0;
        for (Button b : colorButtons) {
            changeVisWithDelay(b, vis, delay);
            delay += DELAY_INCREMENT;
        }
    }

    /**
     * The toolbar goes GONE only after every button has: 7 * 35 + 35 = 280 ms, which is later than
     * the last button's 210 ms. A show() inside that window cancels the pending
     * setVisibility(GONE).
     */
    public void hide() {
        loopVis(View.GONE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        }, colorButtons.size() * DELAY_INCREMENT + 35);
    }

    /**
     * The button and visibility are captured in the Runnable, so each post applies its own value
     * even when loopVis posts many at once.
     */
    private void changeVisWithDelay(final Button b, final int vis, int delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                b.setVisibility(vis);
            }
        }, delay);
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.editor_color_toolbar, this);
        // Runs after inflation, since binding looks up the children that inflate just added.
        ButterKnife.bind(this);

        if(mColors==null) {
            mColors = getContext().getResources().obtainTypedArray(R.array.drawing_colors);
        }

        addColor();
        // Safe to release here because each colour has already been copied into a final int held
        // by its click listener.
        mColors.recycle();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addColor() {
        // Pairs buttons and array entries by index, so drawing_colors needs at least as many
        // entries as there are buttons.
        for(int i=0;i<colorButtons.size();i++) {
            // An entry that cannot be read as a colour falls back to opaque black.
            final int color = mColors.getColor(i,0xFF000000);
            Button button = colorButtons.get(i);

            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int red = Color.red(color);
                    int green = Color.green(color);
                    int blue = Color.blue(color);
                    // Keeps the red, green and blue parts and replaces the alpha: a resource
                    // colour of opaque red (255, 0, 0) is reported as argb(235, 255, 0, 0). The
                    // callback is called without a null check, so it must be set before any button
                    // is tapped.
                    callback.onColorSelected(Color.argb(ALPHA_VALUE, red, green, blue));
                }
            });

            // The cast requires each button background to be a GradientDrawable; the ADD filter
            // adds the colour on top of that background.
            GradientDrawable background = (GradientDrawable)button.getBackground();
            background.setColorFilter(color, PorterDuff.Mode.ADD);
        };
    }

    public interface OnColorSelectedCallback {
        void onColorSelected(int color);
    }

}
