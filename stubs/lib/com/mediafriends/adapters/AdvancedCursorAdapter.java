package com.mediafriends.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Stand-in for the mediafriends cursor adapter library (not served): a CursorAdapter that maps
 * cursor columns to views by id, like a SimpleCursorAdapter whose binder may take over any view.
 * Subclasses build the rows in newView.
 */
public abstract class AdvancedCursorAdapter extends CursorAdapter {

    /**
     * Binds one view from the current row. Returns true when it has set the view; otherwise the
     * adapter sets the text or the image itself.
     */
    public interface ViewBinder {
        boolean setViewValue(View view, Cursor cursor, int columnIndex);
    }

    private final String[] mFrom;
    private final int[] mTo;
    private ViewBinder mViewBinder;

    /**
     * from and to are parallel: the column from[i] feeds the view with id to[i]. The cursor
     * arrives later through swapCursor, as the loaders deliver it.
     */
    public AdvancedCursorAdapter(Context context, String[] from, int[] to) {
        super(context, null, 0);
        mFrom = from;
        mTo = to;
    }

    public ViewBinder getViewBinder() {
        return mViewBinder;
    }

    public void setViewBinder(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    /**
     * findViewById also matches the row itself, so a row whose own id is in "to" is bound too.
     * Ids missing from the row are skipped.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        for (int i = 0; i < mTo.length; i++) {
            View v = view.findViewById(mTo[i]);
            if (v == null) {
                continue;
            }
            int columnIndex = cursor.getColumnIndex(mFrom[i]);
            boolean bound = mViewBinder != null && mViewBinder.setViewValue(v, cursor, columnIndex);
            if (!bound && columnIndex >= 0) {
                String value = cursor.getString(columnIndex);
                if (v instanceof TextView) {
                    ((TextView) v).setText(value == null ? "" : value);
                } else if (v instanceof ImageView) {
                    ((ImageView) v).setImageURI(value == null ? null : Uri.parse(value));
                }
            }
        }
    }
}
