/*
 * Shows Goods as order rows: a picture loaded through FinalBitmap, the name, the price with a yen
 * sign, and the quantity. Rows are inflated anew on each call.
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

import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * Goods rows of one order or one shop block: picture, name, price and quantity.
 */
public class OrderAffirmZhiAdapter extends BaseAdapter {

	private LayoutInflater myInflater;
	private List<Goods> list;
	private FinalBitmap fb;

	public OrderAffirmZhiAdapter(Context context, List<Goods> list) {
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
		View view = myInflater.inflate(R.layout.order_goods_item, null);
		ImageView pic = (ImageView) view.findViewById(R.id.goods_pic);
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView price = (TextView) view.findViewById(R.id.price);
		TextView num = (TextView) view.findViewById(R.id.num);
		name.setText(goods.getName());
		// Example: price "12.50" shows "￥12.50", and num 3 shows "x3".
		price.setText("￥" + goods.getPrice());
		num.setText("x" + goods.getNum());
		// getPicurl must not be null, since equals is called on it; an empty URL skips loading and
		// leaves the ImageView as inflated.
		if (!goods.getPicurl().equals("")) {
			fb.display(pic, goods.getPicurl());
		}
		return view;
	}

}
