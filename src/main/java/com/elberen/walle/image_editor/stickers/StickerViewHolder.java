/*
 * RecyclerView view holder that looks up two sticker image buttons by id once for each item view;
 * this class never sets the public cursorPosition field.
 */
package com.elberen.walle.image_editor.stickers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import com.elberen.walle.R;

public class StickerViewHolder extends RecyclerView.ViewHolder {
    public int cursorPosition;
    protected ImageButton top;
    protected ImageButton extra;
    public StickerViewHolder(View view) {
        super(view);
        top = (ImageButton) view.findViewById(R.id.sticker_imagebutton_top);
        extra = (ImageButton) view.findViewById(R.id.sticker_imagebutton_extra);
    }
}
