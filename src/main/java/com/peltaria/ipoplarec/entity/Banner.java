/*
 * Holds one home banner's title, image, tag and keyword as strings, set field by field; only the
 * default constructor exists, so a new Banner starts with all four null.
 */
package com.peltaria.ipoplarec.entity;

/**
 * 首页广告；tag: 0 商品, 1 分类, 2 搜索, 3 店铺, 4 提示, 5 电话，keyword 是对应的内容
 */
public class Banner
{
	private String title;
	private String image;
	private String tag;
	private String keyword;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getImage()
	{
		return image;
	}

	public void setImage(String image)
	{
		this.image = image;
	}

	public String getTag()
	{
		return tag;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public String getKeyword()
	{
		return keyword;
	}

	public void setKeyword(String keyword)
	{
		this.keyword = keyword;
	}
}
