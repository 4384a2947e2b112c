/*
 * Builds grid cells for recommended Goods with picture, name and price. Each cell is inflated
 * anew, and its picture loads asynchronously through FinalBitmap, which shows default_image
 * meanwhile; an empty picture URL skips the load.
 */
package com.peltaria.ipoplarec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

/**
 * Recommended goods under the goods details. Clicks are handled by the activity.
 */
public class ShoppingDetails_GridviewAdapter extends BaseAdapter {

	private LayoutInflater myInflater;
	private ArrayList<Goods> list;
	private FinalBitmap fb;

	public ShoppingDetails_GridviewAdapter(Context context, ArrayList<Goods> list) {
		myInflater = LayoutInflater.from(context);
		this.list = list;
		fb = FinalBitmap.create(context);
		fb.configLoadingImage(R.drawable.default_image);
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
		Goods goods = list.get(position);
		View view = myInflater.inflate(R.layout.shopping_details_gridview_item, null);
		ImageView picture = (ImageView) view.findViewById(R.id.picture);
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView price = (TextView) view.findViewById(R.id.price);
		name.setText(goods.getName());
		// Same price format as the order rows: "12.50" shows "￥12.50".
		price.setText("￥" + goods.getPrice());
		// A null URL throws here, so goods need "" when they have no picture.
		if (!goods.getPicurl().equals("")) {
			fb.display(picture, goods.getPicurl());
		}
		return view;
	}

}
