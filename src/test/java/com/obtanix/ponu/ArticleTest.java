/*
 * Exercises the Article screen on stories that Device.startFetched stores from the feed server:
 * opening from a tile, bookmarking, sharing, previewing the link or the cached image, read-more
 * links and the music player. Most tests build Article straight from an intent with a category and
 * page, act on its menu or page views, then check the activity it asked for, a toast or the
 * database.
 */
package com.obtanix.ponu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtanix.ponu.components.Story;
import com.obtanix.ponu.database.DatabaseHelper;
import com.obtanix.ponu.webview.ArticleWebView;
import com.obtanix.ponu.webview.PreviewWebView;
import com.obtanix.ponu.webview.ZoomableImageView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    /**
     * The first news story's link, expected alike from share, preview and read more.
     */
    private static final String PARADE = "http://feeds.example/equestriadaily/2013/03/parade";

    private PonuActivity main;
    private DatabaseHelper db;
    private File content;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        // Each test starts after the first launch's fetch, so the news and music categories
        // already hold stories and cached images.
        main = Device.startFetched();
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        content = new File(Environment.getExternalStorageDirectory(), "ponu/content");
    }

    @Test
    public void tappingATileOpensArticleAtThatStoryAndASwipeShowsTheOther() throws Exception {
        HorizontalTiles news = (HorizontalTiles) main.findViewById(R.id.listview);
        // The second tile, tapped at its centre, should open Article on page 1, the second story.
        View tile = news.getChildAt(1);
        tap(news, (tile.getLeft() + tile.getRight()) / 2f, (tile.getTop() + tile.getBottom()) / 2f);

        // The activity that the tap asked for is built from its intent.
        Article article = Device.follow(main);
        assertEquals("Library Opens Late Reading Room", text(Device.page(article, 1), R.id.articletitle));

        ((ViewPager) article.findViewById(R.id.pager)).setCurrentItem(0);
        View page = Device.page(article, 0);
        assertEquals("Equestria Daily", text(page, R.id.articlesource));
        assertEquals("Princess Parade Draws Record Crowd", text(page, R.id.articletitle));
        // The info line joins the author and the stored date with " / ".
        assertEquals("Sethisto / March 05, 2013", text(page, R.id.articleinfo));
        assertTrue(text(page, R.id.articletext).startsWith("The spring parade"));
        assertEquals("Read more.", text(page, R.id.articlereadmore));
    }

    @Test
    public void bookmarkingCopiesTheImageToPermAndAddsABookmarkRow() throws Exception {
        // Bookmarks the first news story from its Article menu.
        Device.choose(Device.article(PonuActivity.NEWS, 0), R.id.menu_bookmark);

        Story original = db.getAllArticle(PonuActivity.NEWS).get(0);
        Story saved = db.getAllArticle(PonuActivity.BOOKMARKS).get(0);
        assertEquals(original.getTitle(), saved.getTitle());
        // The bookmark's image is the news image's name under "perm/", and the copy must exist as
        // a file under the cache folder.
        assertEquals("perm/" + original.getImgpath(), saved.getImgpath());
        assertTrue(new File(content, saved.getImgpath()).isFile());
        assertEquals("Article Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheLinkThroughAChooser() throws Exception {
        Article article = Device.article(PonuActivity.NEWS, 0);
        Device.choose(article, R.id.menu_share);

        // Share starts a chooser whose title is "Share via" and whose wrapped intent carries the
        // text.
        Intent chooser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected text is "Check this out - ", the title, two spaces and a dash, then the
        // link.
        assertEquals("Check this out - Princess Parade Draws Record Crowd  - " + PARADE,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void previewLoadsTheLinkOnline() throws Exception {
        Article article = Device.article(PonuActivity.NEWS, 0);
        Device.choose(article, R.id.menu_open);

        // The menu item starts PreviewWebView, which must load the story's link.
        PreviewWebView preview = Device.follow(article);
        WebView web = (WebView) preview.findViewById(R.id.customWebView);
        assertEquals(PARADE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void previewShowsTheCachedImageOfflineOrWithPreviewOnly() throws Exception {
        // Two cases: offline with the preference off, and on Wi-Fi with openImagesPreviewOnly on;
        // each must show the cached image, not the web view.
        for (boolean previewOnly : new boolean[] {false, true}) {
            Device.connect(previewOnly ? "WIFI" : null);
            Article article = Device.article(PonuActivity.NEWS, 0);
            PreferenceManager.getDefaultSharedPreferences(article).edit()
                    .putBoolean("openImagesPreviewOnly", previewOnly).commit();
            Device.page(article, 0).findViewById(R.id.articleimage).performClick();

            PreviewWebView preview = Device.follow(article);
            ZoomableImageView image = (ZoomableImageView) preview.findViewById(R.id.defaultZoomImageView);
            assertEquals(View.VISIBLE, image.getVisibility());
            assertEquals(View.GONE, preview.findViewById(R.id.customWebView).getVisibility());
            String cached = new File(content, db.getAllArticle(PonuActivity.NEWS).get(0).getImgpath()).getPath();
            // The shown bitmap must have been decoded from the news story's cached file.
            assertEquals(cached, shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath());
        }
    }

    @Test
    public void aMusicArticlesImageOpensItsLinkOutsideWhenOnline() throws Exception {
        // Wi-Fi is connected by Device.reset, so the music image hands the track link to an
        // outside ACTION_VIEW activity.
        Article article = Device.article(PonuActivity.MUSIC, 0);
        Device.page(article, 0).findViewById(R.id.articleimage).performClick();

        Intent outside = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://feeds.example/eqbeats/track/101", outside.getDataString());
    }

    @Test
    public void readMoreOpensTheLinkInArticleWebViewAndANonWebLinkGivesAToast() throws Exception {
        Article article = Device.article(PonuActivity.NEWS, 0);
        TextView readMore = (TextView) Device.page(article, 0).findViewById(R.id.articlereadmore);
        ((Spanned) readMore.getText()).getSpans(0, readMore.length(), URLSpan.class)[0].onClick(readMore);

        // Clicking the read-more text's URL span starts an intent that resolves to ArticleWebView,
        // which is then built from it.
        Intent view = shadowOf(article).getNextStartedActivity();
        assertEquals(ArticleWebView.class.getName(),
                article.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ArticleWebView web = Robolectric.buildActivity(ArticleWebView.class, view).setup().get();
        assertEquals(PARADE, shadowOf((WebView) web.findViewById(R.id.customWebView)).getLastLoadedUrl());

        // A link that is not a web address must end in the toast.
        view.setData(android.net.Uri.parse("myscheme://ftp://feeds.example/file"));
        Robolectric.buildActivity(ArticleWebView.class, view).setup();
        assertEquals(":( Nothing to display unfortunately.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playStreamsTheEqbeatsLinkPausesAndResumesWithTheSeekBarFollowing() throws Exception {
        // Registers a 60000 ms track at the stream URL, the track link plus "/vorbis?stream=1", so
        // the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://feeds.example/eqbeats/track/101/vorbis?stream=1"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<Article> screen = Robolectric.buildActivity(Article.class, new Intent(
                RuntimeEnvironment.getApplication(), Article.class).putExtra("catNum", PonuActivity.MUSIC)).setup();
        View page = Device.page(screen.get(), 0);
        SeekBar seekbar = (SeekBar) page.findViewById(R.id.audio_seekbar);

        page.findViewById(R.id.audio_seekbar_play).performClick();
        // Two seconds on the looper's clock let preparation and playback run; the seek bar's
        // maximum becomes the 60000 ms duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(60000, seekbar.getMax());
        ArticleFragment fragment = (ArticleFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // The fragment's private player is read so buffering can be reported as the player would
        // report it.
        MediaPlayer player = ReflectionHelpers.getField(fragment, "mediaPlayer");
        fragment.onBufferingUpdate(player, 50);
        // Buffering at 50 percent of 60000 ms puts the secondary progress at 30000.
        assertEquals(30000, seekbar.getSecondaryProgress());
        assertEquals(View.GONE, page.findViewById(R.id.audio_seekbar_loading).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.audio_seekbar_pause).getVisibility());
        int playing = seekbar.getProgress();
        // After two seconds of play the progress has moved at least 1000 ms.
        assertTrue(playing >= 1000);

        page.findViewById(R.id.audio_seekbar_pause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, page.findViewById(R.id.audio_seekbar_play).getVisibility());
        int paused = seekbar.getProgress();
        // While paused, two seconds move the progress by less than 500 ms.
        assertTrue(paused - playing < 500);

        page.findViewById(R.id.audio_seekbar_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Resuming carries on from the paused position.
        assertTrue(seekbar.getProgress() >= paused + 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Sixty more seconds run past the end of the track, and the play button is back.
        assertEquals(View.VISIBLE, page.findViewById(R.id.audio_seekbar_play).getVisibility());

        screen.pause().stop().destroy();
        // Destroying the screen must release the player to the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /**
     * Text of the view with this id within a page.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Taps by a down and an up event at the same point, 50 ms apart.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // the row's scroll to the tapped tile runs on the device's clock, which stands still unless moved
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }
}
