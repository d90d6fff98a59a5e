/*
 * Drives PonuActivity on a Robolectric device whose network, feeds and storage are set through
 * Device, checking the five category rows, the first-run overlay, fetching with thumbnail caching,
 * refresh failures, and the cache rules for app version and update age. Device.reset runs before
 * each test so every test starts from a known device state. Most tests then call
 * Device.startFetched to get an activity whose rows are already filled. Refreshes are started by
 * calling the SwipeRefreshLayout's private listener directly and then running the main looper, so
 * toasts and row updates posted back to the main thread are visible to the assertions.
 */
package com.obtanix.ponu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtanix.ponu.components.Story;
import com.obtanix.ponu.database.DatabaseHelper;
import com.obtanix.ponu.webservices.PonuWebService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PonuActivityTest {

    /**
     * Header and list view ids in row order: news, entertainment, music, fan fiction, comics.
     * Index i of HEADERS labels index i of ROWS, and the first test relies on that pairing.
     */
    private static final int[] HEADERS = {R.id.header_news, R.id.header_entertainment, R.id.header_music,
            R.id.header_fanfic, R.id.header_comics};
    private static final int[] ROWS = {R.id.listview, R.id.listview_entertainment, R.id.listview_music,
            R.id.listview_fanfic, R.id.listview_comics};

    @Before
    public void setUp() {
        Device.reset();
    }

    @Test
    public void startShowsFiveRowsAndTheFirstRunOverlayUntilDismissed() {
        // With no network the activity still builds its layout, so this test checks the static
        // screen without any fetched stories.
        Device.connect(null);
        PonuActivity activity = Robolectric.buildActivity(PonuActivity.class).setup().get();

        String[] names = {"News", "Entertainment", "Music", "Fan Fiction", "Comics"};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], ((TextView) activity.findViewById(HEADERS[i])).getText().toString());
            assertNotNull(activity.findViewById(ROWS[i]));
        }
        assertNotNull(activity.findViewById(R.id.bookmarks_open));
        assertNotNull(activity.findViewById(R.id.settings_open));

        // After dismissing, the overlay's button is no longer found in the view tree, not merely
        // hidden, so findViewById returns null.
        activity.findViewById(R.id.firstRunDismiss).performClick();
        assertNull(activity.findViewById(R.id.firstRunDismiss));
    }

    @Test
    public void firstLaunchFetchesEveryCategoryAndCachesItsThumbnails() throws Exception {
        PonuActivity activity = Device.startFetched();

        HorizontalTiles news = (HorizontalTiles) activity.findViewById(R.id.listview);
        assertEquals("Princess Parade Draws Record Crowd", ((Story) news.getAdapter().getItem(0)).getTitle());
        for (int row : ROWS) {
            assertEquals(2, ((HorizontalTiles) activity.findViewById(row)).getAdapter().getCount());
        }
        // Five rows of two stories each give ten cached thumbnails: 5 × 2 = 10 files in
        // ponu/content.
        File content = new File(Environment.getExternalStorageDirectory(), "ponu/content");
        assertEquals(10, content.list().length);
        // The first tile's bitmap must have been decoded from the cached file named by the story's
        // image path, which shows the tile reads the local copy.
        ImageView thumbnail = (ImageView) news.getChildAt(0).findViewById(R.id.thumbnail_image);
        assertEquals(new File(content, ((Story) news.getAdapter().getItem(0)).getImgpath()).getPath(),
                shadowOf(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()).getCreatedFromPath());
        assertEquals("Princess Parade Draws Record Crowd",
                ((TextView) news.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void refreshOfflineOrWifiOnlyOnMobileKeepsTheStoredRowsWithAToast() throws Exception {
        PonuActivity activity = Device.startFetched();

        // With connect(null) the refresh finds no network and gives its toast, and the two stored
        // news rows stay in the database.
        Device.connect(null);
        pullToRefresh(activity);
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, DatabaseHelper.getInstance(activity).getAllArticle(PonuActivity.NEWS).size());

        // A mobile connection with the wifiOnly preference on gives a different toast, which
        // points the user to settings.
        Device.connect("MOBILE");
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("wifiOnly", true).commit();
        pullToRefresh(activity);
        assertEquals("No Wifi network found. Go to settings to disable Wifi Only.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedFetchKeepsTheStoredRows() throws Exception {
        PonuActivity activity = Device.startFetched();

        // This refresh runs outside any Device.Feeds block and is expected to fail. Device.settle
        // lets the background work end and its result reach the main thread before the checks.
        pullToRefresh(activity);
        Device.settle();

        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((HorizontalTiles) activity.findViewById(R.id.listview_music)).getAdapter().getCount());
        assertEquals(2, DatabaseHelper.getInstance(activity).getAllArticle(PonuActivity.MUSIC).size());
    }

    @Test
    public void anEmptyFetchEmptiesItsRowOnlyOnTheMainThread() throws Exception {
        PonuActivity activity = Device.startFetched();
        // An Atom feed with no entries, set as the music URL through reflection, so only the music
        // row gets an empty result.
        File empty = File.createTempFile("empty", ".xml");
        Files.write(empty.toPath(), "<feed xmlns='http://www.w3.org/2005/Atom'/>".getBytes());
        ((PonuWebService) ReflectionHelpers.getField(activity, "ponuWebService")).PONU_MUSIC = empty.toURI().toString();
        HorizontalTiles music = (HorizontalTiles) activity.findViewById(R.id.listview_music);
        // Baseline plus five: the loop below waits until five more tasks than before the refresh
        // have completed on the shared AsyncTask pool.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long fetched = pool.getCompletedTaskCount() + 5;

        try (Device.Feeds feeds = new Device.Feeds()) {
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                    activity.findViewById(R.id.mainScrollView), "mListener")).onRefresh();
            // Busy-waits without idling the main looper, so the background tasks have finished but
            // anything they post to the main thread is still queued.
            while (pool.getCompletedTaskCount() < fetched) {
                Thread.sleep(20);
            }
            // At this point the row's child count must still match its adapter. The empty result
            // must not have changed the adapter from the background thread; only settle delivers
            // it.
            assertEquals(music.getCount(), music.getAdapter().getCount());
            Device.settle();
        }
        // After settle the empty feed has reached the main thread and cleared the music row.
        assertEquals(0, music.getAdapter().getCount());
    }

    @Test
    public void aNewAppVersionWipesTheCacheAndRefetchesButKeepsBookmarks() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // One old news story, plus one story under category -1, which the test name treats as a
        // bookmark that must survive the wipe.
        db.addArticle(PonuActivity.NEWS, "Old story", "text", "http://x/old.png", "", "2012-01-01T00:00:00Z", "a", "http://x/old");
        db.addArticle(-1, "Saved story", "text", "perm/1-a.png", "", "January 01, 2012", "a", "http://x/saved");
        File stale = new File(Environment.getExternalStorageDirectory(), "ponu/content/stale.png");
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        // An appVersion of 3, which the test expects to count as a different version, makes
        // startup delete the cached files and the news rows and refetch, while the category -1 row
        // is kept.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("appVersion", 3).putLong("updated-news", 1).commit();

        Device.startFetched();

        assertFalse(stale.exists());
        assertEquals("Princess Parade Draws Record Crowd", db.getAllArticle(PonuActivity.NEWS).get(0).getTitle());
        assertEquals(2, db.getAllArticle(PonuActivity.NEWS).size());
        assertEquals("Saved story", db.getAllArticle(-1).get(0).getTitle());
    }

    @Test
    public void storiesYoungerThanUpdateFreqHoursAreOnlyReloadedAndOlderOnesRefetched() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.addArticle(PonuActivity.NEWS, "Old story", "text", "http://x/old.png", "", "2012-01-01T00:00:00Z", "a", "http://x/old");
        // Current version and a news update two hours ago (2 × 3600000 ms = 2 h). The first start
        // keeps the old story, so the default update frequency treats that age as fresh.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("appVersion", PonuActivity.APP_VERSION)
                .putLong("updated-news", System.currentTimeMillis() - 2 * 3600000).commit();

        Device.startFetched();
        assertEquals("Old story", db.getAllArticle(PonuActivity.NEWS).get(0).getTitle());

        // With updateFreq set to 1 hour, the same two-hour-old update is now stale, so the next
        // start refetches and the feed's first title replaces the old one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("updateFreq", "1").commit();
        Device.startFetched();
        assertEquals("Princess Parade Draws Record Crowd", db.getAllArticle(PonuActivity.NEWS).get(0).getTitle());
    }

    /**
     * Fires the refresh listener kept in SwipeRefreshLayout's private mListener field, as a swipe
     * would. It then idles the main looper so any toast or row update already posted is processed.
     * Work still running in the background is not waited for.
     */
    private static void pullToRefresh(PonuActivity activity) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.mainScrollView);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
