/*
 * Keeps, in one lazily created instance, every Activity passed to addActivity, in the order added.
 * This class only appends to the list and never reads or removes entries.
 */
package com.peltaria.ipoplarec.entity;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 记录打开过的 Activity（单例）
 */
public class MyApplication
{
	private static MyApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	private MyApplication()
	{
	}

	public static synchronized MyApplication getInstance()
	{
		if (instance == null)
		{
			instance = new MyApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity)
	{
		activityList.add(activity);
	}
}
