/*
 * Binds a cursor of stickers into RecyclerView image cells. Each row's local URI is loaded with
 * Picasso, and an animated placeholder is shown when the URI column or its value is missing. The
 * URI column index is cached, and it is refreshed whenever the cursor is replaced through the
 * constructor, changeCursor or swapCursor. Tapping a loaded cell asks the Callbacks listener to
 * toggle that sticker and draws or clears a highlight from its answer. Binding also reads the
 * listener's selected-sticker map to restore the highlight, so setStickerListener is needed before
 * rows with a URI are bound.
 */
package com.elberen.walle.camera;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.elberen.walle.R;
import com.elberen.walle.adapters.recyclerview.CursorRecyclerAdapter;
import com.elberen.walle.data.model.Sticker;
import com.elberen.walle.data.provider.tables.DbStickers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SmartStickerAdapter extends CursorRecyclerAdapter<SmartStickerAdapter.LocalViewHolder> {
    private static final String TAG = SmartStickerAdapter.class.getName();
    /**
     * This is the start delay in milliseconds for the next placeholder animation; loadPlaceholder
     * advances it and wraps it around.
     */
    private int animationDelay = 0;
    private Callbacks listener;

    private int indexUrl;
    private Picasso picasso;
    /**
     * Only loaded cells get this listener, and their tag is their own LocalViewHolder;
     * toggleSticker's return value decides whether the highlight is drawn or removed.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // callback
            if (listener != null) {
                ImageView iv = (ImageView) v;
                LocalViewHolder vh = (LocalViewHolder) iv.getTag();
                if (listener.toggleSticker(vh.sticker)) {
                    vh.imageView.setBackgroundResource(R.drawable.sticker_background);
                } else {
                    vh.imageView.setBackgroundResource(0);
                }
            }
        }
    };

    public SmartStickerAdapter(Cursor cursor, Context context) {
        super(cursor);
        picasso = Picasso.with(context);
        // Unlike changeCursor and swapCursor, the constructor needs a non-null cursor; a missing
        // column gives -1, which sends every row to the placeholder.
        indexUrl = cursor.getColumnIndex(DbStickers.Columns.LOCAL_URI.getName());
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // The index is set before delegating, so it already matches the new cursor when rows bind
        // against it; a null cursor gives -1.
        indexUrl = cursor == null ? -1 : cursor.getColumnIndex(DbStickers.Columns.LOCAL_URI.getName());
        super.changeCursor(cursor);
    }

    private void loadPlaceholder(LocalViewHolder vh, boolean animate) {
        // Clearing the listener and the sticker keeps a recycled placeholder cell from toggling
        // the sticker it showed before.
        vh.imageView.setOnClickListener(null);
        vh.sticker = null;
        vh.imageView.setImageResource(R.drawable.progress_sticker_load);

        // This cast requires progress_sticker_load to be an animation-list drawable.
        final AnimationDrawable animation = (AnimationDrawable) vh.imageView.getDrawable();
        if (animate) {
            // stagger the placeholder animations so they don't all start at the same time
            Observable.timer(animationDelay, TimeUnit.MILLISECONDS)
                    .first()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long foo) {
                            animation.start();
                        }
                    });
            // Each animated placeholder waits 250 ms longer than the one before, and when the
            // value reaches 1500 it resets, so the delays run 0, 250, 500, 750, 1000, 1250 and
            // then 0 again.
            animationDelay = animationDelay + 250;
            if (animationDelay / 250 == 6) animationDelay = 0;
        } else {
            animation.start();
        }
    }

    @Override
    public void onBindViewHolderCursor(LocalViewHolder vh, Cursor cursor){
        // Retrieve data from cursor
        if (indexUrl == -1) {
            // A value of -1 means the current cursor has no local-URI column.
            loadPlaceholder(vh, true);
        } else {
            // The value comes from the cursor the base adapter passes for this row; a null or
            // empty string also gets the placeholder.
            String uri = cursor.getString(indexUrl);
            if (uri == null || uri.isEmpty()) {
                loadPlaceholder(vh, true);
            } else {

                // Picasso loads into the view asynchronously, and the tag lets the shared click
                // listener find this holder.
                picasso.load(uri)
                        .into(vh.imageView);
                vh.imageView.setOnClickListener(onClickListener);
                vh.imageView.setTag(vh);

                // TODO
                // this needs to be refactored.
                // check if this sticker is in the list of selected stickers,
                // if so, set highlight.
                // This takes care of returning to the list of stickers
                vh.sticker = Sticker.fromCursor(getCursor());
                // The highlight follows the listener's selection map, keyed by sticker id;
                // resource 0 clears any background left from a recycled cell.
                if (listener.getSelectedStickers().containsKey(vh.sticker.getId())) {
                    vh.imageView.setBackgroundResource(R.drawable.sticker_background);
                } else {
                    vh.imageView.setBackgroundResource(0);
                }
            }
        }
    }

    @Override
    public LocalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_preview_toolbar_sticker, parent, false);

        // Return Viewholder
        LocalViewHolder vh = new LocalViewHolder(v);
        return vh;
    }

    /**
     * Swap the current cursor with a new one and return the old
     * one. The caller will need to close the Cursor.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Performs the same column refresh as changeCursor, before the base class swaps the
        // cursor.
        indexUrl = newCursor == null ? -1 : newCursor.getColumnIndex(DbStickers.Columns.LOCAL_URI.getName());
        return super.swapCursor(newCursor);
    }

    public class LocalViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public Sticker sticker;

        public LocalViewHolder(View v) {
            super(v);

            imageView = (ImageView) v.findViewById(R.id.imageView);
        }
    }

    public interface Callbacks {
        Map<Long, Sticker> getSelectedStickers();
        boolean toggleSticker(Sticker aSticker);
    }

    /**
     * With a null listener, taps on cells do nothing.
     */
    public void setStickerListener(Callbacks aCallback) {
        this.listener = aCallback;
    }

}
