package com.elberen.walle.adapters.recyclerview;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over one cursor, one row per item. The cursor is shared by every lookup,
 * so onBindViewHolder moves it to the bound position before onBindViewHolderCursor runs:
 * subclasses move it in getItemViewType and elsewhere.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final String TAG = CursorRecyclerAdapter.class.getSimpleName();

    private Cursor mCursor;

    /**
     * @param cursor may be null until the first load finishes
     */
    public CursorRecyclerAdapter(Cursor cursor) {
        mCursor = cursor;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * 0 without a cursor, so the RecyclerView shows nothing until one arrives.
     */
    @Override
    public int getItemCount() {
        return mCursor != null && !mCursor.isClosed() ? mCursor.getCount() : 0;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException(TAG + ": couldn't move cursor to position " + position);
        }
        onBindViewHolderCursor(holder, mCursor);
    }

    /**
     * Binds the holder to the row the cursor is on.
     */
    public abstract void onBindViewHolderCursor(VH holder, Cursor cursor);

    /**
     * Swaps in the new cursor and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Swaps in the new cursor and returns the old one without closing it, because a loader owns
     * it and callers still read it (ConversationDetailFragment compares the counts). Returns null
     * when given the cursor already held.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        mCursor = newCursor;
        notifyDataSetChanged();
        return oldCursor;
    }
}
