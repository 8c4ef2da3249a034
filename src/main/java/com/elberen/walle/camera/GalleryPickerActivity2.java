/*
 * Hosts a GalleryPickerFragment on a screen locked to portrait, and acts as a click listener for
 * items. A click turns the clicked view's tag into a file URI, returns it in the launching intent
 * with a fixed result code, and finishes the activity.
 */
package com.elberen.walle.camera;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.elberen.walle.BaseActivity;
import com.elberen.walle.R;

public class GalleryPickerActivity2 extends BaseActivity implements View.OnClickListener {

    private static final String TAG = GalleryPickerActivity2.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // portrait only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_gallery_picker_activity2);

        // Runs only on first creation, because after a recreation the fragment manager restores
        // the fragment itself and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new GalleryPickerFragment())
                    .commit();
        }
    }

    @Override
    public void onClick(View aView) {
        Log.v(TAG, "onClick tag = " + aView.getTag());
        Intent result = this.getIntent();
        result.setData(Uri.parse("file://" + aView.getTag().toString()));
        setResult(9385, result);
        finish();
    }
}
