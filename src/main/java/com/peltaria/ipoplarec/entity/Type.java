/*
 * Mutable id and name pair with a no-argument constructor and setters, so it can be created empty
 * and filled field by field.
 */
package com.peltaria.ipoplarec.entity;

/**
 * 二级分类；文章分类也用它，由 FinalDb 保存
 */
public class Type
{
	private String id;
	private String name;

	public Type()
	{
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
}
