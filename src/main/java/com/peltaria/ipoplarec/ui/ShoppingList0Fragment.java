/*
 * Shows a pageable list of products that refreshes on pull and loads more pages on scroll.
 * newInstance stores pageType together with one POST parameter name and value in the arguments,
 * and onCreate reads them back. onRefresh resets paging to page 1, rebuilds the URL through
 * initUrl and loads with tag 0, which replaces the list. Stopping the scroll at the last row loads
 * the next page with tag 1, which appends. json_data_goods fills goodsList in place, which is the
 * list the adapter was built on, and turns page_more off once page_total is reached.
 */
package com.peltaria.ipoplarec.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.adapter.GoodsListViewAdapter;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.tutechan.R;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 商品列表第一个fragment
public class ShoppingList0Fragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private final static String TAG = "Fragment0";
	private GoodsListViewAdapter adapter;
	/**
	 * The adapter holds this same list object, so it is only cleared and added to in place and
	 * never replaced.
	 */
	private List<Goods> goodsList = new ArrayList<Goods>();
	private View view;
	private ListView listView;
	private SwipeRefreshLayout mSwipeLayout;
	private TextView warn_tv;
	
	// 请求商品列表数据的地址
	private String url = "";
	/**
	 * Used as the name of the single POST parameter, with keyvalue as its value.
	 */
	private String key = "";
	private String keyvalue = "";
	/**
	 * Sent as the "page" parameter, meaning items per page.
	 */
	private int pagesize = 8;
	private int pageindex = 1;
	/**
	 * Set to false once the server's page_total is at or below pageindex; it stops scroll loading
	 * until the next onRefresh.
	 */
	private boolean page_more = true;
	
	/*
	 * 页面类型，决定请求的url参数
	 */
	private int pageType;

	static ShoppingList0Fragment newInstance(String key, String keyvalue,
			int pageType) {
		ShoppingList0Fragment newFragment = new ShoppingList0Fragment();
		Bundle bundle = new Bundle();
		// The argument name "hello" carries pageType; onCreate reads it back under the same name.
		bundle.putInt("hello", pageType);
		bundle.putString("key", key);
		bundle.putString("keyvalue", keyvalue);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "RankingListFragment-----onCreate");
		Bundle args = getArguments();
		// Without arguments, pageType falls back to 0, which builds the same URL as the default case.
		pageType = args != null ? args.getInt("hello") : 0;
		key = args.getString("key");
		keyvalue = args.getString("keyvalue");
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "FragmentFirst-----onCreateView");
		System.out.println("FragmentFirsthello:" + pageType);
		view = inflater.inflate(R.layout.shoppinglist_fragment, container,
				false);
		warn_tv = (TextView) view.findViewById(R.id.warn_tv);
		listView = (ListView) view.findViewById(R.id.fragment_listView);
		mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe_ly);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(R.color.index1, R.color.index2,
				R.color.index2, R.color.index2);

		adapter = new GoodsListViewAdapter(view.getContext(), goodsList);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// 判断是否滚动到底部
					System.out.println(view.getLastVisiblePosition() + "==="+ view.getCount());
					// Only when scrolling stops on the last row, with no load running, is the next
					// page requested. pageindex is raised before initUrl so the URL carries the new
					// page; a failed load takes it back.
					if (view.getLastVisiblePosition() == view.getCount() - 1
							&& page_more == true && !mSwipeLayout.isRefreshing()) {
						mSwipeLayout.setRefreshing(true);
						pageindex++;
						initUrl();
						get_data_from_http(1);
					} else if (view.getLastVisiblePosition() == view.getCount() - 1
							&& page_more == false) {
						Toast.makeText(view.getContext(), "没有更多了",
								Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// The first page starts loading as soon as the views exist, and onResume calls onRefresh
		// again each time the fragment resumes.
		onRefresh();
		return view;
	}
	
	/*
	 * 根据页面显示的与状态初始化请求的url地址
	 */
	private void initUrl() {
		// pageType picks the query. Cases 1 to 3 add key=1..3, case 3 sorts with order=1, and
		// everything else uses order=2. "page" carries the page size and "curpage" the page
		// number. For example, pageType=2 and pageindex=3 give "&key=2&page=8&curpage=3&order=2".
		switch (pageType) {
		case 0:
			url = Constant.GOODSLIST + "&page=" + pagesize + "&curpage=" + pageindex
					+ "&order=2";
			break;
		case 1:
			url = Constant.GOODSLIST + "&key=1" + "&page=" + pagesize + "&curpage="
					+ pageindex + "&order=2";
			break;
		case 2:
			url = Constant.GOODSLIST + "&key=2" + "&page=" + pagesize + "&curpage="
					+ pageindex + "&order=2";
			break;
		case 3:
			url = Constant.GOODSLIST + "&key=3" + "&page=" + pagesize + "&curpage="
					+ pageindex + "&order=1";
			break;
		default:
			url = Constant.GOODSLIST + "&page=" + pagesize + "&curpage=" + pageindex
					+ "&order=2";
			break;
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		System.out.println("OnResume进来了");
		onRefresh();
	}

	/**
	 * tag 0 replaces the list and tag 1 appends a page. An append is skipped once page_more is
	 * false.
	 */
	private void get_data_from_http(final int tag) {
		if(tag==1&&!page_more){return;}
		System.out.println("000获取商品列表数据,get_data_from_http进来了");
		System.out.println(url);
		FinalHttp fh = new FinalHttp();
		AjaxParams params = new AjaxParams();
		params.put(key,keyvalue);
		fh.post(url,
				params,
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String response) {
						json_data_goods(response.toString(), tag);
					}

					@Override
					public void onLoading(long count, long current) {
						System.out.println("加载中。。。");
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						if (tag == 1) {
							// Undoes the increment made by the scroll listener, so the next
							// attempt asks for the same page again.
							pageindex--;
						}
						// The view's resources, since the fragment may have left its activity by now.
						warn_tv.setText(view.getResources().getString(
								R.string.net_connect_failed));
						mSwipeLayout.setRefreshing(false);
						mSwipeLayout.setBackgroundColor(view.getResources().getColor(
								R.color.transparent));
					}
				});
	}

	/**
	 * Parses datas.goods_list into Goods objects. For example, with page_total "3", page 2 keeps
	 * page_more true, while page 3 gives 3 <= 3 and sets it to false. The adapter is notified and
	 * the spinner stopped after every outcome, including failure.
	 */
	public void json_data_goods(String s, int tag) {
		try {
			JSONObject obj_result = new JSONObject(s);

			if (obj_result.getInt("status") == 1) {

				JSONObject obj_data = obj_result.getJSONObject("datas");
				JSONArray array = obj_data.getJSONArray("goods_list");
				System.out.println("array的长度是"+array.length());
				// Only a refresh discards the old items; an appended page keeps them.
				if (tag == 0) {
					goodsList.clear();
				}
				// After a refresh, an empty result gets a transparent background and a non-empty
				// one a white background; appended pages leave the background as it is.
				if (tag == 0 && array.length() == 0) {
					mSwipeLayout.setBackgroundColor(Color.TRANSPARENT);
				} else if (tag == 0) {
					mSwipeLayout.setBackgroundColor(Color.WHITE);
				}
				System.out.println("分页页数："+obj_result.getString("page_total"));
				if(Integer.parseInt(obj_result.getString("page_total").toString()) <= pageindex){
					page_more=false;
				}
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj_goods = (JSONObject) array.opt(i);
					Goods goods = new Goods();
					goods.setId(obj_goods.getString("goods_id"));
					goods.setName(obj_goods.getString("goods_name"));
					goods.setPrice(obj_goods.getString("goods_price"));
					goods.setOldPrice(obj_goods.getString("goods_marketprice"));
					goods.setSaleNum(obj_goods.getString("goods_salenum"));
					goods.setPicurl(obj_goods.getString("goods_image"));
					goods.setScore(obj_goods.getString("evaluation_good_star"));
					goodsList.add(goods);
				}

			} else {
				warn_tv.setText(view.getResources()
						.getString(R.string.json_failed));
				mSwipeLayout.setBackgroundColor(view.getResources().getColor(
						R.color.transparent));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			warn_tv.setText(view.getResources().getString(R.string.json_failed));
			mSwipeLayout.setBackgroundColor(view.getResources().getColor(R.color.transparent));
		}
		adapter.notifyDataSetChanged();
		mSwipeLayout.setRefreshing(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "ShoppingListFragment-----onDestroy");
	}

	@Override
	public void onRefresh() {
		// Resets paging to page 1 and re-enables more pages before the URL is rebuilt, so the
		// request always starts from the first page.
		mSwipeLayout.setRefreshing(true);
		mSwipeLayout.setBackgroundColor(getResources().getColor(
				R.color.listView_bg));
		pageindex = 1;
		page_more = true;
		initUrl();
		get_data_from_http(0);
	}

}
