/*
 * Lays out up to MAX keywords as TextViews at random spots in a two-column grid and animates each
 * in from one side. feedKeyword adds keywords to the keywords list until rubKeywords clears it.
 * go2Show turns the current list into views, replacing any shown before. Size, colour, spot and
 * starting distance all come from one Random, so each call looks different.
 */
package com.peltaria.ipoplarec.DIY;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 搜索页的热词飞入效果：先 feedKeyword 放入热词，再 go2Show 让它们飞到分散的位置
 */
public class SearchFlyFlow extends FrameLayout
{
	public static final int MAX = 12;// 一次最多显示的热词数
	public static final int ANIMATION_IN_FROM_RIGHT = 1;// 从右边飞入
	public static final int ANIMATION_IN_FROM_LEFT = 2;// 从左边飞入
	private static final int[] COLORS = { Color.rgb(0xd3, 0x2f, 0x2f), Color.rgb(0x1e, 0x6f, 0xc8),
			Color.rgb(0x2e, 0x7d, 0x32), Color.rgb(0xe6, 0x6a, 0x00), Color.rgb(0x6a, 0x1b, 0x9a),
			Color.rgb(0x42, 0x42, 0x42) };

	private List<String> keywords = new ArrayList<String>();
	/**
	 * Length of each fly-in in milliseconds; setDuration affects only animations built after it.
	 */
	private long duration = 800;
	private OnClickListener itemClickListener;
	private Random random = new Random();

	public SearchFlyFlow(Context context)
	{
		super(context);
	}

	public SearchFlyFlow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setOnItemClickListener(OnClickListener listener)
	{
		this.itemClickListener = listener;
	}

	/** 放入一个热词，满了返回 false */
	public boolean feedKeyword(String keyword)
	{
		if (keywords.size() >= MAX)
		{
			return false;
		}
		// ArrayList.add always returns true here, so true means the keyword was stored.
		return keywords.add(keyword);
	}

	/** 清空已放入的热词 */
	public void rubKeywords()
	{
		keywords.clear();
	}

	/** 显示放入的热词，animType 为飞入方向 */
	public boolean go2Show(final int animType)
	{
		// Before the first layout the size is zero. The posted retry runs once and calls again
		// only if the width has become nonzero, so a view that never gets a width shows nothing.
		if (getWidth() == 0 || getHeight() == 0)
		{
			// 还没有布局完成，等布局后再显示
			post(new Runnable()
			{
				@Override
				public void run()
				{
					if (getWidth() > 0)
					{
						go2Show(animType);
					}
				}
			});
			return false;
		}
		// Removes the earlier keyword views, so an empty list leaves the view blank.
		removeAllViews();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int count = keywords.size();
		// 分成两列，每个热词占一格，在格子里随机放置
		int rows = Math.max(1, (count + 1) / 2);
		// Example: 5 keywords in 600 by 450 px after padding give 3 rows and cells of 300 by 150;
		// keyword 3 sits in column 1, row 1.
		int cellW = width / 2;
		int cellH = height / rows;
		for (int i = 0; i < count; i++)
		{
			TextView tv = new TextView(getContext());
			tv.setText(keywords.get(i));
			// Text size ranges from 14 to 22 sp.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + random.nextInt(9));
			tv.setTextColor(COLORS[random.nextInt(COLORS.length)]);
			tv.setSingleLine(true);
			tv.setPadding(8, 4, 8, 4);
			tv.setOnClickListener(itemClickListener);
			// Measuring against the cell width caps a long keyword at that width, so its random
			// offset stays inside its cell.
			tv.measure(MeasureSpec.makeMeasureSpec(cellW, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// Math.max(1, ...) keeps nextInt's bound positive when the text fills the cell, which
			// puts the text at the cell's edge.
			int left = (i % 2) * cellW + random.nextInt(Math.max(1, cellW - tv.getMeasuredWidth()));
			int top = (i / 2) * cellH + random.nextInt(Math.max(1, cellH - tv.getMeasuredHeight()));
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.LEFT | Gravity.TOP);
			lp.leftMargin = left;
			lp.topMargin = top;
			// Fixing the width to the measured one keeps the text from growing past its cell at
			// layout.
			lp.width = tv.getMeasuredWidth();
			addView(tv, lp);
			tv.startAnimation(flyIn(animType, getWidth()));
		}
		return true;
	}

	private AnimationSet flyIn(int animType, int distance)
	{
		AnimationSet set = new AnimationSet(true);
		// Any animType other than ANIMATION_IN_FROM_LEFT flies in from the right.
		float fromX = animType == ANIMATION_IN_FROM_LEFT ? -distance : distance;
		// Each keyword starts 30 to 100 percent of the view width away and ends at its laid-out
		// spot while fading in.
		set.addAnimation(new TranslateAnimation(fromX * (0.3f + random.nextFloat() * 0.7f), 0, 0, 0));
		set.addAnimation(new AlphaAnimation(0f, 1f));
		set.setDuration(duration);
		return set;
	}
}
