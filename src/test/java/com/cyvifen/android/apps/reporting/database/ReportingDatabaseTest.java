package com.cyvifen.android.apps.reporting.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReportingDatabaseTest {
    private static final long DAY = 24 * 3600;

    /** Unix seconds of the given local hour on a fixed day (2026-03-10). */
    private static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.MARCH, 10, hour, minute);
        return c.getTimeInMillis() / 1000;
    }

    @Before
    public void freshDatabase() {
        ReflectionHelpers.setStaticField(ReportingDatabase.class, "instance", null);
    }

    @Test
    public void eventsOfADayGiveTheirReports() {
        ReportingDatabase.insertEvent(new ReportEvent("com.a", "Mail", at(9, 0), 60));
        ReportingDatabase.insertEvent(new ReportEvent("com.b", "", at(9, 30), 300));
        ReportingDatabase.insertEvent(new ReportEvent("com.a", "News", at(14, 0), 20));
        ReportingDatabase.insertEvent(new ReportEvent("com.c", null, at(9, 0) - DAY, 999));

        assertTrue(ReportingDatabase.hasEvents(at(12, 0)));
        assertEquals(at(9, 0), ReportingDatabase.getFirstEventTimeOfDay(at(23, 0)));
        assertEquals(at(14, 0), ReportingDatabase.getLatestEventTimeOfDay(at(1, 0)));
        assertEquals(at(9, 0) - DAY, ReportingDatabase.getFirstEventTime());

        ReportEvent.AppLastUsage[] last = ReportingDatabase.getLastUsedApps(at(12, 0), 5);
        assertEquals(2, last.length);
        assertEquals("com.a", last[0].packageName);
        assertEquals(at(14, 0), last[0].startTime);
        assertEquals(20, last[0].duration);

        ReportEvent.AppDuration[] top = ReportingDatabase.getTopAppsByDuration(at(12, 0), 1);
        assertEquals(1, top.length);
        assertEquals("com.b", top[0].packageName);
        assertEquals(300, top[0].duration);

        ReportEvent.HourlyUsage[] apps = ReportingDatabase.getHourlyAppUsage(at(12, 0));
        assertEquals(3, apps.length);
        assertEquals("14", apps[0].hour);
        assertEquals("com.b", apps[1].packageName);
        assertEquals("09", apps[1].hour);

        ReportEvent.HourlyUsage[] titles = ReportingDatabase.getHourlyTitleUsage(at(12, 0));
        assertEquals(2, titles.length);
        assertEquals("News", titles[0].title);
        assertEquals("Mail", titles[1].title);

        assertArrayEquals(new long[] {380}, ReportingDatabase.getRecentDailyDurations(at(12, 0)));
    }

    @Test
    public void aDayWithoutEventsHasNothing() {
        ReportingDatabase.insertEvent(new ReportEvent("com.a", "Mail", at(9, 0), 60));
        long nextDay = at(9, 0) + DAY;
        assertFalse(ReportingDatabase.hasEvents(nextDay));
        assertEquals(0, ReportingDatabase.getLatestEventTimeOfDay(nextDay));
        assertEquals(0, ReportingDatabase.getFirstEventTimeOfDay(nextDay));
        assertEquals(0, ReportingDatabase.getTopAppsByDuration(nextDay, 3).length);
        assertEquals(0, ReportingDatabase.getHourlyAppUsage(nextDay).length);
    }

    @Test
    public void oldDataIsDeletedThroughTheDayAndTotalsTwoWeeksBack() {
        ReportingDatabase.insertEvent(new ReportEvent("com.a", "Mail", at(9, 0) - 15 * DAY, 40));
        ReportingDatabase.getRecentDailyDurations(at(9, 0) - 15 * DAY);
        ReportingDatabase.insertEvent(new ReportEvent("com.a", "Mail", at(9, 0) - 5 * DAY, 50));
        ReportingDatabase.getRecentDailyDurations(at(9, 0) - 5 * DAY);
        ReportingDatabase.insertEvent(new ReportEvent("com.a", "Mail", at(9, 0) + DAY, 70));

        ReportingDatabase.deleteOldData(at(9, 0));

        assertFalse(ReportingDatabase.hasEvents(at(9, 0) - 5 * DAY));
        assertTrue(ReportingDatabase.hasEvents(at(9, 0) + DAY));
        // The total of 15 days back is gone, the one of 5 days back stays.
        assertArrayEquals(new long[] {50},
                ReportingDatabase.getInstance().dailyUsageDao().getRecentDurations(at(9, 0) - DAY));
    }
}
