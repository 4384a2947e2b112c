/*
 * A ScrollView that leaves mostly horizontal drags to its children by declining to intercept them.
 */
package com.peltaria.ipoplarec.DIY;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 只拦截竖直方向的滑动，横向滑动交给里面的 ViewPager
 */
public class VerticalScrollView extends ScrollView
{
	private float downX;
	private float downY;

	public VerticalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// The down point is the reference for the move check below.
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// 横向距离大于竖直距离时不拦截
			if (Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY))
			{
				// Example: a move of 30 px across and 10 px down returns false, so the child keeps
				// the gesture.
				return false;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
