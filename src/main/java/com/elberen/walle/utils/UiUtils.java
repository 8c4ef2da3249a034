/*
 * Small view helpers for margins, letter spacing, number capping and ready-made animations, plus
 * three stateful helpers: a view group hidden and later restored, cached trash-can animations, and
 * a screen-space drop zone for drag hit tests. GroupedViewChanges restores earlier states only
 * after setGone, and DropZone reads its view's position and size once, when constructed.
 */
package com.elberen.walle.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ScaleXSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

import com.elberen.walle.R;

import java.util.Arrays;

public class UiUtils {
    private final static String TAG = UiUtils.class.getSimpleName();

    /**
     * Acts only on views whose layout params carry margins; other views are left unchanged, and
     * requestLayout applies the new values.
     */
    public static void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Inserts a no-break space after each character but the last, scaled horizontally by (kerning
     * + 1) / 10, so kerning 0 gives a tenth-width gap and kerning 9 a full one. Working from the
     * end keeps earlier indices valid: "abc" gains a gap after b, then after a. A
     * SpannableStringBuilder argument is edited in place; null returns null, and text under two
     * characters gets no gaps.
     */
    public static Spannable applyKerning(CharSequence src, float kerning) {
        if (src == null) {
            return null;
        }
        final int srcLength = src.length();
        if (srcLength < 2) return src instanceof Spannable ? (Spannable) src : new SpannableString(
                src);

        final SpannableStringBuilder builder =
                src instanceof SpannableStringBuilder ? (SpannableStringBuilder) src :
                        new SpannableStringBuilder(src);
        int pos = srcLength - 1;
        while (pos >= 1) {
            builder.insert(pos, "\u00A0");
            builder.setSpan(new ScaleXSpan((kerning + 1) / 10), pos, pos + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pos -= 1;

        }
        return builder;
    }

    /**
     * (150, 99) gives "99+", while 99 stays "99" because only values strictly above max are
     * replaced.
     */
    public static String trimNumber(long number, long max) {
        String trimmedNumber = String.valueOf(number);
        if (number > max) {
            trimmedNumber = String.valueOf(max) + "+";
        }
        return trimmedNumber;
    }

    /**
     * Marquee scrolling text trick which is not supported on many views.
     */
    public static Animation scrollingText(View twv, float blockerViewWidth) {
        // The context must be an Activity, since the screen width comes from its window manager.
        Context context = twv.getContext();
        twv.measure(0, 0); // must call measure!
        float textViewWidth = twv.getMeasuredWidth(); // get width
        Point size = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(size);

        // Overflow past the visible area: text 900 px wide on a 1080 px screen with a 300 px
        // blocker leaves 780 px, so the text moves 120 px left. Text that fits gives 0, and the
        // animation shows no movement.
        float scrollLeftBy = textViewWidth - (size.x - blockerViewWidth);
        if (scrollLeftBy < 0) {
            scrollLeftBy = 0;
        } else {
            scrollLeftBy = -scrollLeftBy;
        }
        Animation scrollingAnimation = new TranslateAnimation(0f, scrollLeftBy, 0f, 0f);
        scrollingAnimation.setDuration(3000); // set speed and duration as your wish
        // Each 3-second pass jumps back to the start and repeats until cancelled.
        scrollingAnimation.setRepeatMode(Animation.RESTART);
        scrollingAnimation.setRepeatCount(Animation.INFINITE);

        return scrollingAnimation;
    }

    /**
     * Fill-after holds the end alpha once the animation finishes, and the accelerating
     * interpolator starts slow and ends fastest.
     */
    public static Animation fadeAnimation(int duration, float from, float to) {
        Animation fadeAnimation = new AlphaAnimation(from, to);
        fadeAnimation.setInterpolator(new AccelerateInterpolator());
        fadeAnimation.setDuration(duration);
        fadeAnimation.setFillAfter(true);
        return fadeAnimation;
    }

    /**
     * Used to change the visibility state of multiple views at once. Also remembers the starting state and
     * can return the visibility to the previous state when needed.
     */
    public static class GroupedViewChanges {
        private final View[] mViews;
        /**
         * Visibility recorded for the view at the same index; it starts as VISIBLE for all, so
         * setVisible before any setGone shows every non-null view.
         */
        private final int[] mPreviousVisibility;

        private GroupedViewChanges(View... views) {
            super();
            mViews = views;
            mPreviousVisibility = new int[views.length];
            for (int i = 0; i < mPreviousVisibility.length; i++) {
                mPreviousVisibility[i] = View.VISIBLE;
            }
        }

        public static GroupedViewChanges newInstance(View... views) {
            return new GroupedViewChanges(views);
        }

        /**
         * Sets the view visible again if they were only changed by calling setGone.
         */
        public void setVisible() {
            changeAll(View.VISIBLE);
        }

        /**
         * State must be saved before hiding, or every saved entry would read GONE and setVisible
         * would restore nothing.
         */
        public void setGone() {
            //TODO: never call setGone multiple times before setVisible or only the result from the last time will save
            saveState();
            changeAll(View.GONE);
        }

        private void saveState() {
            if (mViews.length > 0) {
                for (int i = 0; i < mViews.length; i++) {
                    View v = mViews[i];
                    if (v != null) {
                        mPreviousVisibility[i] = v.getVisibility();
                    }
                }
            }
        }

        /**
         * Only views recorded as VISIBLE are touched, so a view already INVISIBLE or GONE when
         * setGone ran keeps that state through setVisible. Null entries are skipped.
         */
        private void changeAll(int visibility) {
            if (mViews.length > 0) {
                for (int i = 0; i < mViews.length; i++) {
                    View v = mViews[i];
                    if (v != null && mPreviousVisibility[i] == View.VISIBLE) {
                        v.setVisibility(visibility);
                    }
                }
            }
        }

        /**
         * Views are raised in array order, so among views sharing a parent the last one ends up on
         * top.
         */
        public void bringToFront() {
            if (mViews.length > 0) {
                for (View v : mViews) {
                    if (v != null) {
                        v.bringToFront();
                    }
                }
            }
        }
    }

    /**
     * Utility class to create trash can animations
     */
    public static class TrashCanAnimations {
        private OvershootInterpolator mOvershootInterpolator;
        /**
         * Loaded once and reused, so every returned set holds the same wiggle Animation instance
         * alongside a freshly loaded scale animation.
         */
        private Animation wiggleRotateAnimation;

        public AnimationSet getScaleWiggleAnimation(Context context, boolean expanding) {
            if (wiggleRotateAnimation == null) {
                wiggleRotateAnimation = AnimationUtils.loadAnimation(context,
                        R.anim.wiggle_rotate_animation);
            }
            int resourceId = expanding ? R.anim.scale_up_size : R.anim.scale_down_size;
            Animation sizeAnimation = AnimationUtils.loadAnimation(context, resourceId);
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(wiggleRotateAnimation);
            animationSet.addAnimation(sizeAnimation);
            if (mOvershootInterpolator == null) {
                mOvershootInterpolator = new OvershootInterpolator();
            }
            animationSet.setInterpolator(mOvershootInterpolator);
            animationSet.setFillAfter(true);
            return animationSet;
        }

    }

    /**
     * Used to determine if a dragged view is over the provided drop area.
     */
    public static final class DropZone {
        private int[] mTopLeft = new int[2];
        private int mWidth;
        private int mHeight;
        private int mBufferZone = 0;

        public DropZone(View view) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            view.getLocationOnScreen(mTopLeft);

            // These are the laid-out size, so a view not yet laid out gives 0, and its zone
            // matches no point unless a buffer is added.
            mWidth = view.getWidth();
            mHeight = view.getHeight();
        }

        /**
         * The getters clamp negative values to 0, so a view partly off the left or top of the
         * screen yields a zone starting at that edge.
         */
        public int getLeft() {
            return mTopLeft[0] >= 0 ? mTopLeft[0] : 0;
        }

        public int getTop() {
            return mTopLeft[1] < 0 ? 0 : mTopLeft[1];
        }

        public int getWidth() {
            return mWidth < 0 ? 0 : mWidth;
        }

        public int getHeight() {
            return mHeight < 0 ? 0 : mHeight;
        }

        /**
         * Add a buffer zone of a certain size. Think of all sides of the drop zone being expanded to accommodate
         * for some extra space.
         */
        public void addBuffer(int bufferSize) {
            // Expands from the current values, so repeated calls keep growing the zone while
            // mBufferZone keeps only the last size. Left 10, top 50, 100 by 80 with buffer 20
            // gives left 0 (clamped from -10), top 30, 140 by 120, right edge 140.
            Log.v(TAG, "pre buffer values: " + toString());

            mBufferZone = bufferSize;
            mTopLeft[0] -= bufferSize;
            if (mTopLeft[0] < 0) {
                mTopLeft[0] = 0;
            }

            mTopLeft[1] -= bufferSize;
            if (mTopLeft[1] < 0) {
                mTopLeft[1] = 0;
            }

            mWidth += (bufferSize * 2);
            mHeight += (bufferSize * 2);
            Log.v(TAG, "post buffer values: " + toString());

        }

        @Override
        public String toString() {
            return "DropZone{" +
                    "mTopLeft=" + Arrays.toString(mTopLeft) +
                    ", mWidth=" + mWidth +
                    ", mHeight=" + mHeight +
                    ", mBufferZone=" + mBufferZone +
                    '}';
        }

        /**
         * Determine if a set of (x, y) values are inside of the drop zone.
         */
        public static boolean isOverDropZone(DropZone dropZone, int x, int y) {
            boolean overDropZone;
            if (dropZone == null) {
                overDropZone = false;
            } else {
                // Rect.contains counts the left and top edges but not the right and bottom, and an
                // empty rectangle contains nothing; a null zone gives false.
                Rect dangerArea = new Rect(dropZone.getLeft(), dropZone.getTop(),
                        dropZone.getLeft() + dropZone.getWidth(),
                        dropZone.getTop() + dropZone.getHeight());
                overDropZone = dangerArea.contains(x, y);
            }
            return overDropZone;
        }

        public static boolean isOverDropZone(Rect dropZone, int x, int y) {
            return dropZone != null && dropZone.contains(x, y);
        }
    }

    public static String getEmijoFromUnicode(int unicode) {
        // Code points above 0xFFFF become a two-char surrogate pair; an invalid code point makes
        // Character.toChars throw IllegalArgumentException.
        return new String(Character.toChars(unicode));
    }
}
