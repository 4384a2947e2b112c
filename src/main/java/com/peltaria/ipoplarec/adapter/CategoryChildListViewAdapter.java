/*
 * Lists the child categories of one TypeP by name and starts ShoppingListActivity for the tapped
 * one. Rows are built fresh on every getView call, with the picture slot hidden.
 */
package com.peltaria.ipoplarec.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peltaria.ipoplarec.entity.Type;
import com.peltaria.ipoplarec.entity.TypeP;
import com.peltaria.ipoplarec.ui.ShoppingListActivity;
import com.peltaria.tutechan.R;

import java.util.List;

/**
 * Child categories of the selected parent category. Tapping one opens its goods list.
 */
public class CategoryChildListViewAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater myInflater;
	private List<Type> list;

	public CategoryChildListViewAdapter(Context context, TypeP typep) {
		this.context = context;
		this.myInflater = LayoutInflater.from(context);
		// Rows come from the list returned by getCtype; a null list would throw in getCount.
		this.list = typep.getCtype();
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
		final Type type = list.get(position);
		// The passed convertView is overwritten by a new inflation, so no row state is reused.
		convertView = myInflater.inflate(R.layout.category_child_listitem, null);
		// Child categories have no picture.
		convertView.findViewById(R.id.type_pic).setVisibility(View.GONE);
		TextView name = (TextView) convertView.findViewById(R.id.parent_name);
		name.setText(type.getName());
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The goods list screen receives the category id and name plus a "tag" extra set
				// to "cate".
				Intent intent = new Intent(context, ShoppingListActivity.class);
				intent.putExtra("cateId", type.getId());
				intent.putExtra("tag", "cate");
				intent.putExtra("cateName", type.getName());
				context.startActivity(intent);
			}
		});
		return convertView;
	}

}
