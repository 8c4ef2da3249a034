/*
 * Makes filtered copies of one bitmap on background AsyncTasks and stores each in a kilobyte-sized
 * LruCache under its filter's enum name. checkSizeAndSetup hands the bitmap to
 * onSizeChangeComplete, either directly or after a downsize task. start launches six filter tasks
 * on a bitmap. next, prev and reset move a circular index over Filter, and generateFilter passes
 * the cached result for that index to the callback, skipping entries that are not cached. close
 * cancels the tasks and empties the cache, which the background tasks write and the caller's
 * thread reads.
 */
package com.elberen.walle.image_editor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.util.Log;

import catalano.imaging.FastBitmap;
import catalano.imaging.Filters.Grayscale;
import catalano.imaging.Filters.Sepia;

import com.crashlytics.android.Crashlytics;
import com.elberen.walle.R;
import com.elberen.walle.image_editor.more_filters.Amaro;
import com.elberen.walle.image_editor.more_filters.LomoFi;
import com.elberen.walle.image_editor.more_filters.SolarizeFilter;
import com.elberen.walle.utils.ImageUtils;

import java.lang.ref.WeakReference;

public class TrumpitBitmapFilters implements ImageUtils.DownsizeImageAsyncTask.OnDownsizeCallback {

	private static final String TAG = TrumpitBitmapFilters.class.getSimpleName();
	/**
	 * Ten, counting NONE and the three filters that start never launches.
	 */
	private static final int FILTER_COUNT = Filter.values().length;
	private static final int STAMP_COUNT = 2;

	private WeakReference<Activity> mWeakRefActivity;
	private OnFilterReadyCallback mCallback;
	private ImageUtils.DownsizeImageAsyncTask mDownsizeImageAsyncTask;

	// cache
	private final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	/**
	 * A quarter of the heap limit, in kilobytes, because sizeOf below also counts in kilobytes.
	 */
	private final int cacheSize = maxMemory / 4;
	/**
	 * Splits the cache into one slot per filter, per stamp and one more, or two more on KitKat,
	 * which also keeps mKitKatCopy. With a 262144 KB heap limit, cacheSize is 65536 and this is
	 * 65536 / 13 = 5041 KB, or 65536 / 14 = 4681 KB on KitKat.
	 */
	private final int maxImageSize = Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT?
			(cacheSize / (FILTER_COUNT + STAMP_COUNT + 1)) :
			(cacheSize / (FILTER_COUNT + STAMP_COUNT + 2));

	/**
	 * When the total passes cacheSize, the least recently used bitmaps are evicted, and
	 * generateFilter then skips their filters as if unfinished.
	 */
	private LruCache<String, Bitmap> mBitmapLruCache = new LruCache<String, Bitmap>(cacheSize) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// The cache size will be measured in kilobytes rather than number of items
			return bitmap.getByteCount() / 1024;
		}
	};

	/**
	 * Shown for NONE on KitKat in place of null; it stays null until setKitKatCopy is called.
	 */
	private Bitmap mKitKatCopy;
	/**
	 * Null until start runs, which close checks before cancelling.
	 */
	private AsyncTask[] mFilterTasks;
	/**
	 * Index into Filter.values(), where 0 is NONE; next and prev keep it in 0..9.
	 */
	private int mImageFilterCount = 0;
	/**
	 * Sets which way generateFilter keeps stepping when the current filter has no cached bitmap.
	 */
	private boolean mMovingBack = false;

	// Getter / Setter
	public Bitmap getKitKatCopy() {
		return mKitKatCopy;
	}

	public void setKitKatCopy(Bitmap kitKatCopy) {
		mKitKatCopy = kitKatCopy;
	}

	/**
	 * Counts every Filter value, including NONE and those that never get a bitmap.
	 */
	public int size() {
		return Filter.values().length;
	}

	/********************
	 * Filters
	 *******************/
	private enum Filter {
		/**
		 * The declaration order is the cycling order and mImageFilterCount indexes it. Only LOVE,
		 * JAZZ, DOJO, BREW, IONS and JAMS get a task in start, so FIJI, FOXY and MOJO are never
		 * cached and are always skipped.
		 */
		NONE,
		LOVE,
		JAZZ,
		DOJO,
		BREW,
		IONS,
		FIJI,
		FOXY,
		MOJO,
		JAMS,
	}

	/**
	 * NONE, FIJI, FOXY and MOJO fall to the default icon.
	 */
	public static int getResId(Filter name) {
		switch (name) {
			case JAZZ: return R.drawable.ic_jazz_filterfont;
			case DOJO: return R.drawable.ic_dojo_filterfont;
			case BREW: return R.drawable.ic_brew_filterfont;
			case IONS: return R.drawable.ic_ions_filterfont;
			case JAMS: return R.drawable.ic_jams_filterfont;
			case LOVE: return R.drawable.ic_love_filterfont;
			default: return R.drawable.ic_filter_icon;
		}
	}


	/**
	 * Returns to NONE and reports it at once, so the callback gets the unfiltered state.
	 */
	public void reset() {
		mImageFilterCount = 0;
		generateFilter();
	}

	/********************
	 * Constructor / Lifecycle
	 *******************/
	private Activity getWeakRefActivity() {
		// Null when no reference was given or the activity has been collected.
		return (mWeakRefActivity == null) ? null : mWeakRefActivity.get();
	}

	public TrumpitBitmapFilters(WeakReference<Activity> weakRefActivity, OnFilterReadyCallback callback) {
		mWeakRefActivity = weakRefActivity;
		mCallback = callback;
	}

	/**
	 * Every task reads the same source bitmap and caches its output under its own key.
	 * AsyncTask.execute must be called on the UI thread.
	 */
	public void start(Bitmap oBitmap) {
		AsyncTask loveTask = new StampFilter(Filter.LOVE, R.drawable.filter_love)
				.execute(oBitmap);

		AsyncTask jazzTask = new SepiaAsyncFilter(Filter.JAZZ)
				.execute(oBitmap);

		AsyncTask dojoTask = new GrayscaleAsyncFilter(Filter.DOJO)
				.execute(oBitmap);

		AsyncTask brewTask = new AmaroAsyncFilter(Filter.BREW)
				.execute(oBitmap);

		AsyncTask ionsTask = new LomoFiAsyncFilter(Filter.IONS)
				.execute(oBitmap);

		AsyncTask jamsTask = new SolarizeAsyncFilter(Filter.JAMS)
				.execute(oBitmap);

		mFilterTasks = new AsyncTask[]{loveTask, jazzTask, dojoTask, brewTask, ionsTask, jamsTask};
	}

	public void close() {

		if (mFilterTasks!= null) {
			for (AsyncTask task: mFilterTasks) {
				// cancel(true) only stops a task before its isCancelled check; a task already past
				// it keeps running.
				task.cancel(true);
			}
		}

		if (mBitmapLruCache != null) mBitmapLruCache.evictAll();
		if (mDownsizeImageAsyncTask != null) mDownsizeImageAsyncTask.cancel(true);
	}

	public void next() {
		mMovingBack = false;
		// Wraps from 9 back to 0 (NONE).
		mImageFilterCount++;
		if (mImageFilterCount >= Filter.values().length) {
			mImageFilterCount = 0;
		}
		generateFilter();
	}

	public void prev() {
		mMovingBack = true;
		// Wraps from 0 to 9 (JAMS).
		mImageFilterCount--;
		if (mImageFilterCount < 0) {
			mImageFilterCount = Filter.values().length - 1;
		}
		generateFilter();
	}

	/**
	 * Recursion through next() or prev() always ends, because NONE needs no cache entry. Skipping a
	 * missing filter moves in the direction of the last next() or prev(). For example, FIJI at
	 * index 6 reached by next() falls through to 7 and 8, then stops at 9 if JAMS is cached.
	 */
	private void generateFilter() {
		Log.v(TAG, "onClickFilter count = " + mImageFilterCount);

		final Filter key = Filter.values()[mImageFilterCount];
		if (key.equals(Filter.NONE)) {

			// Remove the catalano filter
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
				mCallback.onNextFilterSelected(mKitKatCopy, getResId(Filter.NONE));
			} else {
				mCallback.onNextFilterSelected(null, getResId(Filter.NONE));
			}

		} else {
			// A miss means the task has not finished, failed, was cancelled, or its bitmap was
			// evicted.
			Bitmap bitmap = getBitmapFromMemCache(key.name());
			if (bitmap != null) {
				mCallback.onNextFilterSelected(bitmap, getResId(key));
			} else {
				Log.v(TAG, "Waiting for filter [ " + key + " ] to complete, moving on");
				if (mMovingBack) {
					prev(); // move to previous filter
				} else {
					next(); // move to next filter
				}
			}
		}
	}

	public boolean hasFilter() {
		// True for every index except NONE, even for filters that are being skipped.
		return mImageFilterCount != 0;
	}

	public void checkSizeAndSetup(final Bitmap bitmap, int screenHeight, int screenWidth) {
		int bitmapSize;

		// From KitKat on, the allocation size is used, which can be larger than the pixel bytes
		// for a reused bitmap.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			bitmapSize = (bitmap.getByteCount() / 1024);
		} else {
			bitmapSize = (bitmap.getAllocationByteCount() / 1024);
		}

		// Only logged; the decision below uses bitmapSize alone.
		int totalFilterKilobyteEstimate = bitmapSize * FILTER_COUNT;

		Log.v(TAG, "checkSizeAndSetup --> "
				+ "\nbitmap kBytes = " + bitmapSize
				+ "\ntotalFilterKilobyteEstimate = " + totalFilterKilobyteEstimate
				+ "\nCacheSize = " + cacheSize
				+ "\nRecommended bitmap maxSize < " + maxImageSize);

		// A 1080 x 1920 ARGB_8888 bitmap is 8100 KB, above a 5041 KB limit, so it takes the
		// downsize path, and its result comes back through onDownsizeComplete.
		if (bitmapSize < maxImageSize) {
			if (mCallback != null) mCallback.onSizeChangeComplete(bitmap);
		} else {
			Log.v(TAG, "Bitmap needs to be smaller");
			mDownsizeImageAsyncTask =
					new ImageUtils.DownsizeImageAsyncTask(screenHeight, screenWidth, this);
			mDownsizeImageAsyncTask.execute(bitmap);
		}
	}

	@Override
	public void onDownsizeComplete(final Bitmap bitmap) {
		// If the activity is gone, the downsized bitmap is dropped and onSizeChangeComplete is
		// never called.
		Activity activity = getWeakRefActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mCallback != null)
						mCallback.onSizeChangeComplete(bitmap);
				}});
		} else {
			Log.e(TAG, "Activity is null, currently finishing, or destroyed; will not set up image");
		}
	}

	/********************
	 * Asynchronous Filtering Classes
	 *******************/
	private class StampFilter extends AsyncTask<Bitmap, Void, Void> {

		private final String mKey;
		private int mResId;

		public StampFilter(Filter key, int resId) {
			mKey = key.name();
			mResId = resId;
		}

		@Override
		protected Void doInBackground(Bitmap... params) {
			// A null or recycled source leaves LOVE uncached, so generateFilter always skips it.
			if (params[0] == null || params[0].isRecycled()) return null;
			if (isCancelled()) {
				Log.v(TAG, "Canceled Task: " + mKey);
				return null;
			}
			try {
				Bitmap bitmap = getTileStamp(mResId, params[0]);
				addBitmapToMemoryCache(mKey, bitmap);
			} catch (OutOfMemoryError e) {
				Crashlytics.log(Log.ERROR, TAG, "Failed to allocate memory for stamp.");
			}
			return null;
		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		private Bitmap getTileStamp(int resId, Bitmap source) {
			// copy with true makes a mutable bitmap, which a Canvas needs to draw on. If the copy
			// fails, the method returns null and nothing is cached.
			Bitmap snowBitmap = source.copy(source.getConfig(), true);

			Canvas canvas = null;
			if (snowBitmap != null) canvas = new Canvas(snowBitmap);

			if (getWeakRefActivity() != null && canvas != null) {
				Bitmap tempSnow = BitmapFactory.decodeResource(getWeakRefActivity().getResources(), resId);

				// Crops the resource to the source's height and width so the stamp covers the
				// whole image from the top-left corner.
				Bitmap tile = ImageUtils.scaleCenterCrop(tempSnow, source.getHeight(), source.getWidth());

				canvas.drawBitmap(tile, 0, 0, null);
			} else {
				snowBitmap = null;
			}

			return snowBitmap;
		}
	}

	private class SepiaAsyncFilter extends AsyncTask<Bitmap, Void, Void> {

		private final String mKey;

		public SepiaAsyncFilter(Filter key) {
			mKey = key.name();
		}

		@Override
		protected Void doInBackground(Bitmap... params) {
			if (params[0] == null || params[0].isRecycled()) return null;
			if (isCancelled()) {
				Log.v(TAG, "Canceled Task: " + mKey);
				return null;
			}
			// The filter runs on the FastBitmap and the cache gets a new Bitmap from toBitmap.
			FastBitmap fb = new FastBitmap(params[0]);
			Sepia sepia = new Sepia();
			sepia.applyInPlace(fb);
			TrumpitBitmapFilters.this.addBitmapToMemoryCache(mKey, fb.toBitmap());

			return null;
		}
	}

	private class GrayscaleAsyncFilter extends AsyncTask<Bitmap, Void, Void> {

		private final String mKey;

		public GrayscaleAsyncFilter(Filter key) {
			mKey = key.name();
		}

		@Override
		protected Void doInBackground(Bitmap... params) {
			if (params[0] == null || params[0].isRecycled()) return null;
			if (isCancelled()) {
				Log.v(TAG, "Canceled Task: " + mKey);
				return null;
			}

			FastBitmap fb = new FastBitmap(params[0]);
			Grayscale grayscale = new Grayscale();
			grayscale.applyInPlace(fb);
			TrumpitBitmapFilters.this.addBitmapToMemoryCache(mKey, fb.toBitmap());

			return null;
		}
	}

	private class AmaroAsyncFilter extends AsyncTask<Bitmap, Void, Void> {

		private final String mKey;

		public AmaroAsyncFilter(Filter key) {
			mKey = key.name();
		}

		@Override
		protected Void doInBackground(Bitmap... params) {
			if (isCancelled()) {
				Log.v(TAG, "Canceled Task: " + mKey);
				return null;
			}
			Amaro amaro = new Amaro();
			Bitmap bitmap = amaro.transform(params[0]);
			TrumpitBitmapFilters.this.addBitmapToMemoryCache(mKey, bitmap);

			// Called only after the result is cached, so the bitmap from transform is already
			// stored.
			amaro.cleanUp();

			return null;
		}
	}

	private class LomoFiAsyncFilter extends AsyncTask<Bitmap, Void, Void> {

		private final String mKey;

		public LomoFiAsyncFilter(Filter key) {
			mKey = key.name();
		}

		@Override
		protected Void doInBackground(Bitmap... params) {
			if (isCancelled()) {
				Log.v(TAG, "Canceled Task: " + mKey);
				return null;
			}
			LomoFi lomoFi = new LomoFi();
			Bitmap bitmap = lomoFi.transform(params[0]);
			TrumpitBitmapFilters.this.addBitmapToMemoryCache(mKey, bitmap);

			lomoFi.cleanUp();
			return null;
		}
	}

	private class SolarizeAsyncFilter extends AsyncTask<Bitmap, Void, Void> {

		private final String mKey;

		public SolarizeAsyncFilter(Filter key) {
			mKey = key.name();
		}

		@Override
		protected Void doInBackground(Bitmap... params) {
			if (isCancelled()) {
				Log.v(TAG, "Canceled Task: " + mKey);
				return null;
			}
			int w = params[0].getWidth(), h = params[0].getHeight();

			SolarizeFilter solarize = new SolarizeFilter();
			// Needs one int per pixel on top of the output bitmap; 1000 x 1000 takes a 4 MB array.
			int[] pix = new int[w * h];
			params[0].getPixels(pix, 0, w, 0, 0, w, h);
			int[] result = solarize.filter(pix, w, h);
			// Always ARGB_8888, whatever the source's config.
			Bitmap bitmap = Bitmap.createBitmap(result, w, h, Bitmap.Config.ARGB_8888);
			TrumpitBitmapFilters.this.addBitmapToMemoryCache(mKey, bitmap);
			return null;
		}
	}

	/********************
	 * Getter / Setter for Filters
	 *******************/
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// The first bitmap stored for a key is kept; later puts and null bitmaps are ignored.
		if (getBitmapFromMemCache(key) == null) {
			if (bitmap != null) {
				mBitmapLruCache.put(key, bitmap);
			}
		}
	}

	private Bitmap getBitmapFromMemCache(String key) {
		return mBitmapLruCache.get(key);
	}

	/********************
	 * Helper Classes
	 *******************/
	public interface OnFilterReadyCallback {
		/**
		 * A null bitmap means show the image without a filter; resId is the label drawable from
		 * getResId.
		 */
		void onNextFilterSelected(@Nullable Bitmap bitmap, int resId);
		/**
		 * Receives the bitmap to work on, either the original or the downsized one.
		 */
		void onSizeChangeComplete(Bitmap bitmap);
	}

}
