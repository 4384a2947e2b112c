/*
 * Holds values that several screens share through one lazily created instance: the screen height
 * and width, which are only written in this class, and the list of order goods to be rated, which
 * callers set and read by reference.
 */
package com.peltaria.ipoplarec.entity;

import java.util.List;

/**
 * 界面间共用的数据（单例）
 */
public class Data
{
	private static Data instance;
	private int layout_height;// 屏幕高
	private int layout_width;// 屏幕宽
	private List<Goods> goodslist;// 要评价的订单商品

	private Data()
	{
	}

	/**
	 * Synchronized so that two threads calling at once cannot both see null and each create an
	 * instance.
	 */
	public static synchronized Data getInstance()
	{
		if (instance == null)
		{
			instance = new Data();
		}
		return instance;
	}

	public void setLayout_height(int layout_height)
	{
		this.layout_height = layout_height;
	}

	public void setLayout_width(int layout_width)
	{
		this.layout_width = layout_width;
	}

	public List<Goods> getGoodslist()
	{
		return goodslist;
	}

	public void setGoodslist(List<Goods> goodslist)
	{
		this.goodslist = goodslist;
	}
}
