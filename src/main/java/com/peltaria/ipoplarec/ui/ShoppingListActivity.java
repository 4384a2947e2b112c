/*
 * Builds four fragments from the same query key and value, each given its tab index 0 to 3, and
 * holds them in a ViewPager that keeps all four alive. Tapping a tab only sets the pager page. The
 * page-change listener then recolours the tabs and slides the bottom line, so taps and swipes go
 * through one path. InitWidth must run before any page change, because the slide distance comes
 * from tabWidth.
 */
package com.peltaria.ipoplarec.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltaria.ipoplarec.adapter.MyFragmentPagerAdapter;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

/**
 * Goods list of a category (tag "cate" with cateId and cateName) or of a search (tag "search"
 * with kw), in four sort tabs. Each tab is a ShoppingList0Fragment, and a bottom line slides
 * under the selected tab.
 */
public class ShoppingListActivity extends FragmentActivity {
	private ViewPager mPager;
	private ArrayList<Fragment> fragmentsList;
	private ImageView ivBottomLine;
	private TextView[] tvTabs;
	// Index, 0 to 3, of the tab the bottom line currently sits under.
	private int currIndex = 0;
	// 横线的初始偏移量和一个Tab的宽度
	private int offset = 0, tabWidth;
	private Resources resources;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which Android enforces.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(R.layout.shoppinglist_activity);
		resources = getResources();

		// The category id or the search word goes to the goods list request as gc_id or keyword.
		String key, keyvalue, title;
		// Any tag other than "search", including a missing one, is handled as a category.
		if ("search".equals(getIntent().getStringExtra("tag"))) {
			key = "keyword";
			keyvalue = getIntent().getStringExtra("kw");
			title = keyvalue;
		} else {
			key = "gc_id";
			keyvalue = getIntent().getStringExtra("cateId");
			title = getIntent().getStringExtra("cateName");
		}
		((TextView) findViewById(R.id.shoppinglist_tv)).setText(title);

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ShoppingListActivity.this.finish();
			}
		});

		// Sizes and places the bottom line before the tabs and pager are built, so tabWidth is set
		// before the first page change can read it.
		InitWidth();
		tvTabs = new TextView[] { (TextView) findViewById(R.id.tv_tab1),
				(TextView) findViewById(R.id.tv_tab2), (TextView) findViewById(R.id.tv_tab3),
				(TextView) findViewById(R.id.tv_tab4) };
		fragmentsList = new ArrayList<Fragment>();
		for (int i = 0; i < tvTabs.length; i++) {
			tvTabs[i].setOnClickListener(new MyOnClickListener(i));
			// Only tab 0 starts highlighted, which matches currIndex 0 and the pager's first page.
			tvTabs[i].setTextColor(resources.getColor(i == 0 ? R.color.tab_tv_on : R.color.tab_tv_off));
			fragmentsList.add(ShoppingList0Fragment.newInstance(key, keyvalue, i));
		}

		mPager = (ViewPager) findViewById(R.id.vPager);
		mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList));
		mPager.setCurrentItem(0);
		// With a limit of 4, all three other pages stay alive from any page, so swiping back never
		// rebuilds a tab's list.
		mPager.setOffscreenPageLimit(fragmentsList.size());
		// Attached last, so the setCurrentItem(0) call above does not reach onPageSelected and no
		// animation runs at start.
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * 设置滑动条的宽度为屏幕的1/4
	 */
	private void InitWidth() {
		ivBottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
		// Takes the width from the layout parameters, so the layout must give the line a fixed
		// pixel width rather than a match or wrap constant.
		int bottomLineWidth = ivBottomLine.getLayoutParams().width;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// On a 1080-pixel-wide screen each tab is 270 pixels, and a 90-pixel line gets the offset
		// (270 - 90) / 2 = 90; integer division drops any odd pixel.
		tabWidth = dm.widthPixels / 4;
		// The line keeps its own width and is centred under the tab.
		offset = (tabWidth - bottomLineWidth) / 2;
		// The cast requires the line's parent to give it margin layout parameters.
		ViewGroup.MarginLayoutParams para = (ViewGroup.MarginLayoutParams) ivBottomLine.getLayoutParams();
		para.leftMargin = offset;
		ivBottomLine.setLayoutParams(para);
	}

	/**
	 * 页面变化监听器
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// X values are offsets from the line's laid-out spot under tab 1.
			Animation animation = new TranslateAnimation(currIndex * tabWidth, position * tabWidth, 0, 0);
			tvTabs[currIndex].setTextColor(resources.getColor(R.color.tab_tv_off));
			tvTabs[position].setTextColor(resources.getColor(R.color.tab_tv_on));
			// Updated before the animation starts, so the next selection animates from this tab
			// and recolours the right one off.
			currIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			ivBottomLine.startAnimation(animation);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// ViewPager reports a page selection only when the page changes; that recolours the
			// tabs and moves the line, and tapping the tab already shown does nothing.
			mPager.setCurrentItem(index);
		}
	}

}
