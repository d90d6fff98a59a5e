package com.obtanix.ponu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * One category's row of tiles: the adapter's views side by side, scrolled sideways, with a tap on a
 * tile reported to the OnItemClickListener at that tile's position.
 */
@SuppressWarnings("deprecation")
public class HorizontalTiles extends Gallery {

	public HorizontalTiles(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
