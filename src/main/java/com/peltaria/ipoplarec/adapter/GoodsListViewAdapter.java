/*
 * Fills a list with one row per Goods item, showing its picture, name, current price,
 * struck-through old price, sales count and rating. Tapping a row opens the details screen for
 * that item. Pictures load through one FinalBitmap instance per adapter, which shows a default
 * drawable while an image loads.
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.ipoplarec.ui.ShoppingDetailsActivity;
import com.peltaria.tutechan.R;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class GoodsListViewAdapter extends BaseAdapter {
	
	List<Goods> list;
	private LayoutInflater myInflater;
	private FinalBitmap fb;
	Context context;
	private ImageView pic;
	private  TextView name;
	private  TextView price;
	private  TextView salenum;
	private  TextView old_price;
	private  RatingBar score;
	/**
	 * The list is kept by reference, and getCount and getView read it directly, so changes to it
	 * show once the list view refreshes.
	 */
	public GoodsListViewAdapter(Context context,List<Goods> list){
		myInflater = LayoutInflater.from(context);
		this.context=context;
		this.list=list;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		System.out.println("shoppinglist_getView");
		final Goods goods=list.get(position);
		// A fresh row is inflated on every call, so the widget fields hold only the widgets of the
		// row built most recently.
		View Llayout=myInflater.inflate(R.layout.shoppinglist_item, null);
		pic= (ImageView)Llayout.findViewById(R.id.pic);
		name= (TextView)Llayout.findViewById(R.id.name);
		price=(TextView)Llayout.findViewById(R.id.price);
		salenum= (TextView)Llayout.findViewById(R.id.salenum);
		old_price= (TextView)Llayout.findViewById(R.id.old_price);	
		score=(RatingBar)Llayout.findViewById(R.id.score);
		price.setText("￥"+goods.getPrice().toString());
		old_price.setText("￥"+goods.getOldPrice());
		
		// Strike-through is added to the paint's other flags (anti-aliasing among them), which
		// marks the old price as crossed out.
		old_price.getPaint().setFlags(old_price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);  
		
		name.setText(goods.getName().toString());
		salenum.setText("已有"+goods.getSaleNum()+"人付款");
		// The score is stored as text, so a value that does not parse as a float throws
		// NumberFormatException here.
		score.setRating(Float.parseFloat(goods.getScore()));
		// With an empty picture URL no load is started, and the image keeps what the layout gives
		// it.
		if(!goods.getPicurl().equals("")){
			fb.display(pic, goods.getPicurl().toString());
		}
		/*
		 * 商品点击列表条目跳转至商品详情中
		 */
		Llayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ShoppingDetailsActivity.class);
				// The details screen receives only the goods id, under the key goodsId.
				intent.putExtra("goodsId",goods.getId());
				context.startActivity(intent);
				
			}
		});

		return Llayout;
	}
	
}
