/*
 * Turns one element of the hot-word array into a name, accepting either a bare string or an object
 * that has a name field.
 */
package com.peltaria.ipoplarec.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索页的热词；构造参数是 datas 数组中一个元素的文本
 */
public class SearchFlowWords
{
	private String name;

	public SearchFlowWords(String json) throws JSONException
	{
		// 元素是字符串时就是热词本身，是对象时取其中的 name
		if (json.trim().startsWith("{"))
		{
			// getString throws JSONException when the object has no name, and that exception
			// leaves the constructor.
			name = new JSONObject(json).getString("name");
		} else
		{
			name = json;
		}
	}

	public String getName()
	{
		return name;
	}
}
