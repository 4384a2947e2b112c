/*
 * Shows a five-tab order list screen in which a ViewPager of OrderList0Fragment pages is kept in
 * step with a row of tab labels and a sliding underline. onCreate sizes the underline to one fifth
 * of the screen and wires the labels, and onResume then moves the underline back to tab 0 and
 * rebuilds the pager each time the screen resumes. Tapping a label only calls
 * mPager.setCurrentItem. The page-change listener then animates the underline from the old tab to
 * the new one and swaps label colours. currIndex is the shared state that tells the listener and
 * onResume where the underline sits.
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
import com.peltaria.ipoplarec.entity.MyApplication;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

public class OrderListActivity1 extends FragmentActivity {
	// 页卡内容
	private ViewPager mPager;
	// Tab页面列表
	private ArrayList<Fragment> fragmentsList;
	// 动画图片
	private ImageView ivBottomLine;
	// 标签
	private TextView tvTab1, tvTab2, tvTab3,tvTab4,tvTab5;
	/**
	 * Index from 0 to 4 of the tab the underline now sits under. The listener reads it to pick the
	 * animation's start x and then overwrites it. onResume resets it to 0.
	 */
	private int currIndex = 0;
	// 分别记录横线的偏移量和第2,3,4,5个位置
	private int offset = 0, position_one, position_two, position_three,position_four;
	// 横线的原始宽度
	private int bottomLineWidth;
	private ImageView back_pic;
	private MyFragmentPagerAdapter adapter;
	private Resources resources;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay above
		// the next line.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(R.layout.orderlist_activity1);
		MyApplication.getInstance().addActivity(this);
		resources = getResources();

		back_pic = (ImageView) findViewById(R.id.back);
		back_pic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				OrderListActivity1.this.finish();
			}
		});

		// The pager is not built here but in onResume, which runs after onCreate and relies on the
		// tab labels set up by InitTextView.
		InitWidth();
		InitTextView();
	}

	/**
	 * 初始化标签
	 */
	private void InitTextView() {
		tvTab1 = (TextView) findViewById(R.id.tv_tab1);
		tvTab2 = (TextView) findViewById(R.id.tv_tab2);
		tvTab3 = (TextView) findViewById(R.id.tv_tab3);
		tvTab4 = (TextView) findViewById(R.id.tv_tab4);
		tvTab5 = (TextView) findViewById(R.id.tv_tab5);

		// Each label carries its page index. The click only changes the pager's page, and the
		// colour and underline updates come from the page-change listener.
		tvTab1.setOnClickListener(new MyOnClickListener(0));
		tvTab2.setOnClickListener(new MyOnClickListener(1));
		tvTab3.setOnClickListener(new MyOnClickListener(2));
		tvTab4.setOnClickListener(new MyOnClickListener(3));
		tvTab5.setOnClickListener(new MyOnClickListener(4));
	}

	/**
	 * 初始化ViewPager
	 */
	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		fragmentsList = new ArrayList<Fragment>();

		Fragment tab1 = OrderList0Fragment.newInstance(0);
		Fragment tab2 = OrderList0Fragment.newInstance(1);
		Fragment tab3 = OrderList0Fragment.newInstance(2);
		Fragment tab4 = OrderList0Fragment.newInstance(3);
		Fragment tab5 = OrderList0Fragment.newInstance(4);

		fragmentsList.add(tab1);
		fragmentsList.add(tab2);
		fragmentsList.add(tab3);
		fragmentsList.add(tab4);
		fragmentsList.add(tab5);

		// The adapter keeps fragmentsList in order, so list position, page index and tab index are
		// the same number that the listener switches on.
		adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList);
		mPager.setAdapter(adapter);
		mPager.setCurrentItem(0);// 设置当前显示标签页为第一页
		// With five pages, a limit of 5 on each side of the current page keeps every page alive
		// instead of destroying and recreating it during swipes.
		mPager.setOffscreenPageLimit(5);
		// The listener is attached after setCurrentItem(0), so that call fires no onPageSelected.
		// onResume has already moved the underline to tab 0.
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());// 页面变化时的监听器
	}

	/**
	 * 设置滑动条的宽度为屏幕的1/5(根据Tab的个数而定)
	 */
	private void InitWidth() {
		ivBottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
		// Read before the width is replaced, so bottomLineWidth keeps the layout's original width
		// for the offset calculation.
		bottomLineWidth = ivBottomLine.getLayoutParams().width;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		ViewGroup.LayoutParams para = ivBottomLine.getLayoutParams();
		// The underline is stretched to one tab's width. For example, 1080 / 5.0 = 216 px.
		para.width = (int) (screenW / 5.0);
		ivBottomLine.setLayoutParams(para);

		// Half of the space left between one tab width and the original line width. With a 1080 px
		// screen and an original width of 100 px, (216 - 100) / 2 = 58.
		offset = (int) ((screenW / 5.0 - bottomLineWidth) / 2); // ivBottomLine的初始偏移量

		position_one = (int) (screenW / 5.0);// 一个Tab页面的宽度
		position_two = position_one * 2;
		position_three = position_one * 3;
		position_four = position_one * 4;
	}

	/**
	 * 页面变化监听器
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			// Each case assigns animation only when currIndex differs from position and both lie in 0
			// to 4.
			switch (position) {
			case 0:
				if (currIndex == 1) {
					// TranslateAnimation takes fromX, toX, fromY, toY relative to the view's
					// laid-out position. Here the line slides from tab 2's x (position_one) back
					// to x 0, under tab 1.
					animation = new TranslateAnimation(position_one, 0, 0, 0);
					tvTab2.setTextColor(resources.getColor(R.color.tab_tv_off));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two, 0, 0, 0);
					tvTab3.setTextColor(resources.getColor(R.color.tab_tv_off));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(position_three, 0, 0, 0);
					tvTab4.setTextColor(resources.getColor(R.color.tab_tv_off));
				} else if (currIndex == 4) {
					animation = new TranslateAnimation(position_four, 0, 0, 0);
					tvTab5.setTextColor(resources.getColor(R.color.tab_tv_off));
				}
				tvTab1.setTextColor(resources.getColor(R.color.tab_tv_on));
				break;
			case 1:
				if (currIndex == 0) {
					// Leaving tab 0 starts at offset rather than 0. With the numbers above, the
					// line slides from 58 to 216.
					animation = new TranslateAnimation(offset, position_one, 0, 0);
					tvTab1.setTextColor(resources.getColor(R.color.tab_tv_off));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two, position_one, 0, 0);
					tvTab3.setTextColor(resources.getColor(R.color.tab_tv_off));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(position_three, position_one, 0, 0);
					tvTab4.setTextColor(resources.getColor(R.color.tab_tv_off));
				} else if (currIndex == 4) {
					animation = new TranslateAnimation(position_four, position_one, 0, 0);
					tvTab5.setTextColor(resources.getColor(R.color.tab_tv_off));
				}
				tvTab2.setTextColor(resources.getColor(R.color.tab_tv_on));
				break;
			case 2:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_two, 0, 0);
					tvTab1.setTextColor(resources.getColor(R.color.tab_tv_off));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, position_two, 0, 0);
					tvTab2.setTextColor(resources.getColor(R.color.tab_tv_off));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(position_three, position_two, 0, 0);
					tvTab4.setTextColor(resources.getColor(R.color.tab_tv_off));
				} else if (currIndex == 4) {
					animation = new TranslateAnimation(position_four, position_two, 0, 0);
					tvTab5.setTextColor(resources.getColor(R.color.tab_tv_off));
				}
				tvTab3.setTextColor(resources.getColor(R.color.tab_tv_on));
				break;
			case 3:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_three, 0, 0);
					tvTab1.setTextColor(resources.getColor(R.color.tab_tv_off));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, position_three, 0, 0);
					tvTab2.setTextColor(resources.getColor(R.color.tab_tv_off));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two, position_three, 0, 0);
					tvTab3.setTextColor(resources.getColor(R.color.tab_tv_off));
				} else if (currIndex == 4) {
					animation = new TranslateAnimation(position_four, position_three, 0, 0);
					tvTab5.setTextColor(resources.getColor(R.color.tab_tv_off));
				}
				tvTab4.setTextColor(resources.getColor(R.color.tab_tv_on));
				break;
			case 4:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_four, 0, 0);
					tvTab1.setTextColor(resources.getColor(R.color.tab_tv_off));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, position_four, 0, 0);
					tvTab2.setTextColor(resources.getColor(R.color.tab_tv_off));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two, position_four, 0, 0);
					tvTab3.setTextColor(resources.getColor(R.color.tab_tv_off));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(position_three, position_four, 0, 0);
					tvTab4.setTextColor(resources.getColor(R.color.tab_tv_off));
				}
				tvTab5.setTextColor(resources.getColor(R.color.tab_tv_on));
				break;
			}
			// The new index is stored before the animation starts, so the next selection animates
			// from this tab.
			currIndex = position;
			// The translation is only visual and the view's layout position stays at x 0. Each
			// animation therefore gives its own start x instead of relying on where the last one
			// ended.
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			ivBottomLine.startAnimation(animation);
		}

		/**
		 * Both scroll callbacks are left empty. The underline jumps only when a page is selected,
		 * not while the user drags.
		 */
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
		/**
		 * Page index this label selects, set once by the constructor.
		 */
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// If the pager changes page, MyOnPageChangeListener.onPageSelected recolours the
			// labels and animates the underline.
			mPager.setCurrentItem(index);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// 恢复初始状态
		Animation animation = null;
		// Returns the underline from the current tab to x 0 and turns tab 1 on, so the screen
		// matches the rebuilt pager that InitViewPager sets to page 0.
		if (currIndex == 0) {
			// A zero-length translation is still run so fill-after leaves the line at x 0.
			animation = new TranslateAnimation(0, 0, 0, 0);
		} else if (currIndex == 1) {
			animation = new TranslateAnimation(position_one, 0, 0, 0);
			tvTab2.setTextColor(resources.getColor(R.color.tab_tv_off));
		} else if (currIndex == 2) {
			animation = new TranslateAnimation(position_two, 0, 0, 0);
			tvTab3.setTextColor(resources.getColor(R.color.tab_tv_off));
		} else if (currIndex == 3) {
			animation = new TranslateAnimation(position_three, 0, 0, 0);
			tvTab4.setTextColor(resources.getColor(R.color.tab_tv_off));
		} else if (currIndex == 4) {
			animation = new TranslateAnimation(position_four, 0, 0, 0);
			tvTab5.setTextColor(resources.getColor(R.color.tab_tv_off));
		}
		tvTab1.setTextColor(resources.getColor(R.color.tab_tv_on));
		currIndex = 0;
		animation.setFillAfter(true);
		animation.setDuration(300);
		ivBottomLine.startAnimation(animation);

		// Creates a new fragment list, adapter and listener on every resume.
		InitViewPager();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
