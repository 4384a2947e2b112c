/*
 * Top-level category with an id, a name, a picture URL and a list of child Type entries.
 */
package com.peltaria.ipoplarec.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 一级分类，ctype 是它的子分类
 */
public class TypeP
{
	private String id;
	private String name;
	private String pic_url;
	/**
	 * Starts as an empty list rather than null, so getCtype can be iterated or added to before
	 * setCtype runs.
	 */
	private List<Type> ctype = new ArrayList<Type>();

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

	public String getPic_url()
	{
		return pic_url;
	}

	public void setPic_url(String pic_url)
	{
		this.pic_url = pic_url;
	}

	public List<Type> getCtype()
	{
		return ctype;
	}

	/**
	 * Replaces the list with the caller's own list object, which may also be null.
	 */
	public void setCtype(List<Type> ctype)
	{
		this.ctype = ctype;
	}
}
