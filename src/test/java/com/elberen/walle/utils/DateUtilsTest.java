package com.elberen.walle.utils;

import android.app.Application;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.DateFormat;

import static org.junit.Assert.assertEquals;

/** The older buckets of the times that the inbox and the thread show; the recent ones run in the thread tests. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateUtilsTest {

    @Test
    public void earlierThisWeekShowsTheDayAndOlderShowsTheDate() {
        Application app = RuntimeEnvironment.getApplication();
        DateTime threeDaysAgo = new DateTime().minusDays(3).withTime(15, 4, 0, 0);
        assertEquals(threeDaysAgo.dayOfWeek().getAsShortText() + " 3:04 PM",
                DateUtils.formatForDisplay(app, DateUtils.toIso8601String(threeDaysAgo)).toString());

        DateTime tenDaysAgo = new DateTime().minusDays(10);
        assertEquals(DateFormat.getDateInstance().format(tenDaysAgo.toDate()),
                DateUtils.formatForDisplay(app, DateUtils.toIso8601String(tenDaysAgo)).toString());
    }

    @Test
    public void aStampWithMillisecondsAndZParses() {
        assertEquals(1451649600123L, DateUtils.fromIso8601String("2016-01-01T12:00:00.123Z").getMillis());
    }
}
