/*
 * Exercises the Preference settings screen: a theme picked there restyling PonuActivity's row
 * headers, deleting all cached images, showing the last update time, and opening the About screen.
 * Device.reset starts each test from a fresh device state. The click helper taps an entry in the
 * settings list the way a user would, so each preference's own click handling runs.
 */
package com.obtanix.ponu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.obtanix.ponu.database.DatabaseHelper;

import java.io.File;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {

    @Before
    public void setUp() {
        Device.reset();
    }

    @Test
    public void aThemeChosenInSettingsShowsOnTheRowHeadersOnReturn() throws Exception {
        // No network, so the main screen builds without fetching and only the theme is under test.
        Device.connect(null);
        ActivityController<PonuActivity> main = Robolectric.buildActivity(PonuActivity.class).setup();
        main.get().findViewById(R.id.settings_open).performClick();
        // Device.follow hands back the settings activity that the button's click started.
        Preference settings = Device.follow(main.get());

        ((ListPreference) settings.findPreference("themes")).setValue("2");
        // The main activity is paused and resumed, as when returning from settings, and the header
        // backgrounds are checked only after that.
        main.pause().resume();

        // Theme value 2 maps to the cadence drawables for the row headers.
        assertEquals(R.drawable.box_news_cadence,
                shadowOf(main.get().findViewById(R.id.header_news).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.box_comics_cadence,
                shadowOf(main.get().findViewById(R.id.header_comics).getBackground()).getCreatedFromResId());
    }

    @Test
    public void deleteAllImagesRemovesTheCachedFilesAndTheirRows() throws Exception {
        Device.startFetched();
        File content = new File(Environment.getExternalStorageDirectory(), "ponu/content");
        // Ten cached thumbnails, five rows of two stories, before the delete.
        assertEquals(10, content.list().length);

        click(Robolectric.setupActivity(Preference.class), "DeleteAllImages");

        assertEquals(0, content.list().length);
        // The image rows are dropped along with the files, so the remote URL no longer finds a
        // cached image.
        assertNull(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .getExistingImg("http://feeds.example/ponu/img/news1.png"));
        assertEquals("All images have been deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lastUpdateShowsTheTimeOfTheLastUpdate() {
        Preference settings = Robolectric.setupActivity(Preference.class);
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putLong("updated-news", 1365148800123L).commit();

        click(settings, "LastNewsUpdate");

        // The toast shows day/month/year and time with milliseconds, formatted by SimpleDateFormat
        // in the default time zone, the same way the expected text is built.
        assertEquals("Last updated: " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(1365148800123L),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutOpensTheAboutScreenWhoseBackButtonClosesIt() throws Exception {
        Preference settings = Robolectric.setupActivity(Preference.class);
        click(settings, "AboutPref");

        // About is the activity started by the preference click. Its back button finishes only
        // About and leaves settings open.
        About about = Device.follow(settings);
        about.findViewById(R.id.about_back).performClick();
        assertTrue(about.isFinishing());
        assertFalse(settings.isFinishing());
    }

    /** Taps the preference with this key in the settings list. */
    private static void click(Preference settings, String key) {
        // Matches the list item to the preference by identity and clicks at its position. A key
        // not in the list clicks nothing, and the loop keeps scanning after a match.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, 0);
            }
        }
    }
}
