/*
 * Scales and crops bitmaps, measures their memory use, and finds a dominant color along with its
 * complement. Most resizing goes through scaleCenterCrop, which fills a new bitmap of the target
 * size and crops the overflow evenly; callers pick the orientation with isLandscape and pass
 * height before width. The Rx method defers that crop until subscription, and
 * DownsizeImageAsyncTask runs it in the background. ColorOppositeAsyncTask builds a
 * BitmapColorAnalysis in the background and passes its complementary hex string to a callback on
 * the main thread.
 */
package com.elberen.walle.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;

public class ImageUtils {

    public static final int KILOBYTE_LIMIT = 3500;

    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * Nothing runs until subscription; the crop then runs on the subscribing thread and emits one
     * bitmap before completing. Because scaleCenterCrop takes height first, a request of width
     * 1080 and height 1920 gives a 1920-wide, 1080-tall bitmap for a landscape source and 1080 by
     * 1920 for any other source.
     */
    public static Observable<Bitmap> downsizeImage(final Bitmap bitmap, final int width, final int height) {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                final Bitmap scaledBitmap;
                if (isLandscape(bitmap)) {
                    scaledBitmap = scaleCenterCrop(bitmap, width, height);
                } else {
                    scaledBitmap = scaleCenterCrop(bitmap, height, width);
                }
                subscriber.onNext(scaledBitmap);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Swaps the requested sides for a landscape source, then center-crops: a request of 1080 by
     * 1920 gives 1080 wide and 1920 tall for a portrait or square source, and 1920 wide and 1080
     * tall for a landscape one.
     */
    public static Bitmap getResizedBitmapUsingCenterCrop(Bitmap bm, int newWidth, int newHeight) {
        Log.v(TAG, "getResizedBitmapUsingCenterCrop --> before processing: " + getKBytes(bm));
        final int width = bm.getWidth();
        final int height = bm.getHeight();
        final float scaleWidth = ((float) newWidth) / width;
        final float scaleHeight = ((float) newHeight) / height;

        if (isLandscape(bm)) {
            final int temp = newWidth;
            newWidth = newHeight;
            newHeight = temp;
        }
        final Bitmap cropped = scaleCenterCrop(bm, newHeight, newWidth);
        return cropped;
    }

    /**
     * Checks whether the bitmap fits into an eighth of the maximum heap size.
     */
    public static boolean isWithinMemoryBudget(final Bitmap source) {

        // maxMemory is the heap ceiling the runtime allows, not the memory currently free; with a
        // 256 MB ceiling the budget is 262144 / 8 = 32768 KB.
        long freeBytes = Runtime.getRuntime().maxMemory();
        int kilobytes = (int) (freeBytes / 1024);

        final int duplicationSpace = (int) (kilobytes / 8);

        Log.v(TAG, "isWithinMemoryBudget duplicationSpace: " + duplicationSpace);

        int bitmapSpace;
        // getAllocationByteCount exists only from KitKat and counts the whole backing allocation,
        // which can exceed getByteCount for a reused bitmap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            bitmapSpace = source.getByteCount() / 1024;
        } else {
            bitmapSpace = source.getAllocationByteCount() / 1024;
        }
        // A 1920 by 1080 ARGB_8888 bitmap takes 8294400 bytes, which is 8100 KB, so it passes that
        // budget; the comparison is strict, so a bitmap exactly at the budget fails.
        return bitmapSpace < duplicationSpace;
    }

    /**
     * Parameters come height first, then width; the output has exactly those dimensions and the
     * source's config.
     */
    public static Bitmap scaleCenterCrop(final Bitmap source, final int newHeight, final int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        final float xScale = (float) newWidth / sourceWidth;
        final float yScale = (float) newHeight / sourceHeight;
        // Example: for a 400 by 200 source into 100 by 100, xScale is 0.25 and yScale is 0.5, so
        // scale is 0.5.
        final float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        final float scaledWidth = scale * sourceWidth;
        final float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        final float left = (newWidth - scaledWidth) / 2;
        // Continuing the example, the scaled size is 200 by 100, so left is -50 and top is 0; the
        // 50-pixel overhang on each side falls outside the canvas and is clipped.
        final float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the scaled version of the source bitmap
        final RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        final Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        final Canvas canvas = new Canvas(dest);
        // A null source rectangle draws the whole bitmap into targetRect, and a null Paint draws
        // without bitmap filtering.
        canvas.drawBitmap(source, null, targetRect, null);
        Log.v(TAG, "scaleCenterCrop: " + getKBytes(dest));
        return dest;
    }

    /**
     * Integer division truncates, so 2047 bytes report as 1 KB; the version split matches
     * isWithinMemoryBudget.
     */
    public static int getKBytes(final Bitmap dest) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return dest.getByteCount() / 1024;
        } else {
            return dest.getAllocationByteCount() / 1024;
        }
    }

    /**
     * Stretches each axis on its own, so the aspect ratio is not kept: 200 by 100 into 100 by 100
     * scales x by 0.5 and y by 1.0. Filtering is off, so pixels are sampled without smoothing.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        final int width = bm.getWidth();
        final int height = bm.getHeight();
        final float scaleWidth = ((float) newWidth) / width;
        final float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        final Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        final Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    /**
     * A null bitmap counts as 0 by 0, and a square one has equal sides, so both give false.
     */
    public static boolean isLandscape(Bitmap source) {
        int width = 0;
        int height = 0;

        if (null != source) {
            width = source.getWidth();
            height = source.getHeight();
        }
        return width > height;
    }

    /**
     * Returns the input unchanged when it is null, recycled or already mutable. Otherwise it parks
     * the pixels in a memory-mapped temp file on external storage, recycles the original, and
     * reloads them into a new mutable bitmap of the same size and config, so callers must stop
     * using the old bitmap. IO errors are logged, and whichever bitmap is held at that point is
     * returned.
     */
    public Bitmap convertToMutable(Bitmap imgIn) {
        if (imgIn == null || imgIn.isRecycled() || imgIn.isMutable()) {
            return imgIn;
        }
        try {
            //this is the file going to use temporally to save the bytes.
            // This file will not be a image, it will store the raw image data.
            final File file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");

            //Open an RandomAccessFile
            //Make sure you have added uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"
            //into AndroidManifest.xml file
            final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

            // get the width and height of the source bitmap.
            final int width = imgIn.getWidth();
            final int height = imgIn.getHeight();
            final Bitmap.Config type = imgIn.getConfig();

            //Copy the byte to the file
            final FileChannel channel = randomAccessFile.getChannel();
            // The mapping is rowBytes times height, the byte count copyPixelsToBuffer writes; for
            // example, 400-byte rows times 50 rows gives 20000 bytes.
            final MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes() * height);
            imgIn.copyPixelsToBuffer(map);
            //recycle the source bitmap, this will be no longer used.
            imgIn.recycle();
            System.gc();// try to force the bytes from the imgIn to be released

            //Create a new bitmap to load the bitmap again. Probably the memory will be available.
            imgIn = Bitmap.createBitmap(width, height, type);
            // copyPixelsToBuffer left the position at the end of the pixel data; without
            // rewinding, copyPixelsFromBuffer would find no bytes to read.
            map.position(0);
            //load it back from temporary
            imgIn.copyPixelsFromBuffer(map);
            //close the temporary file and channel , then delete that also
            channel.close();
            randomAccessFile.close();

            // delete the temp file
            final boolean success = file.delete();
            if (!success) {
                Log.e(TAG, "temp file was not deleted");
            }

        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException");
        } catch (IOException e) {
            Log.e(TAG, "IOException");
        }
        return imgIn;
    }

    /**
     * Resizes one bitmap in the background and hands the result to a callback on the main thread;
     * the constructor takes height before width.
     */
    public static class DownsizeImageAsyncTask extends AsyncTask<Bitmap, Void, Bitmap> {

        public interface OnDownsizeCallback {
            void onDownsizeComplete(Bitmap bitmap);
        }

        int mHeight;
        int mWidth;
        private OnDownsizeCallback mCallbacks;

        public DownsizeImageAsyncTask(final int height, final int width, final OnDownsizeCallback callback) {
            mHeight = height;
            mWidth = width;
            mCallbacks = callback;
        }

        @Override
        protected Bitmap doInBackground(Bitmap... bitmaps) {
            // Only the first bitmap is used, and an empty argument list throws. This call resolves
            // to the nested private getResizedBitmap, not the outer stretching one, because the
            // inner method hides it.
            return getResizedBitmap(bitmaps[0], mWidth, mHeight);
        }

        @Override
        protected void onPostExecute(final Bitmap result) {
            // Runs on the main thread after doInBackground returns.
            mCallbacks.onDownsizeComplete(result);
        }

        /**
         * Mirrors downsizeImage: with width 1080 and height 1920, a landscape source comes out
         * 1920 wide and 1080 tall, and any other source 1080 by 1920.
         */
        private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
            Bitmap resizedBitmap;
            if (isLandscape(bm)) {
                resizedBitmap = scaleCenterCrop(bm, newWidth, newHeight);
            } else {
                resizedBitmap = scaleCenterCrop(bm, newHeight, newWidth);
            }
            return resizedBitmap;
        }
    }

    /**
     * Finds a bitmap's most common non-gray color in the background and reports its complement to
     * the callback on the main thread; nothing is reported when the analysis fails.
     */
    public static class ColorOppositeAsyncTask extends AsyncTask<Void, Void, BitmapColorAnalysis> {

        public interface ColorCallback {
            public void setOppositeColor(@NonNull final String color);
        }

        private static final String TAG = ColorOppositeAsyncTask.class.getSimpleName();
        private Bitmap mBitmap;
        private ColorCallback mColorCallback;
        private long mStartTime;

        public ColorOppositeAsyncTask(final Bitmap bitmap, final ColorCallback callback) {
            mBitmap = bitmap;
            mColorCallback = callback;
        }

        @Override
        protected BitmapColorAnalysis doInBackground(Void... params) {
            mStartTime = System.currentTimeMillis();
            Log.v(TAG, "ColorOppositeAsyncTask --> doInBackground");
            BitmapColorAnalysis colorAnalysis = null;
            try {
                // Any exception, including the one thrown when every pixel counts as gray, leaves
                // colorAnalysis null, so onPostExecute skips the callback.
                colorAnalysis = new BitmapColorAnalysis(mBitmap);
            } catch (Exception e) {
                Log.e(TAG, "BitmapColorAnalysis Exception");
            }
            return colorAnalysis;
        }

        @Override
        protected void onPostExecute(final BitmapColorAnalysis colorAnalysis) {
            if (null != colorAnalysis) {
                final String color = colorAnalysis.getComplementaryColor();
                // Elapsed time is logged in whole seconds, truncated, so 1999 ms logs as 1.
                final long endTime = (System.currentTimeMillis() - mStartTime) / 1000;
                Log.v(TAG, "onPostExecute --> duration: " + endTime);
                // The complement is null only when the analysis was given a null or recycled
                // bitmap.
                if (null != color) {
                    mColorCallback.setOppositeColor(color);
                }
            }
        }
    }

    /**
     * Counts how often each non-gray pixel value occurs and keeps the red, green and blue of the
     * most frequent one in rgb, offered as text or as its complement. All the work happens in the
     * constructor; the getters only read its result.
     */
    public static final class BitmapColorAnalysis {

        private static final int TOLERANCE = 50; // maximum channel difference, on a 0-255 scale, still treated as gray
        private static final int HEX_LENGTH = 6;
        private static final String WHITE = "ffffff";
        /**
         * Stays null when the constructor gets a null or recycled bitmap.
         */
        int[] rgb;
        private String mColor;

        public BitmapColorAnalysis(Bitmap bitmap) throws Exception {

            if (null == bitmap || bitmap.isRecycled()) {
                Log.e(TAG, "BitmapColorAnalysis --> bitmap is null or recycled");
            } else {
                final int height = bitmap.getHeight();
                final int width = bitmap.getWidth();
                // Keys are the full packed pixel ints, alpha included, so two pixels with the same
                // RGB but different alpha are counted apart.
                final Map hashMap = new HashMap();

                for (int x = 0; x < width; x++) {
                    // Reads every pixel through getPixel, width times height calls in total.
                    for (int y = 0; y < height; y++) {
                        final int rgb = bitmap.getPixel(x, y);
                        final int[] rgbArray = getRGBArray(rgb);
                        if (isGray(rgbArray)) {
                            continue;
                        }
                        Integer counter = (Integer) hashMap.get(rgb);
                        if (null == counter) {
                            counter = 0;
                        }
                        counter++;
                        hashMap.put(rgb, counter);
                    }
                }

                // When every pixel is skipped as gray the map is empty, and getMostCommonColor
                // throws, which leaves the constructor through its throws clause.
                final String commonColor = getMostCommonColor(hashMap);
                Log.v(TAG, "commonColor: " + commonColor);
                mColor = commonColor;
            }
        }

        private String getMostCommonColor(Map map) {

            final Set entrySet = map.entrySet();
            List list = new LinkedList(entrySet);
            Collections.sort(list, new Comparator() {

                public int compare(Object o1, Object o2) {
                    return ((Comparable) ((Map.Entry) (o1)).getValue())
                            .compareTo(((Map.Entry) (o2)).getValue());
                }
            });

            // Sorting is ascending by count, so the last entry is the most frequent. The sort is
            // stable, so among tied counts the entry that came last in the HashMap's iteration
            // wins. An empty list makes get(-1) throw IndexOutOfBoundsException.
            final Map.Entry me = (Map.Entry) list.get(list.size() - 1);
            rgb = getRGBArray((Integer) me.getKey());

            // Channels are joined by spaces with no zero padding: red 255, green 8, blue 16 gives
            // "ff 8 10", so lengths range from 5 to 8 characters.
            return Integer.toHexString(rgb[0]) + " " + Integer.toHexString(rgb[1]) + " " + Integer.toHexString(rgb[2]);
        }

        /**
         * Shifting and masking drops the alpha in the top byte.
         */
        private static int[] getRGBArray(int pixel) {
            int red = (pixel >> 16) & 0xFF;
            int green = (pixel >> 8) & 0xFF;
            int blue = (pixel) & 0xFF;
            return new int[]{red, green, blue};
        }

        /**
         * A pixel counts as gray when red is within 50 of green or within 50 of blue; green is not
         * compared with blue. So (200, 190, 0) is skipped, while (200, 100, 0), with differences
         * 100 and 200, is counted.
         */
        private static boolean isGray(final int rgbArr[]) {
            final int rgDiff = rgbArr[0] - rgbArr[1];
            final int rbDiff = rgbArr[0] - rgbArr[2];
            return ((rgDiff <= TOLERANCE && rgDiff >= -TOLERANCE) || (rbDiff <= TOLERANCE && rbDiff >= -TOLERANCE));
        }

        /**
         * The result depends on the length of the spaced text. Length 6 has its spaces removed, so
         * "ff 8 1" becomes "ff81". Length 8, such as "ff ff ff", becomes the decimal of Color.rgb,
         * here "-1". Any other length gives "ffffff".
         */
        public String getColor() {
            // Returned when the constructor had no usable bitmap.
            String c = "No color here!";
            if (null == mColor) {
                Log.e(TAG, "getColor mColor is null");

            } else {
                if (mColor.length() == HEX_LENGTH) {
                    c = mColor.replaceAll("\\s", "");
                } else if (mColor.length() == (HEX_LENGTH + 2) && null != rgb && rgb.length == 3) {
                    c = String.valueOf(Color.rgb(rgb[0], rgb[1], rgb[2]));
                } else {
                    c = WHITE;
                }
                Log.v(TAG, "getColor: " + c);
            }

            return c;
        }

        /**
         * Six-character results get a 0x prefix before Integer.decode, so "ffffff" becomes
         * 16777215; "-1" decodes as -1, and text that cannot be decoded yields 0.
         */
        private int getColorHex() {
            String color = getColor();
            if (color.length() == HEX_LENGTH) {
                color = "0x" + color;
            }
            int hex = 0;
            try {
                hex = Integer.decode(color);
            } catch (NumberFormatException e) {
                Log.e(TAG, " Invalid int: " + color);
            }
            Log.v(TAG, "getColorHex: " + hex);
            return hex;
        }

        public String getComplementaryColor() {
            if (null == rgb) {
                return null;
            }
            // Color.rgb sets alpha to 0xFF, so color is negative for every input; red, for
            // example, gives 0xFFFF0000, which is -65536.
            final int color = Color.rgb(rgb[0], rgb[1], rgb[2]);
            String hex = "No complementary color here!";

            // Subtracting from 0xFFFFFF and keeping 24 bits leaves 255 minus each channel: for
            // red, 16777215 + 65536 = 0x0100FFFF, which masks to 0x00FFFF and prints as "00FFFF",
            // always six upper-case digits.
            try {
                // mask off the alpha channel so only the six RGB digits remain
                hex = String.format("%06X", (0xFFFFFF - color) & 0xFFFFFF);
            } catch (IllegalFormatException e) {
                Log.e(TAG, "getComplementaryColor -- > IllegalFormatException");
            }
            Log.v(TAG, "mColor: " + color + ", complementary: " + hex);
            return hex;
        }

    }

}
