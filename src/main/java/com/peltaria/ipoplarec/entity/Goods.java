/*
 * Plain goods record whose fields are all strings, as they come from the server. The three
 * constructors fill the shared id, name, picture and price, then either the bought quantity or the
 * original price and sales count. Every other field stays null until its setter runs.
 */
package com.peltaria.ipoplarec.entity;

/**
 * 商品；也作为浏览记录由 FinalDb 保存，所以保留无参构造方法和简单字段
 */
public class Goods
{
	private String id;// 商品id
	private String name;
	private String picurl;
	private String price;
	private String oldPrice;// 原价
	private String saleNum;// 销量
	private String score;// 评分
	private String num;// 购买数量
	private String cartId;// 购物车id
	private String shopId;

	public Goods()
	{
	}

	/**
	 * Fills only the four fields every goods list has; oldPrice, saleNum, score, num, cartId and
	 * shopId stay null.
	 */
	public Goods(String id, String name, String picurl, String price)
	{
		this.id = id;
		this.name = name;
		this.picurl = picurl;
		this.price = price;
	}

	// 订单、购物车中的商品：第五个参数是数量
	public Goods(String id, String name, String picurl, String price, String num)
	{
		this(id, name, picurl, price);
		this.num = num;
	}

	// 收藏、浏览记录中的商品：第五个参数是原价
	public Goods(String id, String name, String picurl, String price, String oldPrice, String saleNum)
	{
		// Five or six string arguments pick different constructors, so the argument count alone
		// decides whether the fifth value is stored as a quantity or as an original price.
		this(id, name, picurl, price);
		this.oldPrice = oldPrice;
		this.saleNum = saleNum;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPicurl()
	{
		return picurl;
	}

	public void setPicurl(String picurl)
	{
		this.picurl = picurl;
	}

	public String getPrice()
	{
		return price;
	}

	public void setPrice(String price)
	{
		this.price = price;
	}

	public String getOldPrice()
	{
		return oldPrice;
	}

	public void setOldPrice(String oldPrice)
	{
		this.oldPrice = oldPrice;
	}

	public String getSaleNum()
	{
		return saleNum;
	}

	public void setSaleNum(String saleNum)
	{
		this.saleNum = saleNum;
	}

	public String getScore()
	{
		return score;
	}

	public void setScore(String score)
	{
		this.score = score;
	}

	public String getNum()
	{
		return num;
	}

	public void setNum(String num)
	{
		this.num = num;
	}

	public String getCartId()
	{
		return cartId;
	}

	public void setCartId(String cartId)
	{
		this.cartId = cartId;
	}

	/**
	 * shopId can be set but has no getter in this class, so it is written and never read back
	 * through it.
	 */
	public void setShopId(String shopId)
	{
		this.shopId = shopId;
	}
}
