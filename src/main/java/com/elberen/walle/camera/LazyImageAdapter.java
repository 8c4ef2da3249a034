/*
 * Backs a scrolling list of image paths in which each cell is a ViewSwitcher with a spinner at
 * child 0 and an ImageView at child 1. getView builds or reuses a cell, records the path in the
 * cell's tag, and queues a downsampled decode on a private ImageLoader thread. When the decode
 * finishes, handleImageLoaded goes back through a Handler bound to the constructing thread's
 * looper to set the bitmap and flip the switcher to the image. The loader thread starts in the
 * constructor and is asked to stop from finalize.
 */
package com.elberen.walle.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import java.util.List;

public class LazyImageAdapter extends BaseAdapter implements ImageLoader.ImageLoadListener {

    private static final String TAG = LazyImageAdapter.class.getSimpleName();
    /**
     * These child positions match the order in which getView adds views: the progress bar first,
     * then the image.
     */
    private static final int IMAGE_VIEW_INDEX = 1;
    private static final int PROGRESS_BAR_INDEX = 0;
    private static final int PADDING = 0;

    private Context mContext = null;
    private ImageLoader mImageLoader = null;
    private List<String> mImageUrls;
    private final int mWidth;
    private final int mHeight;

    private Handler mHandler;
    private View.OnClickListener mItemClickListener;

    public LazyImageAdapter(Context aContext, View.OnClickListener callback, List<String> imageUrls, Point windowSize){
        mContext = aContext;
        mItemClickListener = callback;
        mImageUrls = imageUrls;
        // The loader creates its handler inside its own run(), so queueImageLoad drops any load
        // requested before that happens.
        mImageLoader = new ImageLoader(this);
        mImageLoader.start();
        mHandler = new Handler();

        mWidth = windowSize.x;
        mHeight = windowSize.y;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Loads already queued still run before the loader's looper quits.
        mImageLoader.stopThread();
    }

    @Override
    public int getCount() {
        return mImageUrls.size();
    }

    @Override
    public Object getItem(int aPosition) {
        return mImageUrls.get(aPosition);
    }

    @Override
    public long getItemId(int aPosition) {
        return 0;
    }

    class ViewTagHolder {
        String imagePath;

        @Override
        public String toString() {
            return imagePath;
        }
    }

    @Override
    public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
        String imagePath = (String) getItem(aPosition);

        ViewSwitcher vs;
        if (aConvertView == null) {
            vs = new ViewSwitcher(mContext);
            vs.setPadding(1, 1, 1, 1);
            ProgressBar progress = new ProgressBar(mContext);
            progress.setLayoutParams(new FrameLayout.LayoutParams(80, 80));
            vs.addView(progress);

            ImageView image = new ImageView(mContext);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Cells are half the window width wide and the window height divided by 2.5 tall, so a
            // 1080x1920 window gives 540x768 cells.
            int sideLength = mWidth / 2; // todo 2 hardcoded!
            Log.v(TAG, "sideLength = " + sideLength);
            image.setLayoutParams(new FrameLayout.LayoutParams(sideLength, (int) (mHeight / 2.5))); // todo 2.5 hardcoded!
            vs.addView(image);
            vs.setOnClickListener(mItemClickListener);
        } else {
            vs = (ViewSwitcher) aConvertView;
        }

        ViewTagHolder tag = (ViewTagHolder) vs.getTag();
        // A load starts only for a fresh cell or for one recycled from a different path, so
        // rebinding the same path keeps the current image without decoding again.
        if (tag == null || tag.imagePath.equals(imagePath) == false) {

            tag = new ViewTagHolder();
            tag.imagePath = imagePath;
            vs.setTag(tag);

            ImageView iv = (ImageView) vs.getChildAt(IMAGE_VIEW_INDEX);
            // The spinner stays visible until handleImageLoaded switches the cell to the image
            // child.
            vs.setDisplayedChild(PROGRESS_BAR_INDEX);

            mImageLoader.queueImageLoad(imagePath, iv, vs);
        }
        return vs;
    }

    @Override
    public void handleImageLoaded(final ViewSwitcher viewSwitcher, final ImageView imageView, final Bitmap downloadedImage) {
            // This is called on the loader thread, so the view changes are posted to mHandler's
            // thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(downloadedImage);
                    viewSwitcher.setDisplayedChild(IMAGE_VIEW_INDEX);
                }
            });
    }
}
