package com.elberen.walle;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseActivityTest {

    public static class ListeningActivity extends BaseActivity {
        final List<String> received = new ArrayList<>();

        public void onEvent(String event) {
            received.add(event);
        }

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void receivesEventsOnlyWhileStarted() {
        ActivityController<ListeningActivity> controller = Robolectric.buildActivity(ListeningActivity.class).create();
        EventBus.getDefault().post("before start");
        controller.start();
        EventBus.getDefault().post("started");
        controller.resume().pause().stop();
        EventBus.getDefault().post("after stop");

        List<String> received = controller.get().received;
        assertEquals(1, received.size());
        assertEquals("started", received.get(0));
    }
}
