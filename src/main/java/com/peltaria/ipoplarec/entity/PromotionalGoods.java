/*
 * Immutable group-buy goods record filled by one constructor call, with every value kept as a
 * string. The end time and the server's current time are both in server seconds, so a countdown
 * can use their difference, e.g. end 1000 and current 400 leave 600 seconds, without the device
 * clock.
 */
package com.peltaria.ipoplarec.entity;

/**
 * 团购商品，时间都是秒
 */
public class PromotionalGoods
{
	private String goods_id;
	private String store_id;
	private String goods_image_url;
	private String goods_name;
	private String groupbuy_price;// 团购价
	private String goods_price;// 原价
	private String start_time;
	private String end_time;
	private String goods_salenum;
	private String current_time;// 服务器当前时间

	/**
	 * The ten arguments are all strings in field order, so two swapped values still compile;
	 * store_id and start_time are stored but have no getters here.
	 */
	public PromotionalGoods(String goods_id, String store_id, String goods_image_url, String goods_name,
			String groupbuy_price, String goods_price, String start_time, String end_time,
			String goods_salenum, String current_time)
	{
		this.goods_id = goods_id;
		this.store_id = store_id;
		this.goods_image_url = goods_image_url;
		this.goods_name = goods_name;
		this.groupbuy_price = groupbuy_price;
		this.goods_price = goods_price;
		this.start_time = start_time;
		this.end_time = end_time;
		this.goods_salenum = goods_salenum;
		this.current_time = current_time;
	}

	public String getGoods_id()
	{
		return goods_id;
	}

	public String getGoods_image_url()
	{
		return goods_image_url;
	}

	public String getGoods_name()
	{
		return goods_name;
	}

	public String getGroupbuy_price()
	{
		return groupbuy_price;
	}

	public String getGoods_price()
	{
		return goods_price;
	}

	public String getEnd_time()
	{
		return end_time;
	}

	public String getGoods_salenum()
	{
		return goods_salenum;
	}

	public String getCurrent_time()
	{
		return current_time;
	}
}
