/*
 * Lists the bookmarked articles and reloads them from the database each time the screen resumes.
 * Tapping a row opens Article on the bookmarks category at that row's position. "Delete All" asks
 * for confirmation, then deletes each bookmark's image file and all bookmark rows, and reloads the
 * list. Each row shows a shortened title, a snippet and the source. Its thumbnail is decoded from
 * the image path by a BitmapDecoderTask.
 */
package com.obtanix.ponu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obtanix.ponu.components.Story;
import com.obtanix.ponu.database.DatabaseHelper;
import com.obtanix.ponu.util.BitmapDecoderTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Bookmarks extends SherlockActivity
{

	private TextView noBookmarksTextView;
	private ListView bookmarksListView;
	private BookmarksAdapter bookmarksAdapter;
	/**
	 * Replaced wholesale by refreshBookmarks. The adapter and the delete loop always read the
	 * current list.
	 */
	private List<Story> bookmarks;
	/**
	 * External storage root. Image paths are resolved under its /ponu/content folder.
	 */
	private File sdCard;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks);

		bookmarks = new ArrayList<Story>();
		bookmarksAdapter = new BookmarksAdapter();
		sdCard = Environment.getExternalStorageDirectory();

		noBookmarksTextView = (TextView) findViewById(R.id.bookmarks_empty_text);

		bookmarksListView = (ListView) findViewById(R.id.bookmarks_items);
		bookmarksListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				Intent i = new Intent(getApplicationContext(), Article.class);
				Bundle dataBundle = new Bundle();
				dataBundle.putInt("catNum", PonuActivity.BOOKMARKS);
				// The row position becomes the pager page in Article, which uses it as the index
				// into the bookmarks category. This only works if the list order matches that
				// index.
				dataBundle.putInt("currPage", position);
				i.putExtras(dataBundle);
				startActivity(i);
			}
		});

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#48b8ff")));
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.ponu_s);
		actionBar.setTitle("");
		actionBar.setDisplayHomeAsUpEnabled(true);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloading here makes deletions done in Article show up after returning to this list.
		refreshBookmarks();
	}

	private void refreshBookmarks()
	{
		bookmarks = DatabaseHelper.getInstance(getApplicationContext()).getAllArticle(PonuActivity.BOOKMARKS);
		if (bookmarks.size() == 0) {
			noBookmarksTextView.setVisibility(View.VISIBLE);
		}
		else {
			noBookmarksTextView.setVisibility(View.GONE);
		}

		// Setting the adapter again makes the list re-read the newly loaded list.
		bookmarksListView.setAdapter(bookmarksAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.layout.menu_bookmarks, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
			break;

			case R.id.bookmark_delete_all:
				new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Delete All").setMessage("Are you sure you want to delete all your bookmarks?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								Story s;
								File dir = new File(sdCard.getAbsolutePath() + "/ponu/content");
								dir.mkdirs();

								// Bookmarks added through Article store "perm/<name>", so each
								// file deleted is the copy under /ponu/content/perm.
								for (int k = 0; k < bookmarks.size(); k++) {
									s = bookmarks.get(k);
									String filepath = dir + "/" + s.getImgpath();
									File tFile = new File(filepath);
									tFile.delete();
								}

								// Rows are deleted after the files, because the file names come
								// from the bookmarks list loaded before the delete.
								DatabaseHelper.getInstance(getApplicationContext()).deleteAllBookmarks();

								refreshBookmarks();
								Toast.makeText(getApplicationContext(), "All Items Deleted", Toast.LENGTH_LONG).show();
							}
						}).setNegativeButton("No", null).show();
			break;
		}
		return true;
	}

	private class BookmarksAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return bookmarks.size();
		}

		@Override
		public Object getItem(int position)
		{
			return bookmarks.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every id is 0. The click handler uses the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call; convertView is never reused.
			View retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmarks_item, null);

			Story article = bookmarks.get(position);

			TextView title = (TextView) retval.findViewById(R.id.bookmarks_title);
			// Titles over 20 characters are cut: a 25-character title shows its first 20
			// characters plus "...".
			if (article.getTitle().length() > 20) {
				title.setText(article.getTitle().substring(0, 20) + "...");

			}
			else {
				title.setText(article.getTitle());
			}

			TextView snippet = (TextView) retval.findViewById(R.id.bookmarks_snippet);
			if (article.getContent().length() > 30) {
				// Line breaks are stripped after the 30-character cut, so the snippet can be
				// shorter than 30. "..." is appended even when the content is short.
				snippet.setText(article.getContent().substring(0, 30).replace("\n", "").replace("\r", "") + "...");
			}
			else {
				snippet.setText(article.getContent().replace("\n", "").replace("\r", "") + "...");
			}

			TextView bookmarks_type = (TextView) retval.findViewById(R.id.bookmarks_type);
			bookmarks_type.setText(article.getSource());

			String imgName = article.getImgpath();
			String imageInSD = sdCard.getAbsolutePath() + "/ponu/content/" + imgName;

			ImageView thumbnail = (ImageView) retval.findViewById(R.id.bookmarks_thumb);

			// The task gets the full image path and the row's thumbnail view to fill.
			BitmapDecoderTask bdt = new BitmapDecoderTask(getApplicationContext(), thumbnail);
			bdt.execute(imageInSD);

			return retval;
		}

	}
}
