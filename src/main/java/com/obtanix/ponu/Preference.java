/*
 * Sets up the preferences screen and wires three of its entries: About opens the About activity,
 * DeleteAllImages clears the image cache, and LastNewsUpdate shows a stored timestamp. Clearing
 * runs in a fixed order: flag media rows, read the flagged file names, delete those rows, then
 * delete the matching files under ponu/content on external storage.
 */
package com.obtanix.ponu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.obtanix.ponu.database.DatabaseHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * This class is used for two purposes. The first purpose is to host the user
 * preferences screen, and then to act as an interface to allow users to set
 * their preferences
 */
public class Preference extends PreferenceActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.preferences);
		PreferenceScreen aboutscreen = (PreferenceScreen) findPreference("AboutPref");
		Intent intent = new Intent(this, About.class);
		aboutscreen.setIntent(intent);
		
		PreferenceScreen deleteimagesscreen = (PreferenceScreen) findPreference("DeleteAllImages");
		deleteimagesscreen.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(android.preference.Preference arg0) {
				// Delete all Images 
				for (int i=0; i<PonuActivity.NUMBER_OF_CATEGORIES; i++){
					// Flags the media rows of categories 0 to NUMBER_OF_CATEGORIES-1. Rows in
					// category -1, which DatabaseHelper's bookmark queries use, fall outside this
					// range and keep their images.
					DatabaseHelper.getInstance(getApplicationContext()).setAllFlags(i);
				}
				// The file names must be read before the next call removes their rows, or the
				// files below could not be found.
				List<String> listFlaggedImages = DatabaseHelper.getInstance(getApplicationContext()).getAllFlaggedImages();
				DatabaseHelper.getInstance(getApplicationContext()).deleteAllFlaggedImages();
				File sdCard = Environment.getExternalStorageDirectory();
				File dir = new File (sdCard.getAbsolutePath() + "/ponu/content");
				dir.mkdirs();
				for (int k=0; k<listFlaggedImages.size(); k++){
					String filepath = dir +"/"+ listFlaggedImages.get(k);
					File tFile = new File(filepath);
					tFile.delete();
				}
				Toast.makeText(getApplicationContext(), "All images have been deleted.", Toast.LENGTH_SHORT).show();
				// Returning false leaves the click unconsumed, so the default preference handling
				// still runs.
				return false;
			}
		});
		
		PreferenceScreen lastupdate = (PreferenceScreen) findPreference("LastNewsUpdate");
		lastupdate.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(android.preference.Preference arg0) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Preference.this);
				// When no update time is stored, -1 is formatted, which is one millisecond before
				// the epoch in the local time zone.
				long lastNewsUpdate = sharedPreferences.getLong("updated-news", -1);
				DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
				Toast.makeText(getApplicationContext(), "Last updated: " + formatter.format(lastNewsUpdate), Toast.LENGTH_LONG).show();
				return false;
			}
		});
		
	}

	
}
