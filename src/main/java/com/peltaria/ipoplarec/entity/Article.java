/*
 * Holds one news article's id, title, picture URL, time and summary as strings. The empty
 * constructor with the setters fills an instance field by field, while the full constructor sets
 * all five at once.
 */
package com.peltaria.ipoplarec.entity;

/**
 * 资讯文章
 */
public class Article
{
	private String id;
	private String title;
	private String pic_url;// 缓存里读出的文章没有图片，为 ""
	private String time;
	private String introduce;// 简介

	public Article()
	{
	}

	public Article(String id, String title, String pic_url, String time, String introduce)
	{
		this.id = id;
		this.title = title;
		this.pic_url = pic_url;
		this.time = time;
		this.introduce = introduce;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getPic_url()
	{
		return pic_url;
	}

	public void setPic_url(String pic_url)
	{
		this.pic_url = pic_url;
	}

	public String getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time = time;
	}

	public String getIntroduce()
	{
		return introduce;
	}

	public void setIntroduce(String introduce)
	{
		this.introduce = introduce;
	}
}
