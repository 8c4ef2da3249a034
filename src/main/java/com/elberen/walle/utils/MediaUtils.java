/*
 * Static helpers for the app's media files. They create image and video files named by timestamp
 * and UUID in an app-named folder under the public Pictures directory. They remember the last
 * image path in private shared preferences so that image can be deleted later. They also read
 * image bounds without decoding pixels and compute sizes that keep the aspect ratio.
 * scalePicToScreen ties these together: it measures an image, enlarges it to the screen if it is
 * smaller, and writes the result through createImageFile.
 */
package com.elberen.walle.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.elberen.walle.R;

import hugo.weaving.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class MediaUtils {
    public final static String TAG = MediaUtils.class.getSimpleName();
    /**
     * Quality passed to Bitmap.compress; for WebP, 100 requests the highest quality.
     */
    public final static int INTERNAL_COMPRESSION_LEVEL = 100;
    public final static int MAX_VIDEO_DURATION = 10000;
    public final static String WELCOME_IMAGE_URL = "https://media.example/welcome_image.png";

    /**
     * fetch() only downloads into Picasso's cache without displaying, so both images are ready
     * when shown later.
     */
    public static void prefetchWelcomeUrl(Context c) {
        Picasso.with(c).load(Uri.parse(MessageUtils.getLocalJaneUri(c))).fetch();
        Picasso.with(c).load(WELCOME_IMAGE_URL).fetch();
    }

    /**
     * Mutable pair whose constructor takes height before width, unlike the usual width-first
     * order; callers must keep that order.
     */
    public static class Dimensions {
        private int height;
        private int width;

        public Dimensions(int height, int width) {
            this.height = height;
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }

    /**
     * Static synchronized, so it shares the MediaUtils class lock with createVideoFile. Only a
     * File path is built, not the file itself. The name follows
     * IMG_<yyyyMMdd_HHmmss>_<uuid>.<extension>, and the path is stored as the last image.
     */
    public static synchronized File createImageFile(Context c, String extension) {
        File wallePhotoAlbum = getWallePhotoAlbum(c);

        if (!wallePhotoAlbum.exists()) {
            wallePhotoAlbum.mkdirs();
        }

        // The random UUID keeps names distinct when several files are made within the same second.
        UUID uuid = UUID.randomUUID();

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File mediaFile = new File(wallePhotoAlbum.getPath() + File.separator
                + "IMG_" + timeStamp + "_" + uuid.toString() + "." + extension);

        setLastImageFile(c, mediaFile);

        return mediaFile;
    }

    /**
     * Uses the same naming as images, but with a VID_ prefix and a fixed .mp4 extension. Unlike
     * createImageFile, it does not record the path, and mkdir creates only the final folder level.
     */
    public static synchronized File createVideoFile(Context c) {
        File wallePhotoAlbum = getWallePhotoAlbum(c);

        if (!wallePhotoAlbum.exists()) {
            wallePhotoAlbum.mkdir();
        }

        UUID uuid = UUID.randomUUID();

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File mediaFile = new File(wallePhotoAlbum.getPath() + File.separator
                + "VID_" + timeStamp + "_" + uuid.toString() + ".mp4");

        return mediaFile;
    }

    /**
     * Deletes whatever path createImageFile last stored. The stored path is not cleared, so a
     * second call finds no file and returns false.
     */
    public static boolean deleteLastImageFile(Context c) {
        String lastImagePath = getLastImageFile(c);
        return deleteImageFile(c, lastImagePath);
    }

    public static boolean deleteImageFile(Context c, String lastImagePath) {
        boolean deleted = false;
        if (lastImagePath != null) {
            File lastImageFile = new File(lastImagePath);
            if (lastImageFile.exists()) {
                deleted = lastImageFile.delete();
                // The scan broadcast tells the media index the path changed, so galleries drop the
                // entry; it is sent whenever the file existed, even if delete returned false.
                c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(lastImageFile)));
            }
        }
        return deleted;
    }

    /**
     * Every call returns the same fixed path in the cache dir, so each new capture overwrites the
     * previous one; nothing is created on disk.
     */
    public static File createTempFile(Context c) {
        File dir = c.getCacheDir();

        File f = new File(dir.getPath() + File.separator
                + "tmpCameraFile.jpg");

        return f;
    }

    /**
     * The folder is not created here; createImageFile and createVideoFile check exists() and make
     * it.
     */
    @NonNull
    public static File getWallePhotoAlbum(Context c) {
        File publicPhotoStorageDir = Environment.
                getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        return new File(publicPhotoStorageDir, c.getString(R.string.app_name));
    }

    public static void setLastImageFile(Context c, File image) {
        SharedPreferences.Editor editor = getMediaUtilsPrefs(c).edit();

        editor.putString("lastPhotoPath", image.getAbsolutePath());
        editor.apply();
    }

    public static String getLastImageFile(Context c) {
        return getMediaUtilsPrefs(c).getString("lastPhotoPath", null);
    }

    /**
     * Both setLastImageFile and getLastImageFile use this private "MediaUtils" file under the key
     * "lastPhotoPath".
     */
    private static SharedPreferences getMediaUtilsPrefs(Context c) {
        return c.getSharedPreferences("MediaUtils", Context.MODE_PRIVATE);
    }

    public static Dimensions getImageDimensions(File f) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds, the decoder only fills outHeight and outWidth and allocates no
        // pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
        return new Dimensions(opts.outHeight, opts.outWidth);
    }

    public static Dimensions getImageDimensions(Context c, Uri uri) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = c.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opts);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtils.close(in);
        }
        return new Dimensions(opts.outHeight, opts.outWidth);
    }

    /**
     * Width follows from height: round(targetHeight * ogWidth / ogHeight). For example, 300 high
     * by 400 wide with a target of 600 gives a ratio of 1.333 and a width of 800.
     */
    public static Dimensions scaleImageDimensions(int ogHeight, int ogWidth, int targetHeight) {
        float aspectRatio = ((float) ogWidth) / ogHeight;
        int targetWidth = Math.round(targetHeight * aspectRatio);
        return new Dimensions(targetHeight, targetWidth);
    }

    public static String getResourceUriForDrawable(Context c, @DrawableRes int resId) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + c.getPackageName()
                + "/" + resId;
    }

    /**
     * Mirror of scaleImageDimensions. For example, 200 high by 400 wide with a target width of
     * 1080 gives a ratio of 0.5 and a height of 540.
     */
    public static Dimensions scaleImageDimensionsWidth(int ogHeight, int ogWidth, int targetWidth) {
        float aspectRatio = ((float) ogHeight) / ogWidth;
        int targetHeight = Math.round(targetWidth * aspectRatio);
        return new Dimensions(targetHeight, targetWidth);
    }

    @DebugLog
    public static Uri scalePicToScreen(Context c, Uri imageUri) {
        DisplayMetrics display = DisplayUtils.getDisplayMetrics(c);

        Dimensions image = getImageDimensions(c, imageUri);

        int imageLongestSide;
        int correspondingDisplaySideLength;

        Dimensions newImageDim;

        // Landscape images are matched to the display width; square and portrait images are
        // matched to the display height. For example, a 400-wide, 300-high image on a 1080-wide
        // screen becomes 1080 by 810.
        if (image.getWidth() > image.getHeight()) {
            imageLongestSide = image.getWidth();
            correspondingDisplaySideLength = display.widthPixels;
            newImageDim = scaleImageDimensionsWidth(image.getHeight(),
                    image.getWidth(),
                    display.widthPixels);
        } else {
            imageLongestSide = image.getHeight();
            correspondingDisplaySideLength = display.heightPixels;
            newImageDim = scaleImageDimensions(image.getHeight(),
                    image.getWidth(),
                    display.heightPixels);
        }

        // Only images shorter than the screen along their longest side are re-encoded; larger ones
        // return the original URI untouched.
        if (imageLongestSide < correspondingDisplaySideLength) {
            try {
                Bitmap b1 = MediaStore.Images.Media.getBitmap(c.getContentResolver(), imageUri);

                // The positive-size check keeps createScaledBitmap from receiving a zero or
                // negative size, which it rejects.
                if (b1 != null && !b1.isRecycled() && newImageDim.getWidth() > 0 && newImageDim.getHeight() > 0) {
                    Bitmap b2 = Bitmap.createScaledBitmap(b1, newImageDim.getWidth(), newImageDim.getHeight(), true);
                    // Because this goes through createImageFile, the output also becomes the last
                    // image file, so deleteLastImageFile removes it.
                    File imageFile = MediaUtils.createImageFile(c, "webp");

                    FileOutputStream fOut = new FileOutputStream(imageFile);
                    boolean written;
                    try {
                        written = b2.compress(Bitmap.CompressFormat.WEBP, INTERNAL_COMPRESSION_LEVEL, fOut);
                        fOut.flush();
                    } finally {
                        fOut.close();
                    }

                    // The URI switches to the new file only if compression reported success.
                    if (written) {
                        imageUri = Uri.fromFile(imageFile);
                    }
                    // Recycling frees both bitmaps' pixel memory at once; neither is used
                    // afterwards.
                    b1.recycle();
                    b2.recycle();
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File not found exception");
            } catch (IOException e) {
                Log.e(TAG, "IO Exception");
            }
        }
        return imageUri;
    }
}
