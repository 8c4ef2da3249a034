package com.elberen.walle;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.elberen.walle.utils.SettingsUtils;
import com.elberen.walle.utils.SharedPrefsConfig;

/**
 * The app's settings, opened from the inbox and contacts menus. The one setting is auto-scroll,
 * kept in the default preferences where SettingsUtils reads it.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The switch shows the stored value and writes every change straight back.
        SwitchCompat autoScrollSwitch = (SwitchCompat) findViewById(R.id.autoScrollSwitch);
        autoScrollSwitch.setChecked(SettingsUtils.isAutoScrollEnabled(this));
        autoScrollSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean(SharedPrefsConfig.Settings.AUTO_SCROLL_ENABLED, isChecked).apply());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean retVal;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }
}
