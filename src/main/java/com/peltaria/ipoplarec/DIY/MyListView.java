/*
 * A plain ListView subclass with only the two-argument constructor, so it is created by layout
 * inflation.
 */
package com.peltaria.ipoplarec.DIY;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 店铺商品列表：自己滚动，滚到最后一条时由 ShopActivity 的滚动监听加载下一页
 */
public class MyListView extends ListView
{
	public MyListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
