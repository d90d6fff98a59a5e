/*
 * Tests the Bookmarks list and deleting bookmarks, one from its Article menu and all from the
 * list's menu. setUp bookmarks the first two news stories, so each test starts with two bookmark
 * rows and two image copies in content/perm.
 */
package com.obtanix.ponu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtanix.ponu.components.Story;
import com.obtanix.ponu.database.DatabaseHelper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    private PonuActivity main;
    private DatabaseHelper db;
    private File perm;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        main = Device.startFetched();
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        perm = new File(Environment.getExternalStorageDirectory(), "ponu/content/perm");
        // Each bookmark is made through the Article menu, as a user would make it.
        Device.choose(Device.article(PonuActivity.NEWS, 0), R.id.menu_bookmark);
        Device.choose(Device.article(PonuActivity.NEWS, 1), R.id.menu_bookmark);
    }

    @Test
    public void bookmarksListsTheSavedArticlesAndOneIsDeletedFromItsArticleMenu() throws Exception {
        main.findViewById(R.id.bookmarks_open).performClick();
        Bookmarks bookmarks = Device.follow(main);
        assertEquals(View.GONE, bookmarks.findViewById(R.id.bookmarks_empty_text).getVisibility());
        ListView list = (ListView) bookmarks.findViewById(R.id.bookmarks_items);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        // The expected texts are the first 20 characters of the title and the first 30 of the
        // text, each followed by "...".
        assertEquals("Princess Parade Draw...", text(row, R.id.bookmarks_title));
        assertEquals("The spring parade filled every...", text(row, R.id.bookmarks_snippet));
        assertEquals("Equestria Daily", text(row, R.id.bookmarks_type));

        // Opening a row starts Article on that bookmark.
        list.performItemClick(row, 0, 0);
        Article article = Device.follow(bookmarks);
        // Read before the delete, so its image path is still known afterwards.
        Story first = db.getAllArticle(PonuActivity.BOOKMARKS).get(0);
        Device.choose(article, R.id.menu_delete);

        assertEquals("Item Deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(article.isFinishing());
        // The image path begins with "perm/", so it is resolved against content, the folder above
        // perm.
        assertFalse(new File(perm.getParentFile(), first.getImgpath()).exists());
        Story left = db.getAllArticle(PonuActivity.BOOKMARKS).get(0);
        // The remaining bookmark, the second one saved, now reads back with id "0".
        assertEquals("0", left.getID());
        assertEquals("Library Opens Late Reading Room", left.getTitle());
        // A fresh Bookmarks screen lists the one left.
        assertEquals(1, ((ListView) Robolectric.setupActivity(Bookmarks.class).findViewById(R.id.bookmarks_items))
                .getAdapter().getCount());
    }

    @Test
    public void deleteAllBookmarksAfterYesRemovesTheirFilesAndRows() {
        // One image copy for each bookmark.
        assertEquals(2, perm.list().length);
        Bookmarks bookmarks = Robolectric.setupActivity(Bookmarks.class);
        Device.choose(bookmarks, R.id.bookmark_delete_all);
        // Answers yes in the confirm dialog; idling the looper runs what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, perm.list().length);
        assertEquals(0, db.getAllArticle(PonuActivity.BOOKMARKS).size());
        // With no rows left, the empty text shows.
        assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.bookmarks_empty_text).getVisibility());
        assertEquals("All Items Deleted", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Text of the view with this id within a row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
