package com.elberen.walle.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.crashlytics.android.Crashlytics;

/**
 * a background thread with its own Handler for loading images outside of the UI thread
 */
public class ImageLoader extends Thread { // "halfish" model of Android HandlerThread
    private static final String TAG = ImageLoader.class.getSimpleName();

    protected ImageLoadListener mListener = null;
    private Handler handler;
    private boolean quitRequested = false;

    protected ImageLoader(ImageLoadListener lListener) {
        this.mListener = lListener;
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            // The handler exists only once this thread has reached this line. A stop requested
            // before then ends the thread here.
            synchronized (this) {
                if (quitRequested) {
                    return;
                }
                handler = new Handler();
            }

            // Blocks until the quit posted by stopThread runs. An error escaping a posted task
            // ends the loop, and only a log line is recorded.
            Looper.loop();
        } catch (Throwable t) {
            Crashlytics.log(Log.ERROR, TAG, "ImageLoader halted due to a error: ");
        }
    }

    /**
     * queue a quit-loop command to the message queue.
     * we only want the loop to quit AFTER all the other lingering commands on the queue have been purged
     */
    public synchronized void stopThread() {
        // Posting the quit lets the loads already queued run first. Before run() has created the
        // handler, no load is queued, and run() sees the flag instead.
        if (handler == null) {
            quitRequested = true;
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "DownloadThread loop quitting by request");
                Looper.myLooper().quit();
            }
        });
    }

    /**
     * queue background loading of images. consumers of this method must implement
     * ImageLoadListener's callback if they want to receive the bitmap
     */
    public synchronized void queueImageLoad(final String path, final ImageView imageView, final ViewSwitcher viewSwitcher) {
        // The handler is null until run() creates it, so loads requested right after start() are
        // skipped without notice.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (imageView != null && path != null) {
                        try {
                            synchronized (imageView) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Decodes at 1/8 width and height: a 4000x3000 photo becomes
                                // 500x375, which is 1/64 of the pixels.
                                options.inSampleSize = 8; // way down sample the image in the list view
                                Bitmap bitmapToDisplay = BitmapFactory.decodeFile(path, options);
                                // Runs on the loader thread, so the listener must move any view
                                // work to the UI thread itself.
                                loadImage(viewSwitcher, imageView, bitmapToDisplay);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * callback for images that are successfully loaded off the UI thread
     */
    private void loadImage(ViewSwitcher viewSwitcher, ImageView imageView, Bitmap bitmapToDisplay) {
        // decodeFile returns null for unreadable files. Such results are never reported, so the
        // caller keeps showing whatever it showed before.
        if (mListener != null && imageView != null && bitmapToDisplay != null) {
            mListener.handleImageLoaded(viewSwitcher, imageView, bitmapToDisplay);
        }
    }

    public interface ImageLoadListener {
        public void handleImageLoaded(ViewSwitcher viewSwitcher, ImageView imageView, Bitmap bitmap);
    }
}
