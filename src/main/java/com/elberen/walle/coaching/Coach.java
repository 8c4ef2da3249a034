/*
 * Maps each coaching story to the content it shows and hands that content to CoachmarkGenerator,
 * which adds an overlay fragment beside the host's view. getContent builds a CoachContentModel
 * from string and drawable resources plus a preference key. isRead and getKey go through the same
 * method, so the key picked per case is what ties a shown mark to its stored read flag. show
 * chooses the Bitmap or the resource-id overload of add by whether the model carries a bitmap, and
 * returns whether a fragment was actually added; the TEST case draws its image at run time through
 * CustomCoaching.
 */
package com.elberen.walle.coaching;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ViewGroup;

import com.elberen.walle.R;

/**
 * Use this class to generate a coaching tool mark. It is a great way to teach users actions that
 * they can take or give them hints at UI details.
 */
public enum Coach {
    SWIPE_DOWN_FOR_OLDER_PICS,
    SWIPE_LEFT_FOR_CONTACTS,
    KEY_SMART_STICKERS,
    TEST;

    private static final String TAG = Coach.class.getSimpleName();

    /**
     * Builds the whole content only to read its key, so this loads strings and, for TEST, decodes
     * and draws bitmaps; the result is the stored flag under that key, false when it was never
     * written.
     */
    public static boolean isRead(Context context, Coach coachStory) {
        CoachContentModel cm = getContent(context, coachStory);
        return CoachmarkGenerator.isRead(context, cm.key);
    }

    /**
     * Returns a fresh model on every call, so callers share no state. Fields a case leaves unset
     * keep the model defaults: imageResId -1, layoutRes the template layout, and null strings.
     */
    private static CoachContentModel getContent(Context context, Coach coachStory) {
        Resources res = context.getResources();
        CoachContentModel content = new CoachContentModel();
        switch (coachStory) {
            case TEST:
                // Only TEST sets a bitmap, which makes show take the Bitmap overload of add for
                // it.
                content.bitmap = CustomCoaching.getCustomLayout(context);
                content.title = "THIS IS A TEST LAYOUT";
                content.subtitle = res.getString(R.string.coachmark_press_to_dismiss);
                content.key = "testCoachPrefKey";
                break;
            case SWIPE_LEFT_FOR_CONTACTS:
                // -1 means no drawable: the fragment loads a drawable only when the id is above
                // -1, and with no bitmap either it hides the image view.
                content.imageResId = -1;
                content.title = res.getString(R.string.coachmark_swipe_left_for_contacts);
                content.subtitle = "";
                content.key = "swipeLeftForContacts";
                break;
            case KEY_SMART_STICKERS:
                // The only case that swaps in another layout and fills extra1, which the fragment
                // writes only if that layout has the optional extra1 view.
                content.layoutRes = R.layout.fragment_coachmark_camera;
                content.imageResId = R.drawable.swipe_down_arrow;
                content.title = context.getString(R.string.coachmark_camera_title);
                content.subtitle = context.getString(R.string.coachmark_camera_subtitle);
                content.extra1 = context.getString(R.string.coachmark_camera_extra1);
                content.key = "keySmartStickers";
                break;
            // Grouped with default so any constant without a case of its own gets this content.
            case SWIPE_DOWN_FOR_OLDER_PICS:
            default:
                content.imageResId = R.drawable.ic_down_swipe;
                content.title = res.getString(R.string.coachmark_swipe_down_for_older_pics);
                content.subtitle = res.getString(R.string.coachmark_press_to_dismiss);
                content.key = "scrollUpForPreviousImage";
                break;
        }
        return content;
    }

    /**
     * Lets callers query or reset the read flag without showing anything; going through getContent
     * keeps the key identical to the one show stores.
     */
    public static String getKey(Context c, Coach coachStory) {
        return getContent(c, coachStory).key;
    }

    /**
     * Returns false when host is null, when the host has no view yet, or when the generator
     * declines because the mark is read, a mark is already showing, or the activity is gone or
     * finishing.
     */
    public static boolean show(Fragment host, Coach coachStory) {
        boolean shown = false;
        if (host == null) {
            Log.e(TAG, "host fragment is null");
            return shown;
        }

        if (host.getView() != null) {
            // The overlay goes into the container that holds the host's view, so it stacks over
            // the host there; this relies on the parent being a ViewGroup with an id.
            int containerId = ((ViewGroup)host.getView().getParent()).getId();
            CoachmarkGenerator generator = new CoachmarkGenerator(host, containerId);
            CoachContentModel m = getContent(host.getActivity(), coachStory);
            // A non-null bitmap takes precedence over imageResId; layoutRes and the extras pass
            // through unchanged either way.
            if (m.bitmap != null) {
                shown = generator.add(m.layoutRes, m.bitmap, m.title, m.subtitle, m.extra1, m.extra2, m.extra3,
                        m.key);
            } else {
                shown = generator.add(m.layoutRes, m.imageResId, m.title, m.subtitle, m.extra1, m.extra2, m.extra3,
                        m.key);
            }

            // Logged whether or not the mark was added.
            Log.v(TAG, "show --> " + m.toString());

        } else {
            Log.e(TAG, "show getView == null");
        }
        return shown;
    }

    /**
     * This is a model for content for the screen.
     */
    public static class CoachContentModel {
        /**
         * Package-private fields written directly by getContent and read by show; each default is
         * what a case gets when it leaves that field alone.
         */
        Bitmap bitmap = null;
        @DrawableRes
        int imageResId = -1;
        @LayoutRes
        int layoutRes = R.layout.fragment_coachmark_template;
        String title = null;
        String subtitle = null;
        String key = null;
        String extra1 = null;
        String extra2 = null;
        String extra3 = null;

        @Override
        public String toString() {
            // Leaves out layoutRes and the extras, so log lines show only image, title, subtitle
            // and key.
            return "CoachContentModel{" +
                    "imageResId=" + imageResId +
                    ", bitmap=" + bitmap +
                    ", title='" + title + '\'' +
                    ", subtitle='" + subtitle + '\'' +
                    ", key='" + key + '\'' +
                    '}';
        }
    }

    public class CoachImage {

    }

    /**
     * Demo a custom coaching overlay.
     */
    static class CustomCoaching {
        /**
         * Angles in degrees for Canvas.rotate, where a positive value turns clockwise.
         */
        private static final int LEFT = 0;
        private static final int UP = 90;
        private static final int RIGHT = 180;
        private static final int DOWN = 270;
        /**
         * Draws the arrow overlay turned by UP and places the pointer image to its right in one
         * bitmap.
         */
        private static Bitmap getCustomLayout(Context context) {

            Bitmap arrow = rotateDrawable(context, R.drawable.ic_swipe_arrow_overlay, UP);
            Bitmap finger = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_pointer_overlay);

            return combineSideBySide(arrow, finger);

        }

        /**
         * The output keeps the source's width and height and turns about its center, so for a
         * non-square source the parts that fall outside are cut off and the uncovered area stays
         * transparent.
         */
        private static Bitmap rotateDrawable(final Context context, final int resId, final int
                rotation) {
            //Load the bitmap image
            Bitmap bmpOriginal = BitmapFactory.decodeResource(context.getResources(), resId);

            //Create a new image bitmap and attach a brand new canvas to it
            Bitmap tempBitmap = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(tempBitmap);

            //Rotate the canvas around the center of the image
            tempCanvas.rotate(rotation, bmpOriginal.getWidth() / 2, bmpOriginal.getHeight() / 2);

            //Draw the bitmap
            tempCanvas.drawBitmap(bmpOriginal, 0, 0, null);
            return tempBitmap;
        }

        /**
         * Result width is the sum of both widths, height is c's height, and s starts at x = c's
         * width; for example, c 48x48 and s 32x48 give an 80x48 bitmap with s at x = 48.
         */
        public static Bitmap combineSideBySide(Bitmap c, Bitmap s) {
            int width = 0, height = 0;

            if (c.getWidth() > s.getWidth()) {
                width = c.getWidth() + s.getWidth();
                height = c.getHeight();
            } else {
                width = c.getWidth() + s.getWidth();
                height = c.getHeight();
            }

            // ARGB_8888 keeps an alpha channel, so pixels neither image covers stay transparent.
            Bitmap cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas comboImage = new Canvas(cs);

            comboImage.drawBitmap(c, 0f, 0f, null);
            comboImage.drawBitmap(s, c.getWidth(), 0f, null);

            return cs;
        }

    }

}
