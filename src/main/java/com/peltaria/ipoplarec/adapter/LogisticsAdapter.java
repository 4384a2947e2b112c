/*
 * Builds one timeline row per Logistics step: text, time, a dot, and connector lines above and
 * below it. The first and last rows hide their outer lines, so the connectors run only between
 * steps.
 */
package com.peltaria.ipoplarec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltaria.ipoplarec.entity.Logistics;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

/**
 * Tracking steps of an order as a timeline, newest first: a line above the dot, the dot, a line
 * below. The newest step gets the highlighted dot.
 */
public class LogisticsAdapter extends BaseAdapter {

	private LayoutInflater myInflater;
	private ArrayList<Logistics> list;

	public LogisticsAdapter(Context context, ArrayList<Logistics> list) {
		myInflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Logistics logistics = list.get(position);
		// A fresh row on every call, so the hidden lines and highlighted dot set below never carry
		// into another row.
		View view = myInflater.inflate(R.layout.logistics_item, null);
		View l1 = view.findViewById(R.id.l1);
		View l2 = view.findViewById(R.id.l2);
		ImageView yuandian = (ImageView) view.findViewById(R.id.yuandian);
		TextView content = (TextView) view.findViewById(R.id.text);
		TextView time = (TextView) view.findViewById(R.id.time);
		content.setText(logistics.getContext());
		time.setText(logistics.getTime());
		// The timeline starts at the first step and ends at the last one.
		if (position == 0) {
			// INVISIBLE keeps the line's space, unlike GONE, so the row layout stays the same.
			l1.setVisibility(View.INVISIBLE);
			yuandian.setImageResource(R.drawable.yuandian1);
		}
		// Not an else: a single step is both first and last, and hides both lines.
		if (position == list.size() - 1) {
			l2.setVisibility(View.INVISIBLE);
		}
		return view;
	}

}
