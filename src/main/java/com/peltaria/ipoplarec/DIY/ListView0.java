/*
 * Makes a ListView measure the height of all its rows instead of a scrolling window, by replacing
 * the height limit in onMeasure.
 */
package com.peltaria.ipoplarec.DIY;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 显示全部条目的 ListView，放在 ScrollView 或列表条目中使用
 */
public class ListView0 extends ListView
{
	public ListView0(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Integer.MAX_VALUE >> 2 is the largest size that fits beside MeasureSpec's two mode bits,
		// so AT_MOST with it lets the list report its full content height.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
