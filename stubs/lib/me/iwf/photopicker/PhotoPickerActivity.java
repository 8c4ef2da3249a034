package me.iwf.photopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.iwf.photopicker.utils.PhotoPickerIntent;

/**
 * Stand-in for the PhotoPicker library's picker screen, which can't be had here: a grid of the
 * device's images from MediaStore, newest first. A tap answers RESULT_OK with the tapped image's
 * path in SELECTED_PHOTOS (an ArrayList of file paths). GIFs are left out unless
 * {@link PhotoPickerIntent#setShowGif} asked for them; it offers no camera tile and no preview.
 */
public class PhotoPickerActivity extends Activity implements AdapterView.OnItemClickListener {

    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";

    private static final int COLUMNS = 3;

    private final List<String> mPaths = new ArrayList<>();
    /** Thumbnails are decoded off the UI thread, one at a time. */
    private final ExecutorService mDecoder = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mCellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showGif = getIntent().getBooleanExtra(PhotoPickerIntent.EXTRA_SHOW_GIF, false);
        loadPaths(showGif);

        mCellSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        GridView grid = new GridView(this);
        // The platform's list id, so the grid can be found (this stand-in has no resources).
        grid.setId(android.R.id.list);
        grid.setNumColumns(COLUMNS);
        grid.setAdapter(new PhotoAdapter());
        grid.setOnItemClickListener(this);
        setContentView(grid);
    }

    @Override
    protected void onDestroy() {
        mDecoder.shutdownNow();
        super.onDestroy();
    }

    private void loadPaths(boolean showGif) {
        String selection = showGif ? null : MediaStore.Images.Media.MIME_TYPE + " != ?";
        String[] args = showGif ? null : new String[] {"image/gif"};
        Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, selection, args,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (c != null) {
            while (c.moveToNext()) {
                String path = c.getString(0);
                if (path != null) {
                    mPaths.add(path);
                }
            }
            c.close();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<String> selected = new ArrayList<>();
        selected.add(mPaths.get(position));
        Intent data = new Intent();
        data.putStringArrayListExtra(KEY_SELECTED_PHOTOS, selected);
        setResult(RESULT_OK, data);
        finish();
    }

    /** Decodes the image at about the cell's size, so a grid of big photos fits in memory. */
    private static Bitmap decodeThumbnail(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return mPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ImageView image;
            if (convertView == null) {
                Context context = parent.getContext();
                image = new ImageView(context);
                image.setLayoutParams(new GridView.LayoutParams(mCellSize, mCellSize));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setPadding(1, 1, 1, 1);
            } else {
                image = (ImageView) convertView;
            }
            final String path = mPaths.get(position);
            // The tag tells a late thumbnail apart from the one a recycled cell now shows.
            image.setTag(path);
            image.setImageDrawable(null);
            image.setBackgroundColor(0xFF9E9E9E);
            mDecoder.execute(() -> {
                final Bitmap bitmap = decodeThumbnail(path, mCellSize);
                mHandler.post(() -> {
                    if (path.equals(image.getTag())) {
                        image.setImageBitmap(bitmap);
                    }
                });
            });
            return image;
        }
    }
}
