/*
 * Shows a paged list of group-buy goods loaded from the server into goodss, the same list the
 * adapter was built on, so each parse followed by notifyDataSetChanged redraws the rows. onRefresh
 * runs once from onCreate and again on every swipe; it resets curpage to 1 and calls getData. An
 * idle scroll that ends on the last row raises curpage and calls getData again while curpage is
 * below page_total. getData passes each successful body to parse_json, which clears the list only
 * for page 1. Tapping a row opens ShoppingDetailsActivity with the goods id and that id's entry in
 * the adapter's remaining-time map.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.adapter.PromotionalAdapter;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.PromotionalGoods;
import com.peltaria.tutechan.R;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionalActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

	private ListView listview;
	private PromotionalAdapter adapter;

	/**
	 * Backing list shared with the adapter; it is changed in place and never reassigned, so the
	 * adapter keeps reading the same object.
	 */
	private List<PromotionalGoods> goodss = new ArrayList<PromotionalGoods>();
	private SwipeRefreshLayout swipe_ly;

	// 分页
	private int page_total, curpage = 1, page = 6;
	private int order;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.promotional_activity);

		listview = (ListView) findViewById(R.id.listview);
		swipe_ly = (SwipeRefreshLayout) findViewById(R.id.swipe_ly);
		swipe_ly.setOnRefreshListener(this);
		((TextView) findViewById(R.id.warn_tv)).setText("目前还没有团购商品");
		
		adapter = new PromotionalAdapter(this, goodss);
		listview.setAdapter(adapter);

		onRefresh();

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent i = new Intent(PromotionalActivity.this,
						ShoppingDetailsActivity.class);
				String goodsid = goodss.get(position).getGoods_id();
				i.putExtra("goodsId", goodsid);
				// The adapter keeps remaining time per goods id, so the row's current value is
				// looked up by id rather than by position.
				i.putExtra("remain_time", adapter.mRemainTimeMap.get(goodsid));
				startActivity(i);
			}
		});

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
					System.out.println(view.getLastVisiblePosition() + "==="
							+ view.getCount());
					// True only when the last row is on screen; for example, with 12 rows,
					// position 11 must be visible.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						if (curpage < page_total) { // 当滑动到最底下时加载下一页数据
							swipe_ly.setRefreshing(true);
							// Advanced before the request so getData asks for the next page.
							curpage++;
							getData();
						} else if (curpage >= page_total) {
							// Reached when curpage equals page_total, e.g. page 3 of 3, or while
							// page_total is still 0 because no page has parsed yet.
							toast("没有更多了");
						}
					}
					break;
				}
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

	}

	private void getData() {
		swipe_ly.setRefreshing(true);
		// The fixed page value 6 and the current curpage go into the query, e.g.
		// ...&page=6&curpage=2 after one scroll-load.
		String url = Constant.groupbuyList + "&page=" + page + "&curpage="
				+ curpage;

		new FinalHttp().get(url, new AjaxCallBack<String>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A failed next page is asked for again at the next scroll.
				if (curpage > 1) curpage--;
				toast(getResources().getString(R.string.net_connect_failed));
				swipe_ly.setRefreshing(false);
			}

			@Override
			public void onSuccess(String t) {
				System.out.println("访问抢购接口成功：" + t.toString());
				parse_json(t.toString());
				adapter.notifyDataSetChanged();
				swipe_ly.setRefreshing(false);

			}
		});
	}

	private void parse_json(String s) {
		try {
			JSONObject obj = new JSONObject(s);
			// A status of 0 leaves both the list and page_total unchanged; only a nonzero status
			// is parsed.
			if (obj.getInt("status") == 0) {
				toast("获取数据失败");
			} else {
				// Page 1 replaces the list contents; later pages are appended. A
				// JSONException partway through leaves only the items parsed so far.
				page_total = obj.getInt("page_total");
				if (curpage == 1) goodss.clear();
				JSONArray arr = obj.getJSONObject("datas").getJSONArray(
						"goods_list");
				
				if (arr.length() == 0) {	//当没有数据时隐藏swipe_ly
					swipe_ly.setBackgroundColor(getResources().getColor(R.color.transparent));
				}
				
				for (int i = 0; i < arr.length(); i++) {
					JSONObject goodsObj = arr.getJSONObject(i);
					
					String goods_id = goodsObj.getString("goods_id");
					String store_id = goodsObj.getString("store_id");
					String goods_image_url = goodsObj.getString("goods_image_url");
					String goods_name = goodsObj.getString("goods_name");
					String groupbuy_price = goodsObj.getString("groupbuy_price");
					String goods_price = goodsObj.getString("goods_price");
					String start_time = goodsObj.getString("start_time");
					String end_time = goodsObj.getString("end_time");
					String current_time = goodsObj.getString("current_time");
					// isNull is true both when buyer_count is absent and when it is JSON null, so
					// either case keeps the default "100".
					String goods_salenum = "100";
					if (!goodsObj.isNull("buyer_count")) {
						goods_salenum = goodsObj.getString("buyer_count");
					}
					
					PromotionalGoods g = new PromotionalGoods(goods_id, store_id, goods_image_url,
							goods_name, groupbuy_price, goods_price, start_time, end_time,goods_salenum, current_time);
					goodss.add(g);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			adapter.timer.cancel();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.timer.cancel();
		// Every per-row countdown timer is cancelled too, not only the adapter's timer field, so
		// none keeps ticking after the activity is gone.
		for (CountDownTimer t : adapter.mCountDownTimerMap.values()) t.cancel();
	}

	@Override
	public void onRefresh() {
		// Restores the white background that parse_json turns transparent when a page comes back
		// empty.
		swipe_ly.setBackgroundColor(getResources().getColor(R.color.white));
		// Must be 1 before getData so the request asks for the first page and parse_json clears
		// the old items.
		curpage = 1;
		getData();
	}
	
	private void toast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
}
