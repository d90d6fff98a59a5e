/*
 * Shows the about layout and closes the screen when the back button is tapped.
 */
package com.obtanix.ponu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class About extends Activity
{
	ImageButton backHomeButton;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about);
		
		/**
		 * Handle the back home button.
		 */
		backHomeButton = (ImageButton) findViewById(R.id.about_back);
		backHomeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Ending the activity returns the user to the screen that started it.
				finish();
			}
		});
	}
}
