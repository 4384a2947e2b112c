/*
 * Pages a fixed array of banner ImageViews. Each view is added to the pager when its page is
 * created and removed when the page is destroyed.
 */
package com.peltaria.ipoplarec.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.peltaria.ipoplarec.banner.JazzyViewPager;

/**
 * Home-page banner pages, one ImageView per advert. The caller wraps from the last page back to
 * the first itself.
 */
public class BannerAdapter extends PagerAdapter {

	private ImageView[] mImageViews;

	/**
	 * The pager is the one the pages are shown in; with the Standard effect it needs no page
	 * registration, so only the views are kept.
	 */
	public BannerAdapter(JazzyViewPager viewPager, ImageView[] imageViews) {
		this.mImageViews = imageViews;
	}

	@Override
	public int getCount() {
		// One page per image; with an empty array the pager shows nothing.
		return mImageViews.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page key is the view itself, as returned by instantiateItem.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A view can have only one parent, so each ImageView backs exactly one page and must not
		// sit in another layout.
		container.addView(mImageViews[position]);
		return mImageViews[position];
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(mImageViews[position]);
	}

}
