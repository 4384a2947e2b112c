/*
 * Shows a ViewPager's page titles as a horizontally scrolling row of text tabs, with a line under
 * the selected one. setViewPager builds the tabs in a LinearLayout and installs a page-change
 * listener. On each onPageScrolled, that listener stores the page position and offset in
 * currentPosition and currentPositionOffset. updateTabs reads those two fields to colour the
 * titles and scroll the strip, then invalidates; dispatchDraw reads the same fields to place the
 * line. Tabs exist only after setViewPager, so until then no line is drawn.
 */
package com.SydaVex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltaria.tutechan.R;

/**
 * A scrolling row of tabs, one per page title of a ViewPager. Tapping a tab shows its page, and
 * while paging the selected title's colour and the line under it move to the next tab.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private LinearLayout tabsContainer;
	private ViewPager pager;
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;
	private int textColor;
	private int selectTitleColor;
	private int indicatorHeight;
	private int tabPadding;
	private Paint rectPaint = new Paint();

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stretches the tab container to at least the strip's width when the tabs together are
		// narrower.
		setFillViewport(true);
		textColor = getResources().getColor(R.color.tab_tv_off);
		selectTitleColor = getResources().getColor(R.color.tab_tv_on);
		rectPaint.setColor(selectTitleColor);
		// The cast truncates the pixel value; at a density of 2, dp(3) gives 6 px.
		indicatorHeight = dp(3);
		tabPadding = dp(16);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		addView(tabsContainer);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	/**
	 * Builds one tab per page title of the pager's adapter. Calling it again rebuilds the tabs.
	 */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// Clearing first lets a second call rebuild the row instead of appending another set of
		// tabs.
		tabsContainer.removeAllViews();
		// The pager's adapter must be set before this call, since its count and titles are read
		// here.
		int count = pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			tab.setBackgroundResource(R.drawable.tstrip_background_tab);
			tab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the pager field, not the parameter, so a tap goes to the pager given
					// in the latest setViewPager call.
					PagerSlidingTabStrip.this.pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		// Starts from the pager's current page with no offset, so colours and line match that page
		// before any swipe.
		currentPosition = pager.getCurrentItem();
		currentPositionOffset = 0f;
		// ViewPager keeps one listener set this way, so this replaces any listener set on the
		// pager earlier through setOnPageChangeListener.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// ViewPager reports the left page of the pair in view and an offset from 0 up to 1
				// towards the next page.
				currentPosition = position;
				currentPositionOffset = positionOffset;
				updateTabs();
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		updateTabs();
	}

	/**
	 * Fades the title colours between the current tab and the next one, scrolls the current tab
	 * into view and redraws the line.
	 */
	private void updateTabs() {
		int count = tabsContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			// The current and next tabs get the two colours in opposite order with the same
			// offset, so they trade colours as the page slides; every other tab gets the plain
			// title colour.
			if (i == currentPosition) {
				tab.setTextColor(ColorTranslation.translation(selectTitleColor, textColor,
						currentPositionOffset));
			} else if (i == currentPosition + 1) {
				tab.setTextColor(ColorTranslation.translation(textColor, selectTitleColor,
						currentPositionOffset));
			} else {
				tab.setTextColor(textColor);
			}
		}
		// Tabs are built only in setViewPager, so a position past the last tab, as after the
		// adapter grows, skips the scroll.
		if (currentPosition < count) {
			View tab = tabsContainer.getChildAt(currentPosition);
			// Example: a tab at left 200 with width 100 and offset 0.5 gives 250; in a strip 400
			// wide the target is 250 - 150 = 100, which centres a tab-wide span starting there.
			// HorizontalScrollView clamps the target, so negative values near the first tab scroll
			// to the start.
			int left = tab.getLeft() + (int) (currentPositionOffset * tab.getWidth());
			smoothScrollTo(left - (getWidth() - tab.getWidth()) / 2, 0);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the tabs, so their backgrounds do not cover the line.
		super.dispatchDraw(canvas);
		int count = tabsContainer.getChildCount();
		// Same guard as in updateTabs: with no tabs yet, or a page that has no tab, no line is
		// drawn.
		if (count == 0 || currentPosition >= count) {
			return;
		}
		View current = tabsContainer.getChildAt(currentPosition);
		float left = current.getLeft();
		float right = current.getRight();
		// Between two pages the line slides and stretches towards the next tab.
		if (currentPositionOffset > 0f && currentPosition < count - 1) {
			// Example: current tab 0..100, next tab 100..250 and offset 0.4 give left 40 and right
			// 160.
			View next = tabsContainer.getChildAt(currentPosition + 1);
			left += (next.getLeft() - left) * currentPositionOffset;
			right += (next.getRight() - right) * currentPositionOffset;
		}
		// The line covers the bottom indicatorHeight pixels of the strip.
		canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), rectPaint);
	}

}
