/*
 * Runs as a sticky Android service that refreshes every story category from the web feed into the
 * local database, but only when started during the 6 AM hour with a usable network. onStartCommand
 * reads the last-update time from the default shared preferences and launches one UpdateCategory
 * task per category. Each task fetches its stories, replaces the category's rows and deletes the
 * image files the database flags. It then stamps the update time and starts one UpdateImage task
 * per story to cache that story's image. Both helper fields are recreated on every start command
 * and shared by all the tasks.
 */
package com.obtanix.ponu.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.obtanix.ponu.PonuActivity;
import com.obtanix.ponu.components.Story;
import com.obtanix.ponu.database.DatabaseHelper;
import com.obtanix.ponu.webservices.MediaManager;
import com.obtanix.ponu.webservices.PonuWebService;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class BackgroundDownloader extends Service {
	

	/**
	 * Assigned in onStartCommand before any task is created, so the tasks can rely on it being
	 * set.
	 */
	private PonuWebService ponuWebService;
	private MediaManager mediaManager;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
    public void onCreate() {
            super.onCreate();
    }

    @Override
    public void onDestroy() {
            super.onDestroy();
    }

    @Override
    public void onLowMemory() {
            super.onLowMemory();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	

    	ponuWebService = new PonuWebService();
    	mediaManager = new MediaManager();
    	
    	
    	// A value of -1 means no update has been recorded yet; each UpdateCategory writes the
    	// current time here when it finishes.
    	long lastNewsUpdate = PreferenceManager.getDefaultSharedPreferences(this).getLong("updated-news", -1);
		Calendar calendar = Calendar.getInstance();
		long currTime = calendar.getTimeInMillis();
		

    	//Only update during the 6 AM hour
		if ((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 6) && isConnected()) {
		//if it's been more than 3 hours, then update
		if ((lastNewsUpdate == -1) || (currTime - lastNewsUpdate > 10800000)) {
			// The hour test limits runs to 6:00–6:59, and the gap test needs more than 10800000 ms
			// (3 hours). So a start at 6:50, after an update stamped at 6:05 the same morning,
			// launches nothing.
			for (int i = 0; i < PonuActivity.NUMBER_OF_CATEGORIES; i++) {
				UpdateCategory storyUpdater = new UpdateCategory(i);
				storyUpdater.execute();
			}
		}
		}
    	
    	// START_STICKY asks the system to recreate the service after it has been killed.
    	return Service.START_STICKY;
    } 
	
	/**
	 * Returns true when any Wi-Fi network is connected, or when a mobile network is connected and
	 * the "wifiOnly" preference is off. Type names are compared case-insensitively.
	 */
	public boolean isConnected() {

		boolean wifiOnly = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("wifiOnly", false);
		
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected() && !wifiOnly)
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}
	
	/**
	 * Caches one story's image, but only when the database maps its image path to a local file
	 * name and that file is not already cached. Any exception is printed and swallowed.
	 */
	private class UpdateImage extends AsyncTask<Void, Void, Void> {
		
		private int category;
		private Story story;
		
		public UpdateImage(int category, Story story) {
			this.category = category;
			this.story = story;
		}
		
		@Override
    	protected void onPreExecute()
    	{
    		
    	}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (story != null) {
				try {
				
					//Only images that already have a local file name get cached.
					String existingImg = DatabaseHelper.getInstance(getApplicationContext()).getExistingImg(story.getImgpath());
				
					if (existingImg != null) {
						boolean isCached = mediaManager.isFileCached(existingImg, getApplicationContext());
						
						if (!isCached) {
							mediaManager.cacheFile(story.getImgpath(), existingImg);
						}
					
					}
				} catch(Exception e) {
					System.out.println("Error parsing ID:" + e.getMessage());
				}
			}
			
			return null;
		}	
		
        @Override
    	protected void onPostExecute(Void arg0) {
    	
    	}
	}
	
	/**
	 * Refreshes one category on a background thread, then starts image caching on the UI thread.
	 */
	private class UpdateCategory extends
	AsyncTask<Void, Void, String> {

		private List<Story> stories;
		private int category = -1;

		public UpdateCategory(int category) {
			this.category = category;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Void... params) {
			// Guards against the -1 default; onPostExecute still stamps the time but skips image
			// work.
			if (category < 0) {
				return null;
			}

			stories = ponuWebService.fetchStories(category);

			// A null list, which the web service returns when fetching or parsing fails, leaves
			// the category's rows and files untouched.
			if (stories != null) {
				
				//Sets each story flag to true in order to find out which
				//stories to remove.
				DatabaseHelper.getInstance(
						getApplicationContext())
						.setAllFlags(category);
				
				
				DatabaseHelper
						.getInstance(
								getApplicationContext())
						.deleteAllInCategory(category);
				
				
				for (int i = 0; i < stories.size(); i++) {
					Story currItem = stories.get(i);
					
					DatabaseHelper.getInstance(
							getApplicationContext())
							.addArticle(category,
									currItem.getTitle(),
									currItem.getContent(),
									currItem.getImgpath(),
									currItem.getSource(),
									currItem.getPubdate(),
									currItem.getAuthor(),
									currItem.getLink());
				}		
				
				//Phase out all old, deleted images.
				List<String> listFlaggedImages = DatabaseHelper.getInstance(getApplicationContext()).getAllFlaggedImages(category);
				
				// Flagged names are resolved under ponu/content on external storage. mkdirs makes
				// sure the directory exists, and a failed delete is ignored.
				final File sdCard = Environment.getExternalStorageDirectory();
				File dir = new File(sdCard.getAbsolutePath() + "/ponu/content");
				dir.mkdirs();
				for (int k = 0; k < listFlaggedImages.size(); k++) {
					
					String filepath = dir + "/" + listFlaggedImages.get(k);
					
					File imageFile = new File(filepath);
			
					imageFile.delete();
					
				}
				
				// Runs after the files are removed, so the next refresh starts with no stale
				// flagged entries.
				DatabaseHelper.getInstance(getApplicationContext()).deleteAllFlaggedImages(category);

				
			}
			
			

			return "";
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) {
			// The timestamp is written even if the fetch failed, so a failed refresh still holds
			// off the next attempt for three hours.
			Calendar calendar = Calendar.getInstance();
			long currTime = calendar.getTimeInMillis();
			SharedPreferences settings = PreferenceManager
			.getDefaultSharedPreferences(BackgroundDownloader.this);
			settings.edit().putLong("updated-news", currTime)
			.commit();
			
			
			if (category >= 0 && stories != null) {
			
				for (Story story: stories) {
					
					UpdateImage imageUpdater = new UpdateImage(category, story);
					
					//Decide whether to use asynctask or executeOnExecutor
					//depending on the Android version
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
						imageUpdater.execute();
					} else {
						// The thread-pool executor lets the image tasks run in parallel instead of
						// one after another.
						imageUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					
				}
			}
		}

	}

}
