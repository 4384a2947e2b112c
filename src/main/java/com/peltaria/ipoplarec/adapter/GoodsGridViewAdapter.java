/*
 * Fills a grid of goods cells from a list, skipping its first three entries. Each cell shows a
 * picture, name, price, struck-through old price and number of buyers. Tapping a cell opens
 * ShoppingDetailsActivity with that goods id as the "goodsId" extra.
 */
package com.peltaria.ipoplarec.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.ipoplarec.ui.ShoppingDetailsActivity;
import com.peltaria.tutechan.R;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class GoodsGridViewAdapter extends BaseAdapter {

	private LayoutInflater myInflater;

	Context context;
	/**
	 * These public view fields are reassigned on every getView call, so they hold the views of the
	 * cell built most recently.
	 */
	public TextView name;
	public TextView price;
	public TextView old_price;
	public ImageView picture;
	public TextView salenum;
	List<Goods> list;
	private FinalBitmap fb;

	public GoodsGridViewAdapter(Context context, List<Goods> list) {
		myInflater = LayoutInflater.from(context);
		this.context = context;
		this.list = list;
		fb = FinalBitmap.create(context);
		// default_image is shown in each picture view while its image loads.
		fb.configLoadingImage(R.drawable.default_image);
	}

	@Override
	public int getCount() {
		// This must agree with the +3 offset in getView. For example, 10 goods give 7 cells
		// covering list indices 3 to 9; three goods or fewer give none.
		return Math.max(0, list.size() - 3);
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
	public View getView(final int index, View convertView, ViewGroup parent) {
		// the first three goods are not shown in this grid
		int position = index + 3;
		// goods is final so the click handler opens the item this cell shows, using the offset
		// index, not the grid index.
		final Goods goods = list.get(position);
		// A new cell is inflated on every call; convertView is not reused.
		View view = myInflater.inflate(R.layout.home_grid_item, null);
		picture = (ImageView) view.findViewById(R.id.picture);
		name = (TextView) view.findViewById(R.id.name);
		price = (TextView) view.findViewById(R.id.price);
		old_price = (TextView) view.findViewById(R.id.old_price);
		salenum = (TextView) view.findViewById(R.id.salenum);
		// setFlags sets the whole paint flag set to strike-through only, which marks the old
		// price.
		old_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		old_price.setText("￥" + goods.getOldPrice());
		salenum.setText("已有" + goods.getSaleNum() + "人付款");
		name.setText(goods.getName());
		price.setText("￥" + goods.getPrice());
		// An empty picture URL skips loading, so the image view keeps what the layout defines.
		if (!goods.getPicurl().equals("")) {
			fb.display(picture, goods.getPicurl());
		}
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ShoppingDetailsActivity.class);
				intent.putExtra("goodsId", goods.getId());
				context.startActivity(intent);
			}
		});
		return view;
	}

}
