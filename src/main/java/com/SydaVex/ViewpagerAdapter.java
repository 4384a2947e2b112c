/*
 * Gives a FragmentPagerAdapter fragments and their titles in two parallel lists, where index i of
 * each list belongs to page i.
 */
package com.SydaVex;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Fragment pages with titles, for a PagerSlidingTabStrip.
 */
public class ViewpagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments;
	private List<CharSequence> titles;

	public ViewpagerAdapter(FragmentManager fm, List<Fragment> fragments, List<CharSequence> titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		// The page count comes from fragments alone, so titles needs at least as many entries.
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

}
