/*
 * Builds PonuActivity while Device.Feeds serves the sample feeds and waits for the fetches with
 * Device.settle. It then prints each row's header, followed by every tile's title and whether that
 * tile shows a thumbnail.
 */
package com.obtanix.ponu;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtanix.ponu.components.Story;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: gives the Robolectric device Wi-Fi, has the feed stand-in serve the sample
 * feeds, launches PonuActivity and prints what its main screen shows.
 * Run: mvn -B test -Dtest=PonuStart
 */
@RunWith(RobolectricTestRunner.class)
public class PonuStart {

    @Test
    public void start() throws Exception {
        Device.reset();
        PonuActivity activity;
        // The activity must be built inside the block so its startup fetches get the served feeds,
        // and settle runs before the block closes them.
        try (Device.Feeds feeds = new Device.Feeds()) {
            activity = Robolectric.buildActivity(PonuActivity.class).setup().get();
            Device.settle();
        }
        int[][] rows = {{R.id.header_news, R.id.listview}, {R.id.header_entertainment, R.id.listview_entertainment},
                {R.id.header_music, R.id.listview_music}, {R.id.header_fanfic, R.id.listview_fanfic},
                {R.id.header_comics, R.id.listview_comics}};
        for (int[] row : rows) {
            System.out.println("== " + ((TextView) activity.findViewById(row[0])).getText());
            HorizontalTiles tiles = (HorizontalTiles) activity.findViewById(row[1]);
            for (int i = 0; i < tiles.getChildCount(); i++) {
                View tile = tiles.getChildAt(i);
                // Child indices count from the first visible position, so adding it maps tile i
                // back to the story at that adapter position.
                Story story = (Story) tiles.getAdapter().getItem(tiles.getFirstVisiblePosition() + i);
                // A tile counts as having a thumbnail only when its ImageView holds a drawable and
                // the story's image file exists under ponu/content.
                boolean thumbnail = ((ImageView) tile.findViewById(R.id.thumbnail_image)).getDrawable() != null
                        && new File(Environment.getExternalStorageDirectory(), "ponu/content/" + story.getImgpath()).isFile();
                System.out.println("   " + ((TextView) tile.findViewById(R.id.title)).getText()
                        + (thumbnail ? "  [thumbnail " + story.getImgpath() + "]" : "  [no thumbnail]"));
            }
        }
    }
}
