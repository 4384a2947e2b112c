/*
 * Builds one row per shop on an order confirmation screen, with the shop name, a freight and
 * shop-total line, a message box, and a nested list of that shop's goods through
 * OrderAffirmZhiAdapter. The row count comes from shopName, and goodss and shopTotal are read at
 * the same positions, so each needs at least as many entries. Typed messages land in the public
 * messages list. When a caller assigns yunFei, it changes how freight and totals are shown.
 */
package com.peltaria.ipoplarec.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.peltaria.ipoplarec.DIY.ListView0;
import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

/**
 * 父：店铺
 *
 */
public class OrderAffirmFuAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ArrayList<Goods>> goodss;
	private ArrayList<String> shopName;
	private ArrayList<String> shopTotal;
	public ArrayList<String> messages = new ArrayList<String>();// 留言
	/**
	 * Stays null until it is assigned from outside; once set, it needs a value for every shop
	 * position.
	 */
	public ArrayList<Float> yunFei;// 运费
	public OrderAffirmFuAdapter(Context context ,ArrayList<ArrayList<Goods>> goodss,
			ArrayList<String> shopName,ArrayList<String> shopTotal){
		this.context = context;
		this.goodss = goodss;
		this.shopName = shopName;
		this.shopTotal = shopTotal;
		System.out.println("shopName_size:"+shopName.size());
		// Adds one empty message per shop, so that messages.set(position) in the watcher has a
		// slot to replace.
		for(int i = 0 ; i < shopName.size() ; i ++){
			messages.add("");
		}
	}
	public int getCount() {
		return shopName.size();
	}
	public Object getItem(int position) {
		return shopName.get(position);
	}
	public long getItemId(final int position) {
		return position;
	}
	public View getView(final int position, View convertView, ViewGroup parent) {// 获取视图
		View v = LayoutInflater.from(context).inflate(R.layout.order_affirm_fu,null);
		TextView shopname = (TextView)v.findViewById(R.id.shopName);
		ListView0 listview = (ListView0)v.findViewById(R.id.listview);
		EditText message = (EditText)v.findViewById(R.id.Message);
		TextView tv = (TextView)v.findViewById(R.id.tv);
		shopname.setText("店铺名称："+shopName.get(position));
		if(yunFei == null){//尚未获取运费信息
			System.out.println("商铺运费：null");
			tv.setText("运费：￥0\t\t\t店铺合计(含运费)：￥"+shopTotal.get(position));
		}else{
			float yunfei = yunFei.get(position);
			System.out.println("商铺运费："+yunfei);
			// Exactly zero freight is shown as free, with the total left as given. Otherwise the
			// freight is added: a total of "12.50" plus 3.0 shows as 15.50.
			if(yunfei ==0){
				tv.setText("运费：免运费\t\t\t店铺合计(含运费)：￥"+shopTotal.get(position));
			}else{
				tv.setText("运费：￥"+yunfei+"\t\t\t店铺合计(含运费)：￥"+String.format("%.2f", Float.parseFloat(shopTotal.get(position))+yunfei));
			}
		}
		message.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {//转换时
				System.out.println("转换时："+s);
				messages.set(position, s + "");
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {//转换前
				System.out.println("转换前："+s);
			}
			public void afterTextChanged(Editable s) {//转换后
				System.out.println("转换后："+s);
			}
		});
		listview.setAdapter(new OrderAffirmZhiAdapter(context,goodss.get(position)));
		return v;
	}
}
