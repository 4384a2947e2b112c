/*
 * Shows one shop, whose id comes from the "shopid" intent extra, with its details and a paged list
 * of its goods, and lets the user call the shop, add it to favourites or open web navigation to
 * it. onRefresh resets paging and calls initData with tag 0, which requests the shop details and
 * the first goods page. Scrolling to the last row calls initData with tag 1 for the next page.
 * json_data_goods parses each goods page into goodslist and ends the refresh indicator. The
 * current position arrives through a "location" broadcast.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviPara;
import com.peltaria.ipoplarec.DIY.MyListView;
import com.peltaria.ipoplarec.adapter.GoodsListViewAdapter;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.ipoplarec.entity.LocationApplication;
import com.peltaria.ipoplarec.ui.MyCenterActivity.MyDialogCallback;
import com.peltaria.tutechan.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopActivity extends Activity implements OnClickListener,
		OnRefreshListener {
	// 接受商店的id
	private String shopid;

	// 超市的名字
	private TextView shop_name;
	// 评分
	private RatingBar score;
	// 地址
	private TextView address;
	// 打电话
	private ImageView phone_call;
	// 收藏
	private TextView favorites;
	// 返回键
	private ImageView back_btn;

	private MyListView goods_listView;

	// 商品
	private List<Goods> goodslist = new ArrayList<Goods>();

	/**
	 * Shows goodslist, which a tag 0 load replaces and a tag 1 load appends to; json_data_goods
	 * notifies the adapter after each page.
	 */
	private GoodsListViewAdapter adapter;

	// 上下文Intent
	private Intent intent;

	// 拨打电话
	private String phone_num = "";

	// 分页
	private int pagesize = 8;
	/**
	 * 1-based page number sent as "curpage"; onRefresh sets it back to 1.
	 */
	private int pageindex = 1;
	/**
	 * Whether this shop has further goods pages. Each onRefresh resets it to true.
	 */
	private boolean page_more = true;
	private ImageView location;

	private SwipeRefreshLayout mSwipeLayout;
	private TextView warn_tv;
	// 定位相关
	String myLocation;
	/**
	 * Filled by the location broadcast; both values stay 0 until a position arrives.
	 */
	double mLat1;// start point
	double mLon1;
	/**
	 * Filled from the shop detail response and rounded to six decimals; 0 means the shop gave no
	 * coordinate.
	 */
	double mLat2;// end point
	double mLon2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shop_activity_new);
		// 百度定位
		initLocation();

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(R.color.index2, R.color.index1,
				R.color.index1, R.color.index1);
		warn_tv = (TextView) findViewById(R.id.warn_tv);
		adapter = new GoodsListViewAdapter(this, goodslist);
		goods_listView = (MyListView) findViewById(R.id.shop_listView);
		goods_listView.setAdapter(adapter);

		phone_call = (ImageView) findViewById(R.id.phone_call);
		score = (RatingBar) findViewById(R.id.shop_score);
		back_btn = (ImageView) findViewById(R.id.back);
		shop_name = (TextView) findViewById(R.id.shop_name);
		address = (TextView) findViewById(R.id.address);
		favorites = (TextView) findViewById(R.id.favorites);

		back_btn.setOnClickListener(this);

		// 首先从上一个界面获取店铺的ID
		intent = getIntent();
		shopid = intent.getStringExtra("shopid");

		System.out.println("shopid是：" + shopid);

		favorites.setOnClickListener(this);

		// 开始异步设置数据源
		// 首先获取店铺详情，然后获取商品列表
		onRefresh();
		// 设置加载更多的操作
		goods_listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// 当不滚动时
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					// 判断是否滚动到底部
					System.out.println(view.getLastVisiblePosition() + "==="
							+ view.getCount());
					// Loads more only when scrolling has stopped with the last row visible and no
					// load is running. pageindex is raised before the request, which then reads
					// it; a failed request takes it back.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						if (page_more && !mSwipeLayout.isRefreshing()) {
							mSwipeLayout.setRefreshing(true);
							pageindex++;
							initData(shopid, 1);
						} else if (!page_more) {
							Toast.makeText(view.getContext(), "没有更多了",
									Toast.LENGTH_LONG).show();
						}
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * Called from onCreate before the first load. It registers locationReceiver, which stays
	 * registered until onDestroy.
	 */
	private void initLocation() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("location");
		registerReceiver(locationReceiver, iFilter);

		LocationApplication app = (LocationApplication) getApplication();
		// Starts the application's location client; locationReceiver handles the resulting
		// "location" broadcast.
		app.mLocClient.start();
		location = (ImageView) findViewById(R.id.location);
		location.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Navigation needs both ends. myLocation is non-null only after a broadcast
				// carried "area_info", and a zero end coordinate means the detail response had
				// none.
				if (myLocation == null) {
					Toast.makeText(ShopActivity.this, "没有获取到当前位置", Toast.LENGTH_SHORT).show();
				} else {
					if (mLat2 == 0.0 || mLon2 == 0.0) {
						Toast.makeText(ShopActivity.this, "没有目的地", Toast.LENGTH_SHORT).show();
						return;
					}
					LatLng pt1 = new LatLng(mLat1, mLon1);
					LatLng pt2 = new LatLng(mLat2, mLon2);
					System.out.println(mLat1);
					System.out.println(mLon1);
					System.out.println(mLat2);
					System.out.println(mLon2);
					NaviPara para = new NaviPara();
					para.startPoint = pt1;
					para.endPoint = pt2;
					// Opens navigation in the web map, from the current position to the shop.
					BaiduMapNavigation.openWebBaiduMapNavi(para,
							ShopActivity.this);
				}
			}
		});
	}

	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("接收位置的广播走了~~~~~~~~");
			// A broadcast without "area_info" sets myLocation back to null, which blocks
			// navigation again until a later broadcast carries a position.
			if (intent.getAction().equals("location")) {
				myLocation = intent.getStringExtra("area_info");
				if (myLocation == null) {
					System.out.println("没有获取到位置~~~~~~");
				} else {
					// Missing coordinate extras read as 0.
					mLon1 = intent.getDoubleExtra("area_longitude", 0);
					mLat1 = intent.getDoubleExtra("area_latitude", 0);
					System.out.println("获取到位置了：~~~~~~" + myLocation);
				}
			}
		}
	};
	
	/**
	 * tag 0 is a full reload: it requests the shop details and, in parallel, the first goods page.
	 * tag 1 requests only the page in pageindex, and returns at once when page_more is false. The
	 * two responses of a tag 0 load can arrive in either order, and either one may end the refresh
	 * indicator.
	 */
	private void initData(String id,final int tag) {
		// 取得shop信息
		if (tag == 0) {
			FinalHttp fh2 = new FinalHttp();
		fh2.get(
					Constant.SHOPDETAIL + id,
					new AjaxCallBack<String>() {
						
						@Override
						public void onLoading(long count, long current) {
							System.out.println("加载中。。。");
							
						}
						
						@Override
						public void onSuccess(String t) {
							System.out.println("商铺详情:"+t.toString());
							JSONObject shop_detail;
							try {
								shop_detail = new JSONObject(t).getJSONObject("datas");
								// 首先设置详情的界面
								final String phone_tel = shop_detail
										.getString("store_tel");
								shop_name.setText(shop_detail
										.getString("store_name"));
									// The rating is parsed from a string; a value that is not a
									// number makes parseFloat throw NumberFormatException, which
									// is not a JSONException.
									score.setRating(Float.parseFloat(shop_detail.getString("store_credit_average")));
									address.setText(shop_detail.getString("area_jt"));

									// An empty string means no coordinate, which leaves the end
									// point at 0; the navigation button reads that as no
									// destination.
									if (!shop_detail.getString("s_lat")
											.equals("")) {
										BigDecimal latitude = new BigDecimal(
												Double.parseDouble(shop_detail
														.getString("s_lat")));
										// Rounds half up to six decimals, so 30.1234568 becomes
										// 30.123457.
										mLat2 = latitude.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
									}
									if (!shop_detail.getString("s_lng")
											.equals("")) {
										BigDecimal longitude = new BigDecimal(
												Double.parseDouble(shop_detail
														.getString("s_lng")));
										mLon2 = longitude.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
									}

									// 设置点击拨打电话
									phone_call
											.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {
													// phone_tel is the number from this detail response,
													// captured by the listener. Each detail load
													// installs a new listener, and an empty number only
													// shows a toast.
													if (phone_tel.equals("")) {
														Toast.makeText(
																ShopActivity.this,
																"该商家没有留下电话",
																Toast.LENGTH_SHORT)
																.show();
													} else {
														Intent intent = new Intent(
																Intent.ACTION_VIEW,
																Uri.parse("tel:"
																		+ phone_tel));
														startActivity(intent);
													}
												}
											});

									if (mSwipeLayout.isRefreshing()) {
										mSwipeLayout.setRefreshing(false);
									}
							
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
						
						@Override
						public void onStart() {
							
						}
						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							// A failed detail request shows the network-failure text in warn_tv,
							// stops the indicator and makes the swipe layout transparent.
							warn_tv.setText(getResources().getString(
									R.string.net_connect_failed));
							mSwipeLayout.setRefreshing(false);
							mSwipeLayout.setBackgroundColor(ShopActivity.this
									.getResources().getColor(
											R.color.transparent));
						}
					});
		}
		if (tag == 1) {
			if (!page_more) {
				return;
			}
		}
		System.out.println("获取商品列表,get_goodslist_data进来了");
		// 取得goodslist接口

		FinalHttp fh1 = new FinalHttp();
		// The page size goes in "page" and the page number in "curpage"; with pagesize 8 and
		// pageindex 2, the URL ends "&page=8&curpage=2".
		fh1.get(
				Constant.GOODSLIST
				+ "&store_id="
				+id+"&page="+pagesize+"&curpage="+pageindex,	
						new AjaxCallBack<String>() {
							
							@Override
							public void onLoading(long count, long current) {
								System.out.println("加载中。。。");
								
							}
							
							@Override
							public void onSuccess(String t) {
								System.out.println(t.toString());
								json_data_goods(t.toString(),tag);

							}
							
							@Override
							public void onStart() {
								
							}
							@Override
							public void onFailure(Throwable t, int errorNo, String strMsg) {
								super.onFailure(t, errorNo, strMsg);
								// Undoes the increment made before a load-more request, so the
								// same page is requested next time.
								if (tag == 1) {
									pageindex--;
								}
								warn_tv.setText(getResources().getString(
										R.string.net_connect_failed));
								mSwipeLayout.setRefreshing(false);
								mSwipeLayout.setBackgroundColor(ShopActivity.this
										.getResources().getColor(
												R.color.transparent));
							}
						});

	};

	public void json_data_goods(String t, int tag) {
		JSONObject obj_result = null;
		try {
			obj_result = new JSONObject(t);
			// Only status 1 is parsed. Any other status shows the json_failed text and leaves
			// goodslist as it was.
			if (obj_result.getInt("status") == 1) {
				JSONObject obj_data = obj_result.getJSONObject("datas");
				JSONArray array = obj_data.getJSONArray("goods_list");
				System.out.println("array的长度是"+array.length());
				// 首先判断是不是第一次刷新
				if (tag == 0) {
					goodslist.clear();
				}
				// On a full reload, an empty first page makes the background transparent and any
				// goods make it white; a tag 1 load leaves the background unchanged.
				if (tag == 0&&array.length()==0) {
					mSwipeLayout
					.setBackgroundColor(Color.TRANSPARENT);
				}else if(tag == 0){
					mSwipeLayout.setBackgroundColor(Color.WHITE);
				}
				// 判断是不是有下一页
				if (Integer.parseInt(obj_result.getString("page_total")
						.toString()) > pageindex) {
				} else {
					// page_more ends once page_total is no greater than the page just loaded. With
					// page_total 3, loading page 3 gives 3 > 3 false, so later scrolls request
					// nothing.
					page_more = false;
				}
				for (int i = 0; i < array.length(); i++) {
					// Each element must be a JSON object. Every field is read with getString, so
					// one missing field throws and ends the loop, keeping the goods added before
					// it.
					JSONObject obj_goods = (JSONObject) array.opt(i);
					// 获取单个商品信息
					Goods goods = new Goods();
					goods.setId(obj_goods.getString("goods_id"));
					goods.setName(obj_goods.getString("goods_name"));
					goods.setPrice(obj_goods.getString("goods_price"));
					goods.setOldPrice(obj_goods.getString("goods_marketprice"));
					// 月售多少份
					goods.setSaleNum(obj_goods.getString("goods_salenum"));
					goods.setPicurl(obj_goods.getString("goods_image"));
					// 商品评论平均度
					goods.setScore(obj_goods.getString("evaluation_good_star"));
					goodslist.add(goods);
				}
			} else {
				warn_tv.setText(getResources().getString(R.string.json_failed));
				mSwipeLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after the try, so the list view and refresh indicator are updated even when parsing
		// failed.
		adapter.notifyDataSetChanged();
		if (mSwipeLayout.isRefreshing()) {
			mSwipeLayout.setRefreshing(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// 返回整个界面
			finish();
			break;
		case R.id.phone_call:
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"
					+ phone_num));
			startActivity(intent);
			break;
		case R.id.favorites:
			// A non-empty "key" in the "user_info" preferences marks a logged-in user; an empty
			// key leads to the login prompt.
			SharedPreferences preferences = getSharedPreferences("user_info", MODE_PRIVATE);
			String key = preferences.getString("key", "");
			if (key.equals("")) {
				hintLogin();
			} else if (favorites.getText().equals("收藏")) {
				// The label text itself records whether the shop is already a favourite; once it
				// changes, further taps only show a toast.
				favoritesAdd(key);
			} else {
				toast("该商家已收藏");
			}
			break;

		default:
			break;
		}
	}
	
	//收藏商家的方法
	private void favoritesAdd(String key){
		AjaxParams params = new AjaxParams();
		params.put("key", key);
		params.put("store_id", this.shopid);		
		String url = Constant.favorites_store_add();
		FinalHttp fh = new FinalHttp();
		// Posts the login key and the shop id to the favourite URL.
		fh.post(url, params, new AjaxCallBack<String>() {
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				toast("收藏失败，请检查网络！");
			}
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				System.out.println("添加收藏接口访问成功："+t.toString());
				try {
					JSONObject obj = new JSONObject(t.toString());
					if (obj.getInt("status") == 1) {
						toast("添加收藏成功");
						favorites.setText("已收藏");
					}else {
						// A status other than 1 is expected to carry an error text under
						// datas.error. The not-logged-in text clears all stored user info before
						// prompting for login. The already-favourite text also sets the label.
						String error = obj.getJSONObject("datas").getString("error");
						if ("请登录".equals(error)) {
							getSharedPreferences("user_info", MODE_PRIVATE).edit().clear().commit();
							hintLogin();
						} else if ("您已经收藏了该商品".equals(error)) {
							toast(error);
							favorites.setText("已收藏");
						} else {
							toast(error);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	// 提示未登录，跳转到登录界面
	private void hintLogin() {
		// Only the yes button acts, opening LoginActivity; the callback leaves both buttons
		// unchanged.
		MyCenterActivity.myDialog(ShopActivity.this, "您还未登录，请先登录！",
				new MyDialogCallback() {
					@Override
					public void yesNoButton(Button yesButton, Button noButton) {
					}

					@Override
					public void yesClick() {
						startActivity(new Intent(ShopActivity.this,
								LoginActivity.class));
					}
				});
	}
	private void toast(String message){
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRefresh() {
		// pageindex and page_more are reset before initData reads them. Setting refreshing to true
		// first means a scroll to the bottom during this load starts no load-more request.
		mSwipeLayout.setBackgroundColor(getResources().getColor(
				R.color.listView_bg));
		mSwipeLayout.setRefreshing(true);
		pageindex = 1;
		page_more = true;
		initData(shopid,0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in initLocation.
		unregisterReceiver(locationReceiver);
	}

}
