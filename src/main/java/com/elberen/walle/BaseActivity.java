package com.elberen.walle;

import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.elberen.walle.events.VersionNotSupportedEvent;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's screens: registers the activity with the default EventBus while it is
 * started, so subclasses only declare their onEvent* methods.
 */
public class BaseActivity extends AppCompatActivity {

    private boolean isStickyBus = false;

    /**
     * With true, onStart registers with registerSticky, so the last sticky events are delivered
     * at once. Call it before super.onStart().
     */
    public void setIsStickyBus(boolean isStickyBus) {
        this.isStickyBus = isStickyBus;
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this)) {
            if (isStickyBus) {
                bus.registerSticky(this);
            } else {
                bus.register(this);
            }
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The server no longer accepts this version of the app.
     */
    public void onEventMainThread(VersionNotSupportedEvent event) {
        Toast.makeText(this, R.string.version_not_supported, Toast.LENGTH_LONG).show();
    }
}
