/*
 * Drives the daily download end to end: PonuActivity schedules a repeating alarm, its pending
 * intent reaches the receiver, which starts BackgroundDownloader, and the downloader's run is
 * checked against the local hour and the time of the last update. The clock's hour is set through
 * the default time zone, which is restored after each test.
 */
package com.obtanix.ponu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obtanix.ponu.database.DatabaseHelper;
import com.obtanix.ponu.service.BackgroundDownloader;

import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private final TimeZone zone = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() {
        Device.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void theDailyAlarmInTheSixOClockHourFetchesAndStoresEveryCategory() throws Exception {
        // The launch runs offline with no feed server up, so every story counted below comes from
        // the alarm's run.
        Device.connect(null);
        Robolectric.buildActivity(PonuActivity.class).setup();
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        Device.connect("WIFI");
        localHour(6);
        try (Device.Feeds feeds = new Device.Feeds()) {
            alarm.operation.send();
            // Idling the main looper delivers the broadcast; startDownloader then runs the service
            // that the receiver started.
            shadowOf(Looper.getMainLooper()).idle();
            startDownloader();
        }

        for (int category = 0; category < PonuActivity.NUMBER_OF_CATEGORIES; category++) {
            assertEquals(2, DatabaseHelper.getInstance(app).getAllArticle(category).size());
        }
        assertEquals(10, new File(Environment.getExternalStorageDirectory(), "ponu/content").list().length);
    }

    @Test
    public void theDownloaderSkipsOtherHoursAndUpdatesWithinThreeHoursOfTheLast() throws Exception {
        try (Device.Feeds feeds = new Device.Feeds()) {
            // At seven o'clock local time the service is started but must store nothing.
            localHour(7);
            app.startService(new Intent(app, BackgroundDownloader.class));
            startDownloader();

            localHour(6);
            // Back in the six o'clock hour, a last update two hours ago is still within three
            // hours, so this run must also skip.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putLong("updated-news", System.currentTimeMillis() - 2 * 3600000).commit();
            app.startService(new Intent(app, BackgroundDownloader.class));
            startDownloader();
        }
        assertEquals(0, DatabaseHelper.getInstance(app).getAllArticle(PonuActivity.NEWS).size());
    }

    /** The device runs the service that was started last. */
    private void startDownloader() throws InterruptedException {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundDownloader.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1; settle then waits for the service's AsyncTasks and what they
        // post.
        Robolectric.buildService(BackgroundDownloader.class, started).create().startCommand(0, 1);
        Device.settle();
    }

    /** Puts the device in the time zone where it is now the given hour. */
    private static void localHour(int hour) {
        // The offset from UTC that makes the local hour come out right: UTC hour 14 and hour 7
        // give floorMod(-7, 24) = 17, above 12, so UTC-7; UTC hour 20 and hour 6 give +10.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 12 ? offset - 24 : offset)));
    }
}
