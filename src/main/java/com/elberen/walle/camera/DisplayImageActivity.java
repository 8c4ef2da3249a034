/*
 * Inflates activity_display_image as the whole screen setup; the activity reads no intent data and
 * keeps no state of its own.
 */
package com.elberen.walle.camera;

import android.os.Bundle;

import com.elberen.walle.BaseActivity;
import com.elberen.walle.R;

public class DisplayImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_image);

    }
}
