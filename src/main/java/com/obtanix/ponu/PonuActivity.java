/*
 * Shows five horizontal strips of stored stories (news, entertainment, music, fanfic, comics),
 * fills them from a local database and refreshes that database from a web service. On each resume,
 * preferences decide whether to show only what is stored, fetch new stories, or wipe
 * non-bookmarked content and fetch again; pull-to-refresh takes the fetch path too. A fetch starts
 * one UpdateCategory task per category: it rewrites that category's rows and removes unused image
 * files in the background, then on the UI thread reloads the shared story list and starts one
 * UpdateImage task per story. The per-category counters link those tasks: UpdateCategory raises a
 * counter by the story count, each finished UpdateImage lowers it, and the task that brings it to
 * zero or below reattaches the adapter and hides the category's progress bar. The adapters read
 * the shared lists directly, so each list must be loaded before its adapter is attached.
 */
package com.obtanix.ponu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtanix.ponu.components.Story;
import com.obtanix.ponu.database.DatabaseHelper;
import com.obtanix.ponu.receiver.AlarmReceiver;
import com.obtanix.ponu.util.BitmapDecoderTask;
import com.obtanix.ponu.webservices.MediaManager;
import com.obtanix.ponu.webservices.PonuWebService;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class PonuActivity extends Activity {
	
	/**
	 * Category codes are passed to DatabaseHelper and the web service as category keys, and they
	 * are also the loop index 0 to NUMBER_OF_CATEGORIES-1 in updateStories and hardUpdateStories.
	 * NEWS through COMICS must therefore stay 0 to 4 and match NUMBER_OF_CATEGORIES.
	 */
	public static final int NEWS = 0, ENTERTAINMENT = 1, MUSIC = 2, FANFIC = 3, COMICS = 4, BOOKMARKS = -1;
	/**
	 * onResume compares APP_VERSION with the stored "appVersion" long. Raising it forces one hard
	 * update on the next resume.
	 */
	public static final Integer APP_VERSION = 4, NUMBER_OF_CATEGORIES = 5;

	// Main Activity Variables	
	private ImageButton bookmarksButton;
	private PonuWebService ponuWebService;
	private MediaManager mediaManager;	
	/**
	 * Number of UpdateImage tasks still pending per category. They are changed only in
	 * onPostExecute methods, so they are touched only from the UI thread.
	 */
	private int newsUpdaterCounter = 0, entertainmentUpdaterCounter = 0, musicUpdaterCounter = 0, 
			fanficUpdaterCounter = 0, comicUpdaterCounter = 0;
	
	/**
	 * One adapter and one strip per category. The story lists are replaced whole by refreshStories
	 * and UpdateCategory.onPostExecute, never edited in place by this class.
	 */
	private HorizontalTilesAdapter newsAdapter, entertainmentAdapter, musicAdapter, fanficAdapter, comicAdapter;
	private HorizontalTiles listviewNews, listviewEntertainment, listviewMusic, listviewFanfic, listviewComics;
	private List<Story> newsStories, entertainmentStories, musicStories, fanficStories, comicStories;
	
	private ImageButton settingsButton;
	private SharedPreferences settings;
	private Context context;
	
	private FrameLayout frame;
	private View main;
	private ImageButton firstRunButton;
	private View overlay;
	 
    private SwipeRefreshLayout mPullRefreshScrollView;
	
    // ################################### VV Functions VV ####################################
    
	@Override
	public void onCreate(Bundle savedInstanceState)  
	{
		super.onCreate(savedInstanceState);
		
		ponuWebService = new PonuWebService();
		mediaManager = new MediaManager();
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		context = getApplicationContext();
				
		// checkNewUser calls setContentView. It must run before setTheme and
		// initializeOnClickListeners, because those find their views in the layout it installs.
		checkNewUser();
		setTheme();
		
		initializeOnClickListeners();
		
		mPullRefreshScrollView = (SwipeRefreshLayout) findViewById(R.id.mainScrollView);
		mPullRefreshScrollView.setColorSchemeResources(R.color.blue,R.color.purple);
		
		mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {  
			   @Override  
			   public void onRefresh() {  
				   // The swipe spinner is turned off at once. The download's progress is shown by
				   // the per-category bars that each UpdateCategory task turns on.
				   updateStories();
			       mPullRefreshScrollView.setRefreshing(false);
			   }  
		});
		
		// Runs on every onCreate. It re-registers the daily alarm using the same receiver intent
		// each time.
		setRecurringAlarm(context);
	}
		
	@Override
	protected void onResume()
	{				
		super.onResume();
		
      	Calendar calendar = Calendar.getInstance();
        long currTime = calendar.getTimeInMillis(); 
        
		// The default of 1 differs from APP_VERSION (4). On a fresh install with no stored
		// "appVersion", the first resume therefore takes the hard-update branch.
		long appVersion = settings.getLong("appVersion", 1);
		
		// The update frequency is stored as a string of hours and parsed here. A non-numeric value
		// would throw.
		String updateFreqTmp = settings.getString("updateFreq", "8");
		int updateFreq = Integer.parseInt(updateFreqTmp);
		
		long lastNewsUpdate = settings.getLong("updated-news", -1);		
		
		if(appVersion != APP_VERSION)
		{
			// The new version is stored before the hard update runs. If the device is offline,
			// hardUpdateStories only shows a toast, and the next resume does not try the hard
			// update again.
			settings.edit().putLong("appVersion", APP_VERSION).commit();		
						
			// The lists are loaded and the adapters attached before any fetch task can finish, so
			// the adapters never read a null list.
			refreshStories();
			hardUpdateStories();
		}
		else if(lastNewsUpdate != -1 && (currTime-lastNewsUpdate) <= 3600000 * updateFreq)
		{
			// Reached when the last recorded update is within updateFreq hours. With "8", the
			// limit is 8 × 3,600,000 = 28,800,000 ms; an update 5 hours ago (18,000,000 ms) only
			// shows the stored stories.
			refreshStories();
		}
		else if(isConnected())
		{
			// Stored stories are shown at once while the fetch replaces them category by category.
			refreshStories();
			updateStories();
		}
		else
		{
			refreshStories();
		}
		
		// setTheme runs again on every resume, so a changed "themes" value takes effect when the
		// user returns from settings.
		setTheme();
	}
	
	@Override
	protected void onStart()
	{
	    super.onStart();	    	    
	}	
	
	/**
	 * Initialize onClickListeners
	 */
	private void initializeOnClickListeners()
	{
		// Each adapter gets a category code and uses it to pick which shared list to read.
		newsAdapter = new HorizontalTilesAdapter(NEWS);
		entertainmentAdapter = new HorizontalTilesAdapter(ENTERTAINMENT);
		musicAdapter = new HorizontalTilesAdapter(MUSIC);
		fanficAdapter = new HorizontalTilesAdapter(FANFIC);
		comicAdapter = new HorizontalTilesAdapter(COMICS);
		
		listviewNews = (HorizontalTiles) findViewById(R.id.listview);
		listviewEntertainment = (HorizontalTiles) findViewById(R.id.listview_entertainment);
		listviewMusic = (HorizontalTiles) findViewById(R.id.listview_music);		
		listviewFanfic = (HorizontalTiles) findViewById(R.id.listview_fanfic);
		listviewComics = (HorizontalTiles) findViewById(R.id.listview_comics);
		
		// A tap opens Article with the strip's category code as "catNum" and the tapped position
		// as "currPage". The other four listeners differ only in the code they pass.
		listviewNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
	        	Intent i = new Intent(getApplicationContext(),Article.class);
	    		
	    		Bundle dataBundle = new Bundle();
	    		dataBundle.putInt("catNum", NEWS);
	    		dataBundle.putInt("currPage", position);
	    		i.putExtras(dataBundle);	    		
	    		
	    		startActivity(i);
	        }
	    });
		
		listviewEntertainment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
	        	Intent i = new Intent(getApplicationContext(),Article.class);
	    		
	    		Bundle dataBundle = new Bundle();
	    		dataBundle.putInt("catNum", ENTERTAINMENT);
	    		dataBundle.putInt("currPage", position);
	    		i.putExtras(dataBundle);
	    		
	    		startActivity(i);
	        }
	    });
		
		listviewComics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
	        	Intent i = new Intent(getApplicationContext(),Article.class);
	    		
	    		Bundle dataBundle = new Bundle();
	    		dataBundle.putInt("catNum", COMICS);
	    		dataBundle.putInt("currPage", position);
	    		i.putExtras(dataBundle);
	    		
	    		startActivity(i);
	        }
	    });
		
		listviewMusic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
	        	Intent i = new Intent(getApplicationContext(),Article.class);
	    		
	    		Bundle dataBundle = new Bundle();
	    		dataBundle.putInt("catNum", MUSIC);
	    		dataBundle.putInt("currPage", position);
	    		i.putExtras(dataBundle);	    	
	    		
	    		startActivity(i);
	        }
	    });
		
		listviewFanfic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
	        	Intent i = new Intent(getApplicationContext(),Article.class);
	    		
	    		Bundle dataBundle = new Bundle();
	    		dataBundle.putInt("catNum", FANFIC);
	    		dataBundle.putInt("currPage", position);
	    		i.putExtras(dataBundle);
	    		
	    		startActivity(i);
	        }
	    });
				
		//------------------------
		//Menu Button Listeners
		//------------------------	
		bookmarksButton = (ImageButton) findViewById(R.id.bookmarks_open);
		// The menu buttons just start the Bookmarks and Preference activities. Nothing is returned
		// to this activity.
		bookmarksButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	    		Intent i = new Intent(getApplicationContext(),Bookmarks.class);
				startActivity(i);
			}
		});
		
		settingsButton = (ImageButton) findViewById(R.id.settings_open);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	    		Intent i = new Intent(getApplicationContext(),Preference.class);
				startActivity(i);
			}
		});
	}
	
	/**
	 * Checks if user is a new user and alters the layout accordingly
	 */
	private void checkNewUser()
	{
		// "updated-news" is written only by updateStories and hardUpdateStories, and only when a
		// connection is found. Until then the first-run overlay appears on every launch.
		long lastNewsUpdate = settings.getLong("updated-news", -1);
		if(lastNewsUpdate == -1)
		{
			LayoutInflater inflater =
					(LayoutInflater) this.getSystemService
							(Context.LAYOUT_INFLATER_SERVICE);
			
			// The frame stacks the main layout under the overlay. The overlay is added last, so it
			// is drawn on top.
			frame = new FrameLayout(this);
     		frame.setLayoutParams(new ViewGroup.LayoutParams(
                     ViewGroup.LayoutParams.MATCH_PARENT,
                     ViewGroup.LayoutParams.MATCH_PARENT));

     		main = inflater.inflate(R.layout.main, frame, false); 
     		// main stays non-clickable while the overlay covers it. The dismiss button removes the
     		// overlay and restores clicks.
     		main.setClickable(false);
     		
     		overlay = inflater.inflate(R.layout.firstrunoverlay, frame, false);
     		
     		firstRunButton = (ImageButton) overlay.findViewById(R.id.firstRunDismiss);
     		firstRunButton.setOnClickListener(new View.OnClickListener() {
 				public void onClick(View v) {
 					frame.removeView(overlay);
 					main.setClickable(true);
 				}
 			});
     		
     		frame.addView(main);
     		frame.addView(overlay);
     		// With the frame as content view, views inside main can still be found through the
     		// activity's findViewById.
     		setContentView(frame);
		}
		else
		{
			setContentView(R.layout.main);
		}
	}
	
    /**
     * Repopulates all lists with new data
     */
	private void refreshStories()
	{
		// All five lists are reloaded first, because getCount and getView read these fields
		// directly once an adapter is attached.
		newsStories = DatabaseHelper.getInstance(this).getAllArticle(NEWS);
		entertainmentStories = DatabaseHelper.getInstance(this).getAllArticle(ENTERTAINMENT);
		musicStories = DatabaseHelper.getInstance(this).getAllArticle(MUSIC);
		fanficStories = DatabaseHelper.getInstance(this).getAllArticle(FANFIC);
		comicStories = DatabaseHelper.getInstance(this).getAllArticle(COMICS);
				
		// The adapters never call notifyDataSetChanged. Setting the same adapter again is how this
		// class makes a strip pick up a replaced list.
		listviewNews.setAdapter(newsAdapter);
		listviewEntertainment.setAdapter(entertainmentAdapter);
		listviewMusic.setAdapter(musicAdapter);
		listviewFanfic.setAdapter(fanficAdapter);
		listviewComics.setAdapter(comicAdapter);
	}
    
	/**
	 * Update each category with new items
	 */
	private void updateStories()
	{
		
		// The timestamp is saved when the fetch starts, before any task finishes. A fetch that
		// later returns nothing still counts as an update for onResume's freshness check.
		if(isConnected())
		{     
	      	Calendar calendar = Calendar.getInstance();
	        long currTime = calendar.getTimeInMillis();  
	        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	        settings.edit().putLong("updated-news", currTime).commit();		      
			
			// Loop index i equals the category code, so the five tasks cover NEWS through COMICS.
			// execute() queues them on AsyncTask's default executor.
			for(int i=0; i<NUMBER_OF_CATEGORIES; i++)
			{	
				UpdateCategory storyUpdater = new UpdateCategory(i);
				storyUpdater.execute();
			}
		}
		else
		{
			// Reached when isConnected is false. With "wifiOnly" on, a connected mobile network is
			// ignored, so the message points to that setting.
			boolean wifiOnly = settings.getBoolean("wifiOnly", false);
			
			if(wifiOnly)
			{
				Toast.makeText(getApplicationContext(), "No Wifi network found. Go to settings to disable Wifi Only.", Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(getApplicationContext(), "No network connection.", Toast.LENGTH_SHORT).show();
		}	
	}
	
	/**
	 * Update each category with new items (Deletes all content then updates)
	 */
	private void hardUpdateStories()
	{
		if(isConnected())
		{     
			Calendar calendar = Calendar.getInstance();
			long currTime = calendar.getTimeInMillis();  
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			settings.edit().putLong("updated-news", currTime).commit();	
			
			// Deletes every plain file in the content directory and leaves subdirectories. Then it
			// removes non-bookmark image and article records before refetching every category.
			File sdCard = Environment.getExternalStorageDirectory();
			
			File dir = new File (sdCard.getAbsolutePath() + "/ponu/content");
			
			if (dir.isDirectory()) {
			    String[] children = dir.list();
			    for (int i = 0; i < children.length; i++) {
			        File childFile = new File(dir, children[i]);
			        if (!childFile.isDirectory())
			            childFile.delete();
			    }
			}
			
			DatabaseHelper.getInstance(getApplicationContext()).deleteAllImagesExceptBookmarks();
			DatabaseHelper.getInstance(getApplicationContext()).deleteAllExceptBookmarks();
						
			for(int i=0; i<NUMBER_OF_CATEGORIES; i++)
			{	
				UpdateCategory storyUpdater = new UpdateCategory(i);
				storyUpdater.execute();
			}
		}
		else
		{
			boolean wifiOnly = settings.getBoolean("wifiOnly", false);
			
			if(wifiOnly)
			{
				Toast.makeText(getApplicationContext(), "No Wifi network found. Go to settings to disable Wifi Only.", Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(getApplicationContext(), "No network connection.", Toast.LENGTH_SHORT).show();
		}	
	}
	
	/** 
	 * Set index headers
	 */
	public void setTheme()
	{		
		TextView headerNews = (TextView) findViewById(R.id.header_news);
		TextView headerEntertainment = (TextView) findViewById(R.id.header_entertainment);
		TextView headerMusic = (TextView) findViewById(R.id.header_music);
		TextView headerFanfic = (TextView) findViewById(R.id.header_fanfic);
		TextView headerComics = (TextView) findViewById(R.id.header_comics);
				
		// The theme is stored as a string: "1" spring, "2" cadence, "3" rainbow. Any other number,
		// such as "0" or "7", falls to the default backgrounds.
		String themesTmp = settings.getString("themes", "0");
		int themes = Integer.parseInt(themesTmp);
		
		switch(themes)
		{
			//Spring
			case 1:
				headerNews.setBackgroundResource(R.drawable.box_news_spring);
				headerEntertainment.setBackgroundResource(R.drawable.box_entertainment_spring);
				headerMusic.setBackgroundResource(R.drawable.box_music_spring);
				headerFanfic.setBackgroundResource(R.drawable.box_fanfic_spring);
				headerComics.setBackgroundResource(R.drawable.box_comics_spring);
				break;
			//Cadence
			case 2:
				headerNews.setBackgroundResource(R.drawable.box_news_cadence);
				headerEntertainment.setBackgroundResource(R.drawable.box_entertainment_cadence);
				headerMusic.setBackgroundResource(R.drawable.box_music_cadence);
				headerFanfic.setBackgroundResource(R.drawable.box_fanfic_cadence);
				headerComics.setBackgroundResource(R.drawable.box_comics_cadence);
				break;
			//Rainbow
			case 3:
				headerNews.setBackgroundResource(R.drawable.box_news_rainbow);
				headerEntertainment.setBackgroundResource(R.drawable.box_entertainment_rainbow);
				headerMusic.setBackgroundResource(R.drawable.box_music_rainbow);
				headerFanfic.setBackgroundResource(R.drawable.box_fanfic_rainbow);
				headerComics.setBackgroundResource(R.drawable.box_comics_rainbow);
				break;			
			//Default
			default:
				headerNews.setBackgroundResource(R.drawable.box_news_default);
				headerEntertainment.setBackgroundResource(R.drawable.box_entertainment_default);
				headerMusic.setBackgroundResource(R.drawable.box_music_default);
				headerFanfic.setBackgroundResource(R.drawable.box_fanfic_default);
				headerComics.setBackgroundResource(R.drawable.box_comics_default);
				break;
		}
	}
	
	/**
	 * Checks if there is a connection to a network
	 * @return true if connected to network, false otherwise
	 */
	public boolean isConnected() {
		
		// With "wifiOnly" on, a connected mobile network does not count. For example, only mobile
		// up and wifiOnly true gives false.
		boolean wifiOnly = settings.getBoolean("wifiOnly", false);
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Every network reported by the system is checked. One connected Wi-Fi, or one connected
	    // mobile network allowed by the setting, is enough.
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected() && wifiOnly == false)
	                haveConnectedMobile = true;
	    }
	    
	    return haveConnectedWifi || haveConnectedMobile;
	}

	/**
	 * Sets recurring Alarm that downloads articles at 6 am daily
	 * @param context
	 */
	private void setRecurringAlarm(Context context) {   

	    // The trigger is today at 06:00. Seconds and milliseconds are left at the current values.
	    Calendar updateTime = Calendar.getInstance();
	    updateTime.set(Calendar.HOUR_OF_DAY, 6);
	    updateTime.set(Calendar.MINUTE, 0);

	    Intent downloader = new Intent(context, AlarmReceiver.class);
	    // FLAG_CANCEL_CURRENT cancels any existing PendingIntent for this receiver and request
	    // code 0 before building a new one. setInexactRepeating lets the system shift the daily
	    // delivery time.
	    PendingIntent recurringDownload = PendingIntent.getBroadcast(context, 
	            0, downloader, PendingIntent.FLAG_CANCEL_CURRENT);
	    AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    // The alarm is registered only when "backgroundDownload" is true, which is also the
	    // default when the setting is absent.
	    if(settings.getBoolean("backgroundDownload", true))
	    	alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), 
	        AlarmManager.INTERVAL_DAY, recurringDownload);
	}
   
    // ################################### ^^ Functions ^^ ####################################

    // ################################### VV Asynchronous Methods VV ####################################
	
	/**
	 * Calls the asynchronous method to download a new image
	 */
	private class UpdateImage extends AsyncTask<Void,Void,Void>
	{
		/**
		 * The story may be null. UpdateCategory passes null as the single placeholder for an empty
		 * fetch, and doInBackground then does nothing.
		 */
		private Story story;
		private int category;
		
		public UpdateImage(int category, Story story)
		{
			this.category = category;
			this.story = story;
		}
		
		@Override
		protected void onPreExecute() {
			//Could start the spinner here
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			String existingImg;

			if(story != null)
			{
				try 
				{
					// Looks up the stored image name for the story's image path. A null result
					// means no record exists, so nothing is downloaded.
					existingImg = DatabaseHelper.getInstance(getApplicationContext()).getExistingImg(story.getImgpath());
					
					if(existingImg != null)
					{
						// A download from the story's image path to the stored name happens only
						// when the file is not cached and "noImages" is off.
						boolean isCached = mediaManager.isFileCached(existingImg, PonuActivity.this.getApplicationContext());
						if(!isCached && !settings.getBoolean("noImages", false))
							mediaManager.cacheFile(story.getImgpath(), existingImg);
					}
					
				} catch (Exception e) {
					// Any failure is only printed. onPostExecute still runs, so the counter still
					// drops and the progress bar can still be hidden.
					System.out.println("Error parsing ID:" + e.getMessage());
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Each finished image task lowers its category's counter. With 3 stories the counter
			// starts at 3, and the third task to finish takes it to 0, reattaches the adapter and
			// hides the bar.
			switch(category)
			{
				case NEWS:
					newsUpdaterCounter--;
					// The test is "<= 0" rather than "== 0", so the bar is hidden even if the
					// counter has dropped below zero.
					if(newsUpdaterCounter <= 0)
					{
						listviewNews.setAdapter(newsAdapter);
						ProgressBar pbNews= (ProgressBar) findViewById(R.id.progressBarNews); 
						pbNews.setVisibility(View.GONE); 
					}
					break;
					
				case ENTERTAINMENT:
					entertainmentUpdaterCounter--;
					if(entertainmentUpdaterCounter <= 0)
					{
						listviewEntertainment.setAdapter(entertainmentAdapter);
						ProgressBar pbEntertainment = (ProgressBar) findViewById(R.id.progressBarEntertainment); 
						pbEntertainment.setVisibility(View.GONE); 
					}
					break;
				case MUSIC:
					musicUpdaterCounter--;
					if(musicUpdaterCounter <= 0)
					{
						listviewMusic.setAdapter(musicAdapter);
						ProgressBar pbMusic = (ProgressBar) findViewById(R.id.progressBarMusic); 
						pbMusic.setVisibility(View.GONE); 
					}
					break;
				case FANFIC:
					fanficUpdaterCounter--;
					if(fanficUpdaterCounter <= 0)
					{
						listviewFanfic.setAdapter(fanficAdapter);
						ProgressBar pbFanfic = (ProgressBar) findViewById(R.id.progressBarFanFic); 
						pbFanfic.setVisibility(View.GONE); 
					}
					break;
					
				case COMICS:
					comicUpdaterCounter--;
					if(comicUpdaterCounter <= 0)
					{
						listviewComics.setAdapter(comicAdapter);
						ProgressBar pbComics = (ProgressBar) findViewById(R.id.progressBarComics); 
						pbComics.setVisibility(View.GONE); 
					}					
					break;
			}			
		}
	}
	
	private class UpdateCategory extends AsyncTask<Void,Void,String>
	{
		/**
		 * With the default of -1, doInBackground returns at once and onPostExecute takes the
		 * failure branch.
		 */
		private int category = -1;
		private List<Story> stories;
		
		public UpdateCategory(int category)
		{
			this.category = category;
		}
		
		@Override
		protected void onPreExecute() {
			
			// Shows this category's progress bar. The last UpdateImage task for the category, or
			// the failure branch in onPostExecute, hides it again.
			switch(category)
			{
				case NEWS:
					ProgressBar pbNews= (ProgressBar) findViewById(R.id.progressBarNews); 
					pbNews.setVisibility(View.VISIBLE); 
					break;
					
				case ENTERTAINMENT:
					ProgressBar pbEntertainment = (ProgressBar) findViewById(R.id.progressBarEntertainment); 
					pbEntertainment.setVisibility(View.VISIBLE); 
					break;
				case MUSIC:
					ProgressBar pbMusic = (ProgressBar) findViewById(R.id.progressBarMusic); 
					pbMusic.setVisibility(View.VISIBLE); 
					break;
				case FANFIC:
					ProgressBar pbFanfic = (ProgressBar) findViewById(R.id.progressBarFanFic); 
					pbFanfic.setVisibility(View.VISIBLE); 
					break;
				case COMICS:
					ProgressBar pbComics = (ProgressBar) findViewById(R.id.progressBarComics); 
					pbComics.setVisibility(View.VISIBLE); 
					break;
			}	
		}

		@Override
		protected String doInBackground(Void... params) 
		{
			if(category < 0)
			{
				return null;
			}
			
			// The network fetch runs on the background thread. The result is kept in a field
			// because onPostExecute reads it instead of the returned value.
			stories = ponuWebService.fetchStories(category);
		
			// A null result from fetchStories leaves the stored rows untouched; onPostExecute still
			// reloads the list from the database.
			if(stories != null)
			{
				// Order of steps: flag the category's images, delete its rows, add the fetched
				// stories, then read the images still flagged. The files named in that list are
				// deleted from the content directory, and then their flagged records are removed.
				DatabaseHelper.getInstance(getApplicationContext()).setAllFlags(category);
				DatabaseHelper.getInstance(getApplicationContext()).deleteAllInCategory(category);
				
				for(int i=0; i<stories.size(); i++)
				{
					Story currItem = stories.get(i);										
					DatabaseHelper.getInstance(getApplicationContext()).addArticle(category, currItem.getTitle(), currItem.getContent(), 
							currItem.getImgpath(), currItem.getSource(), currItem.getPubdate(), currItem.getAuthor(), currItem.getLink());
				}

				//Delete unused images
				List<String> listFlaggedImages = DatabaseHelper.getInstance(getApplicationContext()).getAllFlaggedImages(category);
								
				File sdCard = Environment.getExternalStorageDirectory();
				File dir = new File (sdCard.getAbsolutePath() + "/ponu/content");
				// mkdirs makes sure the content directory exists before the flagged files are
				// deleted from it.
				dir.mkdirs();		   						
														
				for(int k=0; k<listFlaggedImages.size(); k++)
				{
					String filepath = dir + "/" + listFlaggedImages.get(k);
					File file = new File(filepath);
					file.delete();
				}
				
				DatabaseHelper.getInstance(getApplicationContext()).deleteAllFlaggedImages(category);
			}			
			
			// The returned string is not used. onPostExecute checks the stories field to tell
			// success from failure.
			return "";
		}
		
		 @SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) 
		 {	
				// The shared lists are swapped here on the UI thread, never while the adapters read them.
				switch(category)
				{
					case NEWS:
						newsStories = DatabaseHelper.getInstance(getApplicationContext()).getAllArticle(category);
						break;
						
					case ENTERTAINMENT:
						entertainmentStories = DatabaseHelper.getInstance(getApplicationContext()).getAllArticle(category);
						break;
					case MUSIC:
						musicStories = DatabaseHelper.getInstance(getApplicationContext()).getAllArticle(category);
						break;
					case FANFIC:
						fanficStories = DatabaseHelper.getInstance(getApplicationContext()).getAllArticle(category);
						break;
					case COMICS:
						comicStories = DatabaseHelper.getInstance(getApplicationContext()).getAllArticle(category);
						break;
				}
				
				// The failure branch hides all five progress bars, not only this category's, and
				// shows the same toast as an offline refresh.
				if(category < 0 || stories == null)
				{
					ProgressBar pbNews= (ProgressBar) findViewById(R.id.progressBarNews); 
					pbNews.setVisibility(View.GONE); 
					
					ProgressBar pbEntertainment= (ProgressBar) findViewById(R.id.progressBarEntertainment); 
					pbEntertainment.setVisibility(View.GONE); 
					
					ProgressBar pbMusic= (ProgressBar) findViewById(R.id.progressBarMusic); 
					pbMusic.setVisibility(View.GONE); 
					
					ProgressBar pbFanfic= (ProgressBar) findViewById(R.id.progressBarFanFic); 
					pbFanfic.setVisibility(View.GONE); 
					
					ProgressBar pbComics= (ProgressBar) findViewById(R.id.progressBarComics); 
					pbComics.setVisibility(View.GONE); 
					
					Toast.makeText(getApplicationContext(), "No network connection.", Toast.LENGTH_SHORT).show();
				}											
				else
				{
					// An empty fetch still gets one image task, with no story, whose end hides the
					// category's bar.
					if(stories.isEmpty())
						stories.add(null);

					// Raises the category's counter by one per story. For example, 4 stories add
					// 4, and an empty fetch adds 1 because of the null placeholder.
					for(int i=0; i<stories.size(); i++)
					{
						switch(category)
						{
							case NEWS:
								newsUpdaterCounter++;
								break;
							case ENTERTAINMENT:
								entertainmentUpdaterCounter++;
								break;
							case MUSIC:
								musicUpdaterCounter++;
								break;
							case FANFIC:
								fanficUpdaterCounter++;
								break;
							case COMICS:
								comicUpdaterCounter++;
								break;
						}
					}
					
					switch(category)
					{
						case NEWS:
							// Reattaching makes the strip show the list reloaded at the top of
							// this method before any images arrive.
							listviewNews.setAdapter(newsAdapter);
							break;
						case ENTERTAINMENT:
							listviewEntertainment.setAdapter(entertainmentAdapter);
							break;
						case MUSIC:
							listviewMusic.setAdapter(musicAdapter);
							break;
						case FANFIC:
							listviewFanfic.setAdapter(fanficAdapter); 
							break;
						case COMICS:
							listviewComics.setAdapter(comicAdapter);
							break;
					}				
										
					for(Story story : stories) 
					{
						UpdateImage imageUpdater = new UpdateImage(category, story);
						
						// From API 13 onward, execute() runs tasks one at a time. The thread pool
						// lets a category's image downloads run in parallel.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
							imageUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							imageUpdater.execute();
						}
					}
				}
		}
	}	
	 
	// ################################### ^^ Asychronous Methods ^^ ####################################

	// ################################### VV Adapters VV ####################################
	
	private class HorizontalTilesAdapter extends BaseAdapter
	{
		/**
		 * Selects which shared list this adapter reads. A code outside 0 to 4 gives a count of 0.
		 */
		private int category = -1;
		
		public HorizontalTilesAdapter(int category)
		{
			this.category = category;
		}
		
		@Override
		public int getCount()
		{
			int size = 0;
			
			switch(category)
			{
				case NEWS:
					// The list must be non-null here. refreshStories loads every list before
					// attaching any adapter.
					size = newsStories.size();
					break;
				case ENTERTAINMENT:
					size = entertainmentStories.size();
					break;
				case MUSIC:
					size = musicStories.size();
					break;
				case FANFIC:
					size = fanficStories.size();
					break;
				case COMICS:
					size = comicStories.size();
					break;
			}	
			
			return size;
		}

		@Override
		public Object getItem(int position) {
			// For an unknown category, a boxed 0 is returned instead of a Story.
			Object o = 0;
			
			switch(category)
			{
				case NEWS:
					o = newsStories.get(position);
					break;
				case ENTERTAINMENT:
					o = entertainmentStories.get(position);
					break;
				case MUSIC:
					o = musicStories.get(position);
					break;
				case FANFIC:
					o = fanficStories.get(position);
					break;
				case COMICS:
					o = comicStories.get(position);
					break;
			}	
			
			return o;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call; convertView is never reused.
			View retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewitem,null);
        	        	        
        	Story article = null;
        	
        	switch(category)
			{
				case NEWS:
					article = newsStories.get(position);
					break;
				case ENTERTAINMENT:
					article = entertainmentStories.get(position);
					break;
				case MUSIC:
					article = musicStories.get(position);
					break;
				case FANFIC:
					article = fanficStories.get(position);
					break;
				case COMICS:
					article = comicStories.get(position);
					break;
			}	
        	
            TextView title = (TextView)retval.findViewById(R.id.title);        
            title.setText(article.getTitle());
                                   		
			File sdCard = Environment.getExternalStorageDirectory();
			// The thumbnail is read from "/ponu/content/" plus the article's image path on
			// external storage. This is the same directory that UpdateCategory and
			// hardUpdateStories delete files from.
			String imgName = article.getImgpath();			
			String imageInSD = sdCard.getAbsolutePath() + "/ponu/content/" + imgName;
					
			ImageView thumbnail = (ImageView)retval.findViewById(R.id.thumbnail_image);
	        // The file path and target ImageView are handed to BitmapDecoderTask, which is started
	        // here for each tile view built.
	        BitmapDecoderTask bdt = new BitmapDecoderTask(getApplicationContext(), thumbnail);
	        bdt.execute(imageInSD);
	                
            return retval;
		}
	}	
	
	// ################################### ^^ Adapters ^^ ####################################
}
