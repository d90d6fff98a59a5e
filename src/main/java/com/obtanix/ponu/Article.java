/*
 * Shows the articles of one category in a swipeable pager, opening on the page passed in the
 * intent. The action bar menu works on whichever article the pager shows at the time of the tap.
 * That article can be bookmarked, shared, opened in the preview screen or deleted. Bookmarking
 * copies the story's image into a "perm" folder and adds a copy of the row under the bookmarks
 * category. Deleting removes the bookmark row and its image.
 */
package com.obtanix.ponu;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obtanix.ponu.components.Story;
import com.obtanix.ponu.database.DatabaseHelper;
import com.obtanix.ponu.webservices.MediaManager;
import com.obtanix.ponu.webview.PreviewWebView;

import java.io.File;

public class Article extends SherlockFragmentActivity
{

	/**
	 * Category read from the "catNum" extra. It picks the menu and is passed to each page and each
	 * database lookup.
	 */
	private int catNumber = 0;
	private int currPage = 0;
	private ViewPager pager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article);

		Bundle extrasCat = getIntent().getExtras();
		catNumber = extrasCat.getInt("catNum");
		currPage = extrasCat.getInt("currPage");

		// One page per row in this category. Each pager position becomes the index handed to
		// getEachArticle, so positions 0 to numArticles-1 cover the table.
		int numArticles = (int) DatabaseHelper.getInstance(this).getSizeOfTableWithCategory(catNumber);

		pager = (ViewPager) findViewById(R.id.pager);
		FragmentManager fm = getSupportFragmentManager();
		ArticleFragmentAdapter pagerAdapter = new ArticleFragmentAdapter(fm, numArticles, catNumber, currPage);
		pager.setAdapter(pagerAdapter);

		// Set after the adapter so the pager opens on the tapped article instead of page 0.
		pager.setCurrentItem(currPage);

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#48b8ff")));
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.ponu_s);
		actionBar.setTitle("");
		actionBar.setDisplayHomeAsUpEnabled(true);

	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();

		// The bookmarks category gets its own menu resource, which holds the delete action. Every
		// other category gets the article menu.
		if (catNumber != PonuActivity.BOOKMARKS) {
			inflater.inflate(R.layout.menu_article, menu);
		}
		else {
			inflater.inflate(R.layout.menu_bookmark, menu);

		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{

		// Looked up by the pager's current item, not currPage, so actions hit the page the user
		// has swiped to. If no story is found, no menu action runs, not even home, and true is
		// still returned.
		Story story = DatabaseHelper.getInstance(this).getEachArticle(catNumber, pager.getCurrentItem());

		if (story != null) {

			switch (item.getItemId()) {
				case android.R.id.home:
					this.finish();
				break;
				case R.id.menu_bookmark:

					try {
						// The image is copied from /ponu/content into /ponu/content/perm. Any
						// exception during the copy is ignored, and the bookmark row below is
						// still added.
						File sdCard = Environment.getExternalStorageDirectory();
						File dirOld = new File(sdCard.getAbsolutePath() + "/ponu/content");
						File dirNew = new File(sdCard.getAbsolutePath() + "/ponu/content/perm");

						dirNew.mkdirs();
						MediaManager m = new MediaManager();
						File origFile = new File(dirOld, story.getImgpath());
						File newFile = new File(dirNew, story.getImgpath());
						m.copy(origFile, newFile);
					} catch (Exception e) {
					}

					// The stored image path gets a "perm/" prefix. Readers that prepend
					// "/ponu/content/" then find the copy: "a.jpg" is stored as "perm/a.jpg" and
					// resolves to /ponu/content/perm/a.jpg.
					DatabaseHelper.getInstance(getApplicationContext()).addArticle(PonuActivity.BOOKMARKS, story.getTitle(), story.getContent(), "perm/" + story.getImgpath(), story.getSource(), story.getPubdate(),
							story.getAuthor(), story.getLink());

					Toast.makeText(this, "Article Saved", Toast.LENGTH_LONG).show();

				break;
				case R.id.menu_share:
					shareIt(story);
				break;
				case R.id.menu_open:

					Intent i = new Intent(this, PreviewWebView.class);

					i.putExtra("articleURL", story.getLink());
					i.putExtra("imgURL", story.getImgpath());
					// Here the preview is always told it is online, unlike the image tap in
					// ArticleFragment, which checks the network and preferences.
					i.putExtra("isConnected", 1);
					startActivity(i);

				break;
				case R.id.menu_delete:

					// For a bookmark the stored path already holds "perm/", so this deletes
					// /ponu/content/perm/<name>, the copy made when bookmarking.
					File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ponu/content");
					dir.mkdirs();
					String filepath = dir + "/" + story.getImgpath();
					File tFile = new File(filepath);
					tFile.delete();
					DatabaseHelper.getInstance(getApplicationContext()).deleteBookmarkedArticle(story);

					Toast.makeText(this, "Item Deleted", Toast.LENGTH_LONG).show();

					// The pager's page count was fixed in onCreate, so the screen closes after the
					// row is removed.
					this.finish();
				break;
			}
		}
		return true;
	}

	private void shareIt(Story story)
	{
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");

		if (story != null) {
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Share Article");
			// For a title T and link L the text reads "Check this out - T  - L".
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Check this out - " + story.getTitle() + "  - " + story.getLink());
		}
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}
}
