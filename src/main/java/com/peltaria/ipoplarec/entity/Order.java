/*
 * Mutable record of one order as listed: its id and number, time, status text, goods price,
 * freight and total, the shop it comes from and its goods. All amounts are strings, and every
 * field stays null until its setter runs.
 */
package com.peltaria.ipoplarec.entity;

import java.util.List;

/**
 * 订单列表中的一个订单
 */
public class Order
{
	private String id;
	private String sn;// 订单号
	private String time;
	private String price;// 商品总价
	private String status;// 订单状态说明
	private String transFee;// 运费
	private String totleFee;// 订单总额
	private String shopId;
	private String shopName;
	private List<Goods> goodsList;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getSn()
	{
		return sn;
	}

	public void setSn(String sn)
	{
		this.sn = sn;
	}

	public String getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time = time;
	}

	/**
	 * price can be set but has no getter here, so the goods total is written but never read back
	 * through this class.
	 */
	public void setPrice(String price)
	{
		this.price = price;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getTransFee()
	{
		return transFee;
	}

	public void setTransFee(String transFee)
	{
		this.transFee = transFee;
	}

	public String getTotleFee()
	{
		return totleFee;
	}

	public void setTotleFee(String totleFee)
	{
		this.totleFee = totleFee;
	}

	public String getShopId()
	{
		return shopId;
	}

	public void setShopId(String shopId)
	{
		this.shopId = shopId;
	}

	public String getShopName()
	{
		return shopName;
	}

	public void setShopName(String shopName)
	{
		this.shopName = shopName;
	}

	public List<Goods> getGoodsList()
	{
		return goodsList;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through getGoodsList.
	 */
	public void setGoodsList(List<Goods> goodsList)
	{
		this.goodsList = goodsList;
	}
}
