/*
 * Immutable record of a favourited shop: id, picture, name, rating and phone, all strings set once
 * by the constructor.
 */
package com.peltaria.ipoplarec.entity;

/**
 * 收藏的店铺
 */
public class Shop
{
	private String shopId;
	private String shopPic;
	private String shopName;
	private String pinFen;// 店铺评分
	private String phone;

	/**
	 * The arguments follow field order and are all strings, so the compiler cannot catch two
	 * swapped values.
	 */
	public Shop(String shopId, String shopPic, String shopName, String pinFen, String phone)
	{
		this.shopId = shopId;
		this.shopPic = shopPic;
		this.shopName = shopName;
		this.pinFen = pinFen;
		this.phone = phone;
	}

	public String getShopId()
	{
		return shopId;
	}

	public String getShopPic()
	{
		return shopPic;
	}

	public String getShopName()
	{
		return shopName;
	}

	public String getPinFen()
	{
		return pinFen;
	}

	public String getPhone()
	{
		return phone;
	}
}
