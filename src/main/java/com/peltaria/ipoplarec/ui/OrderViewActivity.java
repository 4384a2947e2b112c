/*
 * Shows the details of one order. onCreate reads the order id from the intent and the stored key
 * from the "user_info" preferences, then posts both to the order endpoint. jiexi parses the reply
 * into the text views and the goods list, and on success chains to getLogistics, which fetches
 * tracking entries into a second list. A reply with status 0 shows the server's error, and if the
 * reply's login field is "0" it also clears stored user data and offers to open the login screen.
 * Network failures show a toast, while JSON errors are only printed, which leaves later views
 * unfilled.
 */
package com.peltaria.ipoplarec.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.DIY.ListView0;
import com.peltaria.ipoplarec.adapter.LogisticsAdapter;
import com.peltaria.ipoplarec.adapter.OrderAffirmZhiAdapter;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.ipoplarec.entity.Logistics;
import com.peltaria.tutechan.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderViewActivity extends Activity {
	private TextView status, orderPrice, yunfei, orderNum, time, shopName, name, address, phone, payMode, info, liuYan;
	private ListView0 listview;
	private ListView0 logistics;
	/**
	 * Taken from the "orderid" intent extra; it is null if the extra is absent.
	 */
	private String order_id;
	/**
	 * Empty string when nothing is stored under "key".
	 */
	private String key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(R.layout.view_order_activity);

		// Views must be looked up before the request, because the response callbacks write into
		// them.
		findId();
		Intent intent = getIntent();
		order_id = intent.getStringExtra("orderid");

		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);

		key = sp.getString("key", "");
		String url = Constant.getOneOrder();
		AjaxParams params = new AjaxParams();
		params.put("key", key);
		params.put("order_id", order_id);
		System.out.println("查看订单接口：" + url + "&order_id=" + order_id);
		FinalHttp fh = new FinalHttp();
		fh.post(url, params, new AjaxCallBack<String>() {

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				toast(getResources().getString(R.string.net_connect_failed));
			}

			@Override
			public void onSuccess(String result) {
				System.out.println("访问查看订单接口成功：" + result.toString());
				jiexi(result.toString());
			}
		});

	}

	/**
	 * Outside touches cannot dismiss the dialog. Confirm opens LoginActivity, and cancel only
	 * closes the dialog.
	 */
	private void hintLogin() {
		AlertDialog ad = new Builder(OrderViewActivity.this).setTitle("提示！").setMessage("您还未登录，请先登录！")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// 跳转到登录界面
						startActivity(new Intent(OrderViewActivity.this, LoginActivity.class));
					}
				}).setNegativeButton("取消", null).create();
		ad.setCanceledOnTouchOutside(false);
		ad.show();
	}

	@SuppressLint("SimpleDateFormat")
	private void jiexi(String str) {
		JSONObject obj;
		try {
			obj = new JSONObject(str);
			int status0 = obj.getInt("status");
			// Any non-zero status is treated as success, and 0 takes the error branch at the
			// bottom.
			if (status0 != 0) {
				JSONObject datas = obj.getJSONObject("datas");
				status.setText(datas.getString("state_desc"));
				// Amounts arrive as numeric strings. order_amount already holds the shipping,
				// so order_amount "88.5" shows "88.50" as the total.
				float fee = Float.parseFloat(datas.getString("shipping_fee"));
				float orderPri = Float.parseFloat(datas.getString("order_amount"));
				orderPrice.setText("订单金额(含运费)：￥" + String.format("%.2f", orderPri));
				// Exact float comparison: "0" and "0.00" both parse to 0.0 and show the
				// free-shipping text, while any other value is shown with two decimals.
				if (fee == 0) {
					yunfei.setText("运费金额：免运费");
				} else {
					yunfei.setText("运费金额：￥" + String.format("%.2f", fee));
				}
				orderNum.setText("订单编号：" + datas.getString("order_sn"));
				// add_time is in seconds and Date needs milliseconds, so "60" becomes 60000. The
				// format then uses the device's default time zone.
				long tim = Long.parseLong(datas.getString("add_time")) * 1000;
				Date d = new Date(tim);
				String dateText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
				time.setText("下单时间：" + dateText);

				shopName.setText(" " + datas.getString("store_name"));// 店铺名

				payMode.setText("支付方式：" + datas.getString("payment_name"));

				JSONObject addre = datas.getJSONObject("extend_order_common");
				name.setText(addre.getString("reciver_name"));
				address.setText(addre.getJSONObject("reciver_info").getString("address"));
				phone.setText(addre.getJSONObject("reciver_info").getString("phone"));

				String message = addre.getString("order_message");
				// org.json's getString turns a JSON null into the text "null", so that string is
				// treated the same as no message.
				if (message == null || message.equals("") || message.equals("null")) {
					liuYan.setText("留言：没有留言");
				} else {
					liuYan.setText("留言：" + message);
				}

				JSONObject invoice = addre.getJSONObject("invoice_info");
				String type = invoice.getString("type");
				// A type other than "0", "1" or "2" leaves the invoice text unchanged.
				if (type.equals("0")) {
					info.setText("发票信息：不需要发票");
				} else if (type.equals("1")) {
					info.setText("发票信息：个人发票");
				} else if (type.equals("2")) {
					info.setText("发票信息：公司(" + invoice.getString("title") + ")");
				}

				JSONArray goodsArr = datas.getJSONArray("extend_order_goods");
				ArrayList<Goods> goods = new ArrayList<Goods>();
				// Every element must have all five keys. One missing key throws JSONException and
				// skips the rest of the parse, including the goods adapter and logistics.
				for (int i = 0; i < goodsArr.length(); i++) {
					JSONObject goodsObj = goodsArr.getJSONObject(i);
					goods.add(new Goods(goodsObj.getString("goods_id"), goodsObj.getString("goods_name"),
							goodsObj.getString("goods_image"), goodsObj.getString("goods_pay_price"),
							goodsObj.getString("goods_num")));
				}
				OrderAffirmZhiAdapter adapter = new OrderAffirmZhiAdapter(OrderViewActivity.this, goods);
				listview.setAdapter(adapter);

				// Logistics are requested only after the whole order has parsed. A JSONException
				// thrown inside getLogistics is caught by jiexi's handler.
				getLogistics(datas);
			} else {
				JSONObject jsonObject = obj.getJSONObject("datas");
				toast(jsonObject.getString("error"));
				// "login" is read from the top-level object, not from "datas".
				if (obj.getString("login").equals("0")) {
					// 清除账户信息
					SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
					// commit() writes synchronously and removes every entry in "user_info",
					// including the key.
					sp.edit().clear().commit();
					hintLogin();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void getLogistics(JSONObject datas) throws JSONException {
		// The tracking number and the courier code together build the tracking URL through
		// Constant.logistics.
		String shipping_code = datas.getString("shipping_code");
		JSONObject addre = datas.getJSONObject("extend_order_common");
		String express = addre.getString("shipping_express_code");
		String url = Constant.logistics(express, shipping_code);
		FinalHttp fh = new FinalHttp();
		fh.get(url, new AjaxCallBack<String>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				toast(getResources().getString(R.string.net_connect_failed));
			}

			@Override
			public void onSuccess(String result) {
				System.out.println("访问获取物流接口成功：" + result.toString());
				JSONObject obj;
				try {
					obj = new JSONObject(result.toString());
					// The status is compared as the string "200", and any other value only shows
					// the "not found or expired" toast.
					String status = obj.getString("status");
					if (status.equals("200")) {
						JSONArray data = obj.getJSONArray("data");
						ArrayList<Logistics> logisticss = new ArrayList<Logistics>();
						for (int i = 0; i < data.length(); i++) {
							JSONObject logistic = data.getJSONObject(i);
							String context = logistic.getString("context");
							String time = logistic.getString("time");
							// Entries are kept in the order the response lists them.
							logisticss.add(new Logistics(context, time));
						}
						logistics.setAdapter(new LogisticsAdapter(OrderViewActivity.this, logisticss));
					} else {
						toast("物流运单号不存在或已过期");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void findId() {
		status = (TextView) findViewById(R.id.status);
		orderPrice = (TextView) findViewById(R.id.orderPrice);
		yunfei = (TextView) findViewById(R.id.yunfei);
		orderNum = (TextView) findViewById(R.id.orderNum);
		time = (TextView) findViewById(R.id.time);
		shopName = (TextView) findViewById(R.id.shopName);
		name = (TextView) findViewById(R.id.name);
		phone = (TextView) findViewById(R.id.phone);
		address = (TextView) findViewById(R.id.address);
		payMode = (TextView) findViewById(R.id.payMode);
		info = (TextView) findViewById(R.id.info);
		liuYan = (TextView) findViewById(R.id.liuYan);
		listview = (ListView0) findViewById(R.id.listview);
		logistics = (ListView0) findViewById(R.id.logistics);
	}

	/**
	 * Closes this screen whichever view is passed in.
	 */
	public void doClick(View view) {
		this.finish();
	}

	/**
	 * Short toast tied to this activity, used for network and server messages.
	 */
	private void toast(String str) {
		Toast.makeText(OrderViewActivity.this, str, Toast.LENGTH_SHORT).show();
	}
}
