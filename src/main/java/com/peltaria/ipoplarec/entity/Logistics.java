/*
 * Immutable pair of a tracking message and its time, both strings set once by the constructor and
 * only read afterwards.
 */
package com.peltaria.ipoplarec.entity;

/**
 * 物流跟踪中的一条记录
 */
public class Logistics
{
	private String context;// 物流信息
	private String time;

	public Logistics(String context, String time)
	{
		this.context = context;
		this.time = time;
	}

	public String getContext()
	{
		return context;
	}

	public String getTime()
	{
		return time;
	}
}
