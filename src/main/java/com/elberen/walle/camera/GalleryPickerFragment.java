package com.elberen.walle.camera;

import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.elberen.walle.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of GalleryPickerActivity2: the device's images, newest first, in two columns. Taps go
 * to the activity, which must be a View.OnClickListener and reads the path from the tapped view's
 * tag.
 */
public class GalleryPickerFragment extends Fragment {

    private static final String TAG = GalleryPickerFragment.class.getSimpleName();

    public GalleryPickerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gallery_picker, container, false);
        GridView gridView = (GridView) rootView.findViewById(R.id.gridview);

        // LazyImageAdapter sizes each cell from the window: half its width, so two per row.
        Point windowSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(windowSize);
        gridView.setAdapter(new LazyImageAdapter(getActivity(), (View.OnClickListener) getActivity(),
                getImagePaths(), windowSize));
        return rootView;
    }

    /**
     * File paths of the images in MediaStore, newest first.
     */
    private List<String> getImagePaths() {
        List<String> paths = new ArrayList<>();
        Cursor c = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (c != null) {
            while (c.moveToNext()) {
                String path = c.getString(0);
                if (path != null) {
                    paths.add(path);
                }
            }
            c.close();
        }
        Log.v(TAG, "images found: " + paths.size());
        return paths;
    }
}
