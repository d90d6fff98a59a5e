package com.obtanix.ponu.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obtanix.ponu.PonuActivity;
import com.obtanix.ponu.components.Story;
import com.obtanix.ponu.util.Utils;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * SQLite database helper for storing news. Implemented as a Singleton.
 * 
 * This class has two tables : 
 * 		1. A table caching news stories
 * 
 * 		2. A table caching the information for images
 * 
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/** Returns the instance of this singleton class */
	public static DatabaseHelper getInstance(Context context) {
		// The application context is kept, so the singleton never holds on to an activity.
		if (mInstance == null) {
			mInstance = new DatabaseHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	private Context context; 
	private static DatabaseHelper mInstance; // Singleton
	private static final String DATABASE_NAME = "content.db";
	private static final int DATABASE_VERSION = 1;
	

	/** News content table */
	public static final String TABLE_CONTENT = "content";
	public static final String COLUMN_ID = "item_ID";
	public static final String COLUMN_CATEGORY = "category";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_TEXT = "full_text";
	public static final String COLUMN_IMGPATH = "image_path";
	public static final String COLUMN_SOURCE = "original_source";
	public static final String COLUMN_AUTHOR = "author";
	public static final String COLUMN_LINK = "article_link";
	public static final String COLUMN_DATE = "date";
	private static final String DATABASE_CREATE_MAIN = "CREATE TABLE " + TABLE_CONTENT 
														+ "(" + COLUMN_ID + " INTEGER, "
														+ COLUMN_CATEGORY + " INTEGER, "
														+ COLUMN_TITLE + " TEXT, "
														+ COLUMN_TEXT + " TEXT, " 
														+ COLUMN_IMGPATH + " TEXT, " 
														+ COLUMN_SOURCE + " TEXT, "
														+ COLUMN_AUTHOR + " TEXT, " 
														+ COLUMN_LINK + " TEXT, " 
														+ COLUMN_DATE + " DATETIME" + ");"; 

	/** Image cache table */
	public static final String TABLE_MEDIA = "media";
	public static final String COLUMN_IMG = "img";
	public static final String COLUMN_RANDOMIMG = "random_img";
	public static final String COLUMN_FLAG = "flag";
	private static final String DATABASE_CREATE_MEDIA = "CREATE TABLE " 
														+ TABLE_MEDIA + "(" 
														+ COLUMN_CATEGORY + " INTEGER, " 
														+ COLUMN_IMG + " TEXT, " 
														+ COLUMN_RANDOMIMG + " TEXT, " 
														+ COLUMN_FLAG + " TEXT" + ");";

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context; 
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Both tables are created only when the database file does not exist yet.
		database.execSQL(DATABASE_CREATE_MAIN);
		database.execSQL(DATABASE_CREATE_MEDIA);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DatabaseHelper.class.getName(), "Upgrading database from version "
				+ oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
	}

	/**
	 * Content Table Functions
	 */

	private SQLiteDatabase mdb;
	private SharedPreferences sharedPreferences;

	// Add a news to the table
	public void addArticle(int categoryID, String articleTitle, String articleText,
			String imgPath, String source, String dateStart, String author, String articleLink) {
		mdb = this.getWritableDatabase();

		// Obtain highest news ID
		int nextID = this.getHighestIdOfCategory(categoryID);
		if(nextID >= 0){
			nextID++;
		}
		if (nextID == -1) {
			nextID = 0;
		}

		// Create random number for img			
		int randomInt = new Random().nextInt(10000);
		String cachedImage = imgPath;
		
		// Use of images requires checking and caching
		if (categoryID != PonuActivity.BOOKMARKS) {
			cachedImage = this.getExistingImg(imgPath);
			// Image has not already been cached and stored
			if (cachedImage == null) {
				// With no image path, or with the "noImages" preference on, cachedImage stays null
				// and no media row is added.
				if ((imgPath != null) && !sharedPreferences.getBoolean("noImages", false)) {
					String filename = imgPath.substring(imgPath.lastIndexOf('/')+ 1, imgPath.length());
					// The random prefix from 0 to 9999 keeps equal file names from different URLs
					// apart. For example, ".../pic.jpg" with 42 becomes "42-pic.jpg".
					filename = randomInt + "-" + filename;
					cachedImage = filename;
					this.addImgToCache(categoryID, imgPath, filename);
				}
			} 
			// Image has previously been cached and stored
			else {
				// Clearing the flag keeps an image that is still in use out of the flagged lists
				// and the deletes that follow setAllFlags.
				this.unFlagImg(cachedImage);
			}
		}
		// dateStart must have at least 10 characters, e.g. "2013-03-05", even for bookmarks, or
		// substring throws. Positions 0-3, 5-6 and 8-9 are taken as year, month and day.
		String year = dateStart.substring(0, 4);
		String month = dateStart.substring(5, 7);
		String day = dateStart.substring(8, 10);
		month = Utils.intMonthToString(month);
		
		// Set up the row values
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, nextID);
		values.put(COLUMN_CATEGORY, categoryID);
		values.put(COLUMN_TITLE, articleTitle);
		values.put(COLUMN_TEXT, articleText);
		values.put(COLUMN_IMGPATH, cachedImage);
		values.put(COLUMN_SOURCE, source);
		values.put(COLUMN_AUTHOR, author);
		values.put(COLUMN_LINK, articleLink);
		// If article is not bookmarked, store the date as "Month day, year"
		if (categoryID != PonuActivity.BOOKMARKS) {
			values.put(COLUMN_DATE, month + " " + day + ", " + year);
		} else {
			// If article is bookmarked, store the date as given
			values.put(COLUMN_DATE, dateStart);
		}
		mdb.insert(TABLE_CONTENT, null, values);
		System.out.println("Cached Image FFF");
	}

	// Delete all bookmark articles from the database
	public void deleteAllBookmarks() {
		mdb = this.getWritableDatabase();
		// Bookmarked articles are the rows with category -1.
		mdb.execSQL("DELETE FROM " + TABLE_CONTENT + " WHERE " + COLUMN_CATEGORY + "=-1");
	}

	// Delete particular bookmarked article from the database
	public void deleteBookmarkedArticle(Story story) {
		mdb = this.getWritableDatabase();
		mdb.execSQL("DELETE FROM " 
						+ TABLE_CONTENT 
						+ " WHERE " 
						+ COLUMN_CATEGORY 
						+ "=-1 AND " 
						+ COLUMN_ID 
						+ "=?", new Object[] { story.getID() });
		// Renumbering keeps bookmark IDs contiguous from 0 after a removal.
		this.reorderID();
	} 
	
	// Reorder ID stored in the database
	public void reorderID(){
		mdb = this.getWritableDatabase();
		// Bookmarks are read in ID order, deleted, then re-added through addArticle, which hands
		// out 0, 1, 2... in the same order. For example, IDs 0, 1, 3 become 0, 1, 2. Dates are
		// stored as given because the category is -1.
		Cursor c = mdb.rawQuery(
				"SELECT " + COLUMN_ID + ", " + COLUMN_TITLE + ", " + COLUMN_TEXT + ", " + COLUMN_IMGPATH + ", " + COLUMN_SOURCE + ", " + COLUMN_AUTHOR + ", " + COLUMN_LINK + ", " + COLUMN_DATE 
				+ " FROM " 
				+ TABLE_CONTENT 
				+ " WHERE " 
				+ COLUMN_CATEGORY 
				+ "=-1 ORDER BY " + COLUMN_ID + " ASC",
				null);
		List<Story> stories = new LinkedList<Story>();

		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				String articleid = String.valueOf(c.getInt(c.getColumnIndex(COLUMN_ID)));
				String title = c.getString(c.getColumnIndex(COLUMN_TITLE));
				String fullText = c.getString(c.getColumnIndex(COLUMN_TEXT));
				String imgName = c.getString(c.getColumnIndex(COLUMN_IMGPATH));
				String source = c.getString(c.getColumnIndex(COLUMN_SOURCE));
				String author = c.getString(c.getColumnIndex(COLUMN_AUTHOR));
				String articleLink = c.getString(c.getColumnIndex(COLUMN_LINK));
				String date = c.getString(c.getColumnIndex(COLUMN_DATE));
				Story s = new Story(articleid, title, fullText, imgName, source, author, articleLink, date);
				stories.add(s);

				c.moveToNext();
			}
		}
		c.close();

		// Reorder index
		this.deleteAllBookmarks();

		for (Story s : stories) {
			this.addArticle(PonuActivity.BOOKMARKS, s.getTitle(), s.getContent(), s.getImgpath(), s.getSource(), s.getPubdate(), s.getAuthor(), s.getLink());
		}
	}

	/**
	 * Media Table Functions
	 */

	// Add image to the database
	public void addImgToCache(int categoryID, String origName, String newName) {
		mdb = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_CATEGORY, categoryID);
		values.put(COLUMN_IMG, origName);
		values.put(COLUMN_RANDOMIMG, newName);
		// New images start unflagged, so only a later setAllFlags marks them for deletion.
		values.put(COLUMN_FLAG, 0);
		mdb.insert(TABLE_MEDIA, null, values);
	}
	
	// Return the original URL of a cached image inside the database
	public String getOriginalCachedURL(String fileName) {
		mdb = this.getWritableDatabase();
		// Maps a stored random file name back to its source URL; null when no row matches.
		Cursor c = mdb.query(TABLE_MEDIA, new String[] { COLUMN_IMG }, COLUMN_RANDOMIMG + "=?", new String[] { fileName }, null, null, null);
		String existingImg = null;
		if (c.moveToFirst()) {
			existingImg = c.getString(c.getColumnIndex(COLUMN_IMG));
		}
		c.close();
		return existingImg;
	}
	
	// Check if an image currently exist inside the database
	public String getExistingImg(String urlOfImg) { 
		mdb = this.getWritableDatabase();
		// Returns the cached file name for a URL, or null when it was never cached. When there are
		// duplicate rows, the first one returned wins. A story with no image URL has none cached.
		if (urlOfImg == null)
			return null;
		Cursor c = mdb.query(TABLE_MEDIA, new String[] { COLUMN_RANDOMIMG },  COLUMN_IMG + "=?", new String[] { urlOfImg }, null, null, null);
		String existingImg = null;
		if (c.moveToFirst()) {
			existingImg = c.getString(c.getColumnIndex(COLUMN_RANDOMIMG));
		}
		c.close();
		return existingImg;
	}

	// Flag all images in a category
	public void setAllFlags(int category){ 
		mdb = this.getWritableDatabase();
		mdb.execSQL("UPDATE " + TABLE_MEDIA + " SET " + COLUMN_FLAG + "=1 WHERE " + COLUMN_CATEGORY + "=" + category);
	}
	
	// Unflag image
	public void unFlagImg(String randomImg) {
		mdb = this.getWritableDatabase();
		ContentValues args = new ContentValues();
		args.put(COLUMN_FLAG, 0);
		mdb.update(TABLE_MEDIA, args, COLUMN_RANDOMIMG + "=?", new String[] { randomImg });
	}
	
	// Delete all flagged images of a category from database
	public void deleteAllFlaggedImages(int category) {
		mdb = this.getWritableDatabase();
		mdb.execSQL("DELETE FROM " + TABLE_MEDIA + " WHERE " + COLUMN_FLAG + "=1 AND " + COLUMN_CATEGORY + "=" + category);
	}
	
	// Delete all flagged images
	public void deleteAllFlaggedImages(){
		mdb = this.getWritableDatabase();
		mdb.execSQL("DELETE FROM " + TABLE_MEDIA + " WHERE " + COLUMN_FLAG + "=1");
	}
	
	// Delete all image except those that are under the bookmark category
	public void deleteAllImagesExceptBookmarks() {
		mdb = this.getWritableDatabase();
		// Images of bookmarked articles (category -1) stay in the media table.
		mdb.execSQL("DELETE FROM " + TABLE_MEDIA + " WHERE " + COLUMN_CATEGORY + "!=-1");
	}
	
	// Returns a list of all flagged images
	public List<String> getAllFlaggedImages() {
		mdb = this.getWritableDatabase();
		Cursor c = mdb.rawQuery("SELECT " + COLUMN_RANDOMIMG + " FROM " + TABLE_MEDIA + " WHERE " + COLUMN_FLAG + "=1", null);
		List<String> flaggedImages = new Vector<String>();

		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				String randImgName = c.getString(c.getColumnIndex(COLUMN_RANDOMIMG));
				flaggedImages.add(randImgName);
				c.moveToNext();
			}
		}
		c.close();
		return flaggedImages;
	}

	
	// Returns a list of all flagged images in a category
	public List<String> getAllFlaggedImages(int category) {
		mdb = this.getWritableDatabase();
		Cursor c = mdb.rawQuery("SELECT " + COLUMN_RANDOMIMG + " FROM " + TABLE_MEDIA + " WHERE " + COLUMN_FLAG + "=1 AND " + COLUMN_CATEGORY + "=" + category, null);
		List<String> flaggedImages = new Vector<String>();

		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				String randImgName = c.getString(c.getColumnIndex(COLUMN_RANDOMIMG));
				flaggedImages.add(randImgName);
				c.moveToNext();
			}
		}
		c.close();
		return flaggedImages;
	}
	
	// Counts the number of flagged image
	public int getNumFlaggedImages() {
		mdb = this.getWritableDatabase();
		// Each matching row counts once; the result is 0 when nothing is flagged.
		Cursor c = mdb.rawQuery("SELECT " + COLUMN_RANDOMIMG + " FROM " + TABLE_MEDIA + " WHERE " + COLUMN_FLAG + "='1'", null);
		int numFlags = 0;

		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				numFlags++;
			}
		}
		c.close();
		return numFlags;
	}

	// Removes all flag from true to false
	public void unFlagAll() { 
		mdb = this.getWritableDatabase();
		ContentValues args = new ContentValues();
		args.put(COLUMN_FLAG, "0");
		mdb.update(TABLE_MEDIA, args, COLUMN_FLAG + "=?", new String[] { "1" });
	}

	// Returns a list of news articles available in a particular category
	public List<Story> getAllArticle(int category) { 
		mdb = this.getWritableDatabase();
		Cursor c = mdb.rawQuery(
				"SELECT " + COLUMN_ID + ", " + COLUMN_TITLE + ", " + COLUMN_TEXT + ", " + COLUMN_IMGPATH + ", " + COLUMN_SOURCE + ", " + COLUMN_AUTHOR + ", " + COLUMN_LINK + ", " + COLUMN_DATE 
				+ " FROM " 
				+ TABLE_CONTENT 
				+ " WHERE " 
				+ COLUMN_CATEGORY 
				+ "=" + category + " ORDER BY " + COLUMN_ID + " ASC",
				null);
		List<Story> stories = new LinkedList<Story>();

		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				String articleid = String.valueOf(c.getInt(c.getColumnIndex(COLUMN_ID)));
				String title = c.getString(c.getColumnIndex(COLUMN_TITLE));
				String fullText = c.getString(c.getColumnIndex(COLUMN_TEXT));
				String imgName = c.getString(c.getColumnIndex(COLUMN_IMGPATH));
				String source = c.getString(c.getColumnIndex(COLUMN_SOURCE));
				String author = c.getString(c.getColumnIndex(COLUMN_AUTHOR));
				String articleLink = c.getString(c.getColumnIndex(COLUMN_LINK));
				String date = c.getString(c.getColumnIndex(COLUMN_DATE));
				
				Story story = new Story(articleid, title, fullText, imgName, source, author, articleLink, date);
				stories.add(story);

				c.moveToNext();
			}
		}
		c.close();
		return stories;
	}

	// Delete all single category
	public void deleteAllInCategory(int category) {
		mdb = this.getWritableDatabase();
		mdb.execSQL("DELETE FROM " + TABLE_CONTENT + " WHERE " + COLUMN_CATEGORY + "=" + category);
	}

	// Delete all except those that are under the bookmark category
	public void deleteAllExceptBookmarks() {
		mdb = this.getWritableDatabase();
		mdb.execSQL("DELETE FROM " + TABLE_CONTENT + " WHERE " + COLUMN_CATEGORY + "!=-1");
	}

	// Obtains the highest ID of any article in a particular category
	public int getHighestIdOfCategory(int category) {
		mdb = this.getWritableDatabase();
		Cursor c = mdb.rawQuery("SELECT MAX(" + COLUMN_ID + ") AS " + COLUMN_ID + " FROM " + TABLE_CONTENT + " WHERE " + COLUMN_CATEGORY + "=" + category, null);
		int max_ID = -1;
		if (c.moveToFirst()) {
			max_ID = c.getInt(c.getColumnIndex(COLUMN_ID));
			c.close();
		}
		// MAX over no rows still returns one row holding NULL, which getInt reads as 0. The count
		// check tells an empty category (-1) apart from one whose highest ID really is 0.
		if (this.getSizeOfTableWithCategory(category) == 0) {
			max_ID = -1;
		}
		return max_ID;
	}

	// Gets the total number of articles within a category in the database
	public long getSizeOfTableWithCategory(int category) {
		mdb = this.getWritableDatabase();
		String sql = "SELECT COUNT(*) FROM " + TABLE_CONTENT + " WHERE " + COLUMN_CATEGORY + "=" + category;
		SQLiteStatement statement = mdb.compileStatement(sql);
		long count = statement.simpleQueryForLong();
		statement.close();
		return count;
	}

	// Gets each particular news article given the category ID they share and
	// the
	// specific ID of the Article
	public Story getEachArticle(Integer category, Integer idOfArticle) {
		mdb = this.getWritableDatabase();
		// At most one row is read. Null is returned when no article has this ID in this category.
		Cursor c = mdb.rawQuery(
				"SELECT " + COLUMN_TITLE + ", " + COLUMN_TEXT + ", " + COLUMN_IMGPATH + ", " + COLUMN_SOURCE + ", " + COLUMN_AUTHOR + ", " + COLUMN_LINK + ", " + COLUMN_DATE 
				+ " FROM " + TABLE_CONTENT 
				+ " WHERE " + COLUMN_ID + "=" + idOfArticle 
				+ " AND " + COLUMN_CATEGORY + "=" + category + " ORDER BY " + COLUMN_DATE + " DESC LIMIT 1",
				null);
		Story story = null;
		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				String title = c.getString(c.getColumnIndex(COLUMN_TITLE));
				String fullText = c.getString(c.getColumnIndex(COLUMN_TEXT));
				String imgName = c.getString(c.getColumnIndex(COLUMN_IMGPATH));
				String source = c.getString(c.getColumnIndex(COLUMN_SOURCE));
				String author = c.getString(c.getColumnIndex(COLUMN_AUTHOR));
				String articleLink = c.getString(c.getColumnIndex(COLUMN_LINK));
				String date = c.getString(c.getColumnIndex(COLUMN_DATE));
				story = new Story(String.valueOf(idOfArticle), title, fullText, imgName, source, author, articleLink, date);

				c.moveToNext();
			}
		}
		c.close();
		return story;
	}
}
