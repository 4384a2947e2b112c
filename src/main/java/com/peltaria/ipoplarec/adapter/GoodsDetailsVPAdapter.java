/*
 * Keeps a reference count per picture in pages. instantiateItem adds a picture's view only for its
 * first live page, and destroyItem removes it only when the count drops back to zero.
 */
package com.peltaria.ipoplarec.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Goods pictures of the details page. With two or more pictures the pages loop: page n shows
 * picture n % size, so paging forward never ends. One picture gives one page.
 */
public class GoodsDetailsVPAdapter extends PagerAdapter {

	private ArrayList<ImageView> views;
	// How many live pages show each picture; with two pictures, two near pages share one.
	private int[] pages;

	public GoodsDetailsVPAdapter(ArrayList<ImageView> views) {
		// A copy, because the caller clears and refills its list for the next adapter.
		this.views = new ArrayList<ImageView>(views);
		// Sized from the argument, which has the same length as the copy.
		pages = new int[views.size()];
	}

	@Override
	public int getCount() {
		// One picture gives one page and none gives zero, so neither case reaches the modulo in
		// instantiateItem.
		return views.size() > 1 ? Integer.MAX_VALUE : views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		int index = position % views.size();
		ImageView v = views.get(index);
		// Example: with two pictures and pages 4, 5 and 6 live, pages[0] is 2; destroying page 4
		// brings it to 1 and the view stays in the container.
		if (pages[index]++ == 0) {
			container.addView(v);
		}
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The picture stays while another live page still shows it.
		if (--pages[position % views.size()] == 0) {
			container.removeView((View) object);
		}
	}

}
