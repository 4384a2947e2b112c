/*
 * Shows browsing history kept on the device. On every resume it reads all stored Goods rows
 * through FinalDb and lists them in the reverse of the order returned. If no rows exist, it shows
 * an empty-state panel instead. Nothing here makes a network call.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.peltaria.ipoplarec.adapter.GoodsListViewAdapter;
import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.tutechan.R;

import java.util.Collections;
import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 *
 * 我的足迹列表。
 *
 */
public class FootprintActivity extends Activity
{
	private ListView listview;
	private LinearLayout noFootprint;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.footprint_activity);
		
		listview = (ListView) findViewById(R.id.listview);
		noFootprint = (LinearLayout) findViewById(R.id.noFootprint);
	}
	
	public void doClick(View v)
	{
		switch (v.getId()) 
		{
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
	
	protected void onResume() 
	{
		super.onResume();
		getFootprint();
	}
	
	private void getFootprint()
	{
		// The database is opened on each call and its Goods rows are read in full; nothing is
		// filtered or limited.
		FinalDb db = FinalDb.create(this);
		List<Goods> list = db.findAll(Goods.class);
		// An empty table hides the list and shows the "no footprint" panel.
		if(list.size() == 0)
		{
			System.out.println("表里没内容");
			noFootprint.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
		}
		else
		{
			System.out.println("表里有内容");
			noFootprint.setVisibility(View.GONE);
			listview.setVisibility(View.VISIBLE);
			//取反是为了倒序排
			Collections.reverse(list);
			// A new adapter is set on each resume. For example, rows returned as A, B, C are shown
			// as C, B, A.
			listview.setAdapter(new GoodsListViewAdapter(FootprintActivity.this, list));
		}
	}
}
