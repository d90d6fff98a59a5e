/*
 * Pager adapter that builds an ArticleFragment for each position, passing the position as the page
 * index and the shared category as arguments.
 */
package com.obtanix.ponu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class ArticleFragmentAdapter extends FragmentPagerAdapter
{
	int PAGE_COUNT = 0;
	int categoryCurrent = 0;
	int mPage = -1;

	public ArticleFragmentAdapter(FragmentManager fm, int numPages, int category, int currPage)
	{
		super(fm);
		PAGE_COUNT = numPages;
		categoryCurrent = category;
		mPage = currPage;
	}

	@Override
	public int getCount()
	{
		return PAGE_COUNT;
	}

	/**
	 * FragmentPagerAdapter calls this only when it has no fragment stored for the position, so
	 * each page is built once per manager.
	 */
	@Override
	public Fragment getItem(int position)
	{
		ArticleFragment myFragment = new ArticleFragment();

		Bundle data = new Bundle();
		data.putInt("current_page", position);
		data.putInt("category", categoryCurrent);

		myFragment.setArguments(data);

		return myFragment;
	}

}
