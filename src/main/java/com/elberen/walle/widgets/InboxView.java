/*
 * An inbox item view that serves as its own Picasso Target, switching between a loading icon and
 * the loaded image. Every constructor inflates the item layout and assigns a fixed id. Picasso
 * calls onPrepareLoad with a placeholder, which shows and animates the loading icon. It then calls
 * either onBitmapLoaded or onBitmapFailed, and both clear the loading icon before setting the
 * image or error drawable.
 */
package com.elberen.walle.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.elberen.walle.R;

public class InboxView extends FrameLayout implements Target {

    public InboxView(Context context) {
        super(context);
        init(context);
    }

    public InboxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InboxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public InboxView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.item_inbox, this);
        // Every instance receives the same id, inbox_container.
        setId(R.id.inbox_container);
    }

    /**
     * Looks up the child on each call and returns null if the layout has no imgSnippet; the
     * callbacks below check for that.
     */
    public ImageView getImageView() {
        return (ImageView) findViewById(R.id.imgSnippet);
    }

    private ImageView getLoadingIcon() {
        return (ImageView) findViewById(R.id.loading_icon);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        ImageView target = getImageView();
        // A null bitmap is ignored, so the loading icon stays visible.
        if (target != null && bitmap != null) {
            setLoadingDrawable(null);
            BitmapDrawable drawable = new
                    BitmapDrawable(getContext().getResources(), bitmap);
            target.setImageDrawable(drawable);
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        ImageView target = getImageView();
        if (target != null) {
            setLoadingDrawable(null);
            target.setImageDrawable(errorDrawable);
            // When the error drawable is an AnimationDrawable, it is started explicitly here.
            if (target.getDrawable() instanceof AnimationDrawable)
                ((AnimationDrawable) target.getDrawable()).start();
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // The placeholder may be null; setLoadingDrawable then hides the icon instead of showing
        // it.
        setLoadingDrawable(placeHolderDrawable);
    }

    /**
     * Always clears the main image first. A non-null d is shown in the loading icon and started if
     * it is an AnimationDrawable, while null takes the clearing branch below.
     */
    private void setLoadingDrawable(Drawable d) {
        if (getImageView() != null) {
            getImageView().setImageDrawable(null);
        }
        ImageView loadingIcon = getLoadingIcon();
        if (loadingIcon != null) {
            if (d != null) {
                loadingIcon.setVisibility(View.VISIBLE);
                loadingIcon.setImageDrawable(d);
                if (loadingIcon.getDrawable() instanceof AnimationDrawable) {
                    ((AnimationDrawable) loadingIcon.getDrawable()).start();
                }
            } else {
                // On clearing, the icon is stopped when it holds an animation, and is always
                // hidden.
                Drawable existingDrawable = loadingIcon.getDrawable();
                if (existingDrawable != null && existingDrawable instanceof AnimationDrawable) {
                    ((AnimationDrawable) existingDrawable).stop();
                }
                loadingIcon.setImageDrawable(null);
                loadingIcon.setVisibility(View.GONE);
            }
        }
    }
}
