/*
 * Tests DatabaseHelper directly on a fresh database: how stories are numbered and dated, which
 * deletes spare bookmarks, how image flags track images that a refetch no longer uses, and when a
 * story keeps no image name. Every story goes in through addArticle by way of the add helper.
 */
package com.obtanix.ponu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.obtanix.ponu.components.Story;
import com.obtanix.ponu.database.DatabaseHelper;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private static final int NEWS = PonuActivity.NEWS, MUSIC = PonuActivity.MUSIC, BOOKMARKS = PonuActivity.BOOKMARKS;

    private DatabaseHelper db;

    @Before
    public void setUp() {
        Device.reset();
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void idsCountFromZeroInEachCategoryAndFeedDatesAreStoredWithTheMonthName() {
        add(NEWS, "First", "http://x/a.png", "2013-03-05T09:30:00Z");
        add(NEWS, "Second", "http://x/b.png", "2013-12-31T09:30:00Z");
        add(MUSIC, "Song", "http://x/c.png", "2013-01-02T09:30:00Z");
        // A bookmark arrives with its date already written out and its image under "perm/", and
        // both are kept as given.
        add(BOOKMARKS, "Saved", "perm/1-a.png", "March 05, 2013");

        List<Story> news = db.getAllArticle(NEWS);
        assertEquals("0", news.get(0).getID());
        assertEquals("1", news.get(1).getID());
        assertEquals("March 05, 2013", news.get(0).getPubdate());
        // Feed dates in ISO form read back as month name, day and year: "2013-12-31T09:30:00Z"
        // becomes "December 31, 2013".
        assertEquals("December 31, 2013", news.get(1).getPubdate());
        assertEquals("0", db.getAllArticle(MUSIC).get(0).getID());
        // getEachArticle finds a story by its id within the category.
        assertEquals("Second", db.getEachArticle(NEWS, 1).getTitle());
        Story saved = db.getAllArticle(BOOKMARKS).get(0);
        assertEquals("0", saved.getID());
        assertEquals("March 05, 2013", saved.getPubdate());
        assertEquals("perm/1-a.png", saved.getImgpath());
    }

    @Test
    public void theDeletesThatSpareBookmarksKeepThemAndDeleteAllBookmarksRemovesOnlyThem() {
        add(NEWS, "Story", "http://x/a.png", "2013-03-05T09:30:00Z");
        add(BOOKMARKS, "Saved", "perm/1-a.png", "March 05, 2013");

        // All three deletes leave the bookmark, and the news story's image row is gone.
        db.deleteAllInCategory(NEWS);
        db.deleteAllImagesExceptBookmarks();
        db.deleteAllExceptBookmarks();
        assertEquals("Saved", db.getAllArticle(BOOKMARKS).get(0).getTitle());
        assertNull(db.getExistingImg("http://x/a.png"));

        add(NEWS, "Story", "http://x/a.png", "2013-03-05T09:30:00Z");
        // deleteAllBookmarks removes the bookmark and leaves the re-added news story.
        db.deleteAllBookmarks();
        assertEquals(0, db.getAllArticle(BOOKMARKS).size());
        assertEquals(1, db.getAllArticle(NEWS).size());
    }

    @Test
    public void aRefetchFlagsOnlyTheImagesThatNoStoryUsesAnyMore() {
        add(NEWS, "Kept", "http://x/kept.png", "2013-03-05T09:30:00Z");
        add(NEWS, "Dropped", "http://x/dropped.png", "2013-03-05T09:30:00Z");
        String kept = db.getExistingImg("http://x/kept.png");
        String dropped = db.getExistingImg("http://x/dropped.png");
        // An image name is one to four digits, a dash and the URL's file name.
        assertTrue(kept.matches("\\d{1,4}-kept\\.png"));

        // Flag the category's images, clear its stories and fetch again: re-adding the kept URL
        // reuses its name and leaves only the dropped image flagged.
        db.setAllFlags(NEWS);
        db.deleteAllInCategory(NEWS);
        add(NEWS, "Kept", "http://x/kept.png", "2013-03-05T09:30:00Z");

        assertEquals(kept, db.getAllArticle(NEWS).get(0).getImgpath());
        assertEquals(Collections.singletonList(dropped), db.getAllFlaggedImages(NEWS));
        // Deleting the flagged images removes only the dropped one's row.
        db.deleteAllFlaggedImages(NEWS);
        assertNull(db.getExistingImg("http://x/dropped.png"));
        assertNotNull(db.getExistingImg("http://x/kept.png"));
    }

    @Test
    public void withNoImagesOrNoImageUrlAStoryKeepsNoImageName() {
        // A story with no image URL keeps no name, and with the noImages preference on, neither
        // does one with a URL, nor is an image row made.
        add(NEWS, "Bare", null, "2013-03-05T09:30:00Z");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("noImages", true).commit();
        add(NEWS, "Story", "http://x/a.png", "2013-03-05T09:30:00Z");

        assertNull(db.getAllArticle(NEWS).get(0).getImgpath());
        assertNull(db.getAllArticle(NEWS).get(1).getImgpath());
        assertNull(db.getExistingImg("http://x/a.png"));
    }

    private void add(int category, String title, String image, String date) {
        db.addArticle(category, title, "text", image, "Source", date, "Author", "http://x/" + title);
    }
}
