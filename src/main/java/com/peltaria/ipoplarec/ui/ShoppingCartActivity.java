/*
 * Shows the signed-in user's shopping cart as an expandable list grouped by store, reloads it from
 * the server on every resume and every pull-to-refresh, and submits the checked items as an order.
 * init_eListView reads the saved user key and posts it to the cart-list endpoint. jiexi then
 * rebuilds goodss and shopIds, which are parallel lists with one entry per store, and builds a
 * fresh ShoppingCartAdapter that is also given the total TextView, the select-all box, the
 * progress dialog, the empty-cart view and shopIds. Checkout takes the adapter's selected goods,
 * posts them, and opens OrderActivity with the raw reply. A reply whose login field is "0" clears
 * the stored user info and asks the user to log in.
 */
package com.peltaria.ipoplarec.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.adapter.ShoppingCartAdapter;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//购物车页面
public class ShoppingCartActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {
	private ExpandableListView elistview;
	// 价格，去购买。全选
	private TextView total_price;
	private Button goBuy;
	private CheckBox allCheck;

	private Button stroll;
	private LinearLayout cart_null;
	private SwipeRefreshLayout swipe_ly;
	// adapter
	private ShoppingCartAdapter adapter;
	// 店铺id
	private ArrayList<String> shopIds = new ArrayList<String>();
	/**
	 * Read again from the user_info preferences on each load and reused by orderTiJiao; an empty
	 * value means no user is logged in.
	 */
	private String key;

	/**
	 * One dialog serves both loading and order submission, so init_eListView puts the loading
	 * message back after orderTiJiao has changed it.
	 */
	private ProgressDialog pd;
	// 商品数据
	private ArrayList<ArrayList<Goods>> goodss = new ArrayList<ArrayList<Goods>>();

	@Override
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shopping_cart_activity);
		// findId must run first, because click() and the swipe setup below use the fields it
		// assigns; the cart itself is loaded in onResume, not here.
		findId();
		pd = new ProgressDialog(this);
		pd.setMessage("努力加载中...");
		pd.setCanceledOnTouchOutside(false);

		swipe_ly.setOnRefreshListener(this);
		// 设置进度动画的颜色
		swipe_ly.setColorScheme(R.color.index1, R.color.index2, R.color.index2,
				R.color.index2);
		click();
	}

	private void click() {
		elistviewClick();

		// 逛随便逛
		stroll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Sends a broadcast with action "ipoplarec" and current=1 for whichever receiver
				// is registered for that action to handle.
				Intent intent = new Intent();
				intent.setAction("ipoplarec");
				intent.putExtra("current", 1);
				sendBroadcast(intent);
			}
		});

		// 去结算按钮事件监听
		goBuy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 先判断是否有选中商品：总价为￥0.00说明没有选中的商品
				if (total_price.getText().toString().equals("\uffe50.00")) {
					toast("还没有选中任何商品");
				} else {
					orderTiJiao();
				}
			}
		});

	}

	// 提交订单
	protected void orderTiJiao() {
		pd.setMessage("正在提交订单...");
		pd.show();
		String cart_id = "";
		ArrayList<Goods> goods = adapter.get_goods();
		for (int i = 0; i < goods.size(); i++) {
			if (i != 0) {
				cart_id += ",";
			}
			cart_id += goods.get(i).getCartId() + "|" + goods.get(i).getNum();
		}
		System.out.println("提交的商品：" + goods.size() + "个：" + cart_id);
		String url = Constant.buy_step1();
		AjaxParams params = new AjaxParams();
		params.put("key", key);
		params.put("cart_id", cart_id);
		params.put("ifcart", "1");
		FinalHttp fh = new FinalHttp();
		fh.post(url, params, new AjaxCallBack<String>() {
			@Override
			public void onFailure(Throwable t, int err, String msg) {
				if (pd.isShowing()) {
					pd.dismiss();
				}
				toast("提交失败，请检查网络");
			}

			@Override
			public void onSuccess(String response) {
				System.out.println("提交订单成功：" + response.toString());
				JSONObject obj = null;
				try {
					obj = new JSONObject(response.toString());
					if (pd.isShowing()) {
						pd.dismiss();
					}
					// A status other than 1 shows the server's error first. The login field is
					// checked only afterwards, so a reply without that field ends in the
					// JSONException branch below.
					if (1 != obj.getInt("status")) {
						// 判断订单提交异常是不是因为没登录导致的
						toast(obj.getJSONObject("datas").getString("error"));
						if (obj.getString("login").trim().equals("0")) {
							getSharedPreferences("user_info", MODE_PRIVATE).edit().clear()
									.commit();
							hintLogin();
						}
					} else {
						// The whole reply string is passed on unparsed as the "result" extra.
						startActivity(new Intent(ShoppingCartActivity.this,
								OrderActivity.class).putExtra("result",
								response.toString()));
					}
				} catch (JSONException e) {
					// Reached when parsing fails before the dismiss above has run, so the dialog
					// is closed here as well.
					pd.dismiss();
					toast("订单提交异常");
					e.printStackTrace();
				}
			}
		});
	}

	private void findId() {
		elistview = (ExpandableListView) findViewById(R.id.shopping_cart_listview);
		total_price = (TextView) findViewById(R.id.total_price);
		goBuy = (Button) findViewById(R.id.goBuy);
		allCheck = (CheckBox) findViewById(R.id.allCheck);
		cart_null = (LinearLayout) findViewById(R.id.cart_null);
		stroll = (Button) findViewById(R.id.stroll);
		swipe_ly = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
	}

	private void elistviewClick() {

		// 点击group事件监听
		elistview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes the tap, so groups never collapse or expand on a click;
				// jiexi expands all of them after each load.
				startActivity(new Intent(ShoppingCartActivity.this,
						ShopActivity.class).putExtra("shopid",
						shopIds.get(groupPosition)));
				return true;
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so cart changes made on other screens show up when the user
		// returns here.
		swipe_ly.setRefreshing(true);
		// 查询购物车
		init_eListView();

	}

	private void init_eListView() {
		allCheck.setChecked(false);
		pd.setMessage("努力加载中...");
		// 获取用户键
		key = getSharedPreferences("user_info", MODE_PRIVATE).getString("key", "");

		// With no key, the empty-cart view is shown and the spinner stopped without any request;
		// the list built by an earlier load is left as it was.
		if ("".equals(key)) {
			cart_null.setVisibility(View.VISIBLE);
			swipe_ly.setRefreshing(false);
			return;
		}

		AjaxParams params = new AjaxParams("key", key);
		System.out.println("获取购物车列表时 用户key:" + key);
		FinalHttp fh = new FinalHttp();
		fh.post(Constant.cart_list(), params, new AjaxCallBack<String>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(
						ShoppingCartActivity.this,
						ShoppingCartActivity.this.getResources().getString(
								R.string.net_connect_failed),
						Toast.LENGTH_SHORT).show();

				swipe_ly.setRefreshing(false);
			}

			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				System.out.println("获取购物车列表成功：" + response.toString());
				jiexi(response.toString());
				swipe_ly.setRefreshing(false);
			}
		});
	}

	/**
	 * 提示登陆
	 */
	private void hintLogin() {
		new AlertDialog.Builder(ShoppingCartActivity.this)
				.setTitle("提示！")
				.setMessage("您还未登录，请先登录！")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startActivity(new Intent(
										ShoppingCartActivity.this,
										LoginActivity.class));
							}
						}).setNegativeButton("取消", null).show();

	}

	/**
	 * Expects status, and on success datas.cart_list, in which each store has store_name, store_id
	 * and goods_list, plus datas.sum. Any missing key throws, and the catch shows the json_failed
	 * message. Every successful parse replaces the adapter.
	 */
	private void jiexi(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			if (1 != obj.getInt("status")) {
				toast(obj.getJSONObject("datas").getString("error"));
				if (obj.getString("login").equals("0")) {
					// 未登录：显示空购物车并清除用户信息
					cart_null.setVisibility(View.VISIBLE);
					getSharedPreferences("user_info", MODE_PRIVATE).edit().clear()
							.commit();
					hintLogin();
				}
			} else {
				JSONObject datas = obj.getJSONObject("datas");
				JSONArray cart_list = datas.getJSONArray("cart_list");

				// Both lists are cleared before rebuilding so a refresh does not append stores
				// twice; store i of cart_list becomes group i in both lists.
				goodss.clear();
				shopIds.clear();
				if (cart_list.length() != 0) {// 如果购物车里有商品
					cart_null.setVisibility(View.GONE);// 隐藏逛随便逛界面
					ArrayList<String> shopNames = new ArrayList<String>();// 保存所有店铺的名称

					// 循环店铺
					for (int i = 0; i < cart_list.length(); i++) {
						JSONObject store = cart_list.getJSONObject(i);
						// 获取店铺名称
						shopNames.add(store.getString("store_name"));
						// 店铺的id
						shopIds.add(store.getString("store_id"));

						JSONArray goods_list = store.getJSONArray("goods_list");

						// 拼接这个店铺的商品信息
						ArrayList<Goods> goods = new ArrayList<Goods>();
						// 正在循环的店铺下的商品
						for (int n = 0; n < goods_list.length(); n++) {
							JSONObject goodsObj = goods_list.getJSONObject(n);

							String id = goodsObj.getString("goods_id");
							String name = goodsObj.getString("goods_name");
							String image_url = goodsObj
									.getString("goods_image_url");
							String price = goodsObj.getString("goods_price");
							String num = goodsObj.getString("goods_num");
							String cartId = goodsObj.getString("cart_id");

							Goods g = new Goods(id, name, image_url, price, num);
							// The cart row id, not the goods id, is what orderTiJiao sends to
							// identify each item.
							g.setCartId(cartId);
							goods.add(g);
						}

						goodss.add(goods);

					}

					// The sum keeps its fraction, so "12.80" reaches the adapter as 12.8.
					float zhongJia = Float.parseFloat(datas
							.getString("sum"));
					adapter = new ShoppingCartAdapter(this, shopNames, goodss,
							total_price, allCheck, zhongJia, pd);
					adapter.cart_null = cart_null;
					adapter.shopIds = shopIds;
					elistview.setAdapter(adapter);
					// Groups are opened here because group taps are consumed and cannot open them.
					for (int i = 0; i < goodss.size(); i++) {
						elistview.expandGroup(i);
					}

				} else {
					cart_null.setVisibility(View.VISIBLE);
				}

			}
		} catch (JSONException e) {
			toast(getResources().getString(R.string.json_failed));
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not finish this activity itself; the press is handed to
		// MyCenterActivity.myDialog.
		MyCenterActivity.myDialog(ShoppingCartActivity.this, null, null);
	}

	@Override
	public void onRefresh() {
		swipe_ly.setRefreshing(true);
		init_eListView();
	}

	private void toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

}
