/*
 * Shows an asset or drawable inside a WebView with a transparent background, so an animated GIF
 * loaded as a page keeps animating. Both constructors load a path under the app's asset directory,
 * fit the content to a single column and draw on a software layer; only the first also applies the
 * given layout params. setImageResource replaces the page with a small HTML page pointing at a
 * drawable.
 */
package com.elberen.walle.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class AnimatedGif extends WebView {

    public static final String ASSET_DIR = "file:///android_asset/";

    private OnDoubleTapListener mOnDoubleTapListener;

    public AnimatedGif(Context context, RelativeLayout.LayoutParams layoutParams, String assetPath) {
        super(context);
        this.loadUrl(ASSET_DIR + assetPath);
        this.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        this.setLayoutParams(layoutParams);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    }

    public AnimatedGif(Context context, String assetPath) {
        super(context);
        this.loadUrl(ASSET_DIR + assetPath);
        this.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }


    public void setImageResource(int resourceId) {
        String filePrefix = "file:///android_res/drawable/";
        String resourceName = getResources().getResourceEntryName(resourceId);
        String content = "<html><body><img src='"
                + filePrefix + resourceName + ".png'/></body></html>";
        String mimeType = "text/html";
        String encoding = "utf-8";

        this.loadDataWithBaseURL(null, content, mimeType, encoding, null);
    }

    public void setOnDoubleTapListener(OnDoubleTapListener onDoubleTapListener) {
        mOnDoubleTapListener = onDoubleTapListener;
    }

    public interface OnDoubleTapListener {
        void onDoubleTap();
    }
}
