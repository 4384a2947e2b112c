/*
 * Shows one status tab of the user's orders, loaded page by page from the order list endpoint into
 * orderlist, which OrderShopAdapter displays. onResume, pull-to-refresh and an "order_cancel"
 * broadcast all call onRefresh, which resets paging and loads page 1 with tag 0, replacing the
 * list. When an idle scroll reaches the last row while page_more is true, pageindex goes up and
 * init_data(1) appends the next page. json_data sets page_more false once page_total is not above
 * the current page. The receiver is registered in onCreateView and unregistered in onDestroy.
 */
package com.peltaria.ipoplarec.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.peltaria.ipoplarec.adapter.OrderShopAdapter;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.ipoplarec.entity.Order;
import com.peltaria.tutechan.R;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderList0Fragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
	private final static String TAG = "Fragment0";
	private SwipeRefreshLayout mSwipeLayout;
	private ListView order_listView;
	private OrderShopAdapter adapter;
	private List<Order> orderlist = new ArrayList<Order>();
	/**
	 * Sent as the "page" parameter, so each request asks for 8 orders.
	 */
	private int pagesize = 8;	//一页多少条数据
	private int pageindex = 1;	//默认第一页
	private TextView warn_tv;	//无记录提示
	private View view;
	/**
	 * Values 0 to 4 pick the status filter in init_data. Any other value drops both the filter and
	 * paging from the URL.
	 */
	private int status = 0;
	/**
	 * Set back to true by onRefresh, and set to false by json_data when the last page is reached.
	 */
	private boolean page_more = true;   //判断是否有更多数据
	private ResumeReceiver receiver = new ResumeReceiver();	//订单取消广播
	
	/**
	 * The status is stored in the arguments under "hello" and read back under the same key in
	 * onCreate.
	 */
	static OrderList0Fragment newInstance(int status) {
		OrderList0Fragment newFragment = new OrderList0Fragment();
		Bundle bundle = new Bundle();
		bundle.putInt("hello", status);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "RankingListFragment-----onCreate");
		
		Bundle args = getArguments();
		// A fragment made without newInstance has no arguments and falls back to status 0.
		status = args != null ? args.getInt("hello") : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "FragmentFirst-----onCreateView");
		view = inflater.inflate(R.layout.order_list_activity, container, false);
		
		mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe_ly);

		//设置刷新时动画的颜色，可以设置4个
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(R.color.index2, R.color.index1,
				R.color.index1, R.color.index1);
		warn_tv = (TextView) view.findViewById(R.id.warn_tv);
		warn_tv.setText("0条订单记录，再去首页逛逛吧");
		
		//注册广播接受者
		IntentFilter filter = new IntentFilter("order_cancel");
		// Uses the view's context, the same context onDestroy unregisters from.
		view.getContext().registerReceiver(receiver, filter);
		
		
		// The adapter keeps this same list object. json_data edits it in place and then notifies,
		// so orderlist must not be reassigned.
		adapter = new OrderShopAdapter(view.getContext(), orderlist, getActivity());
		order_listView = (ListView) view.findViewById(R.id.order_listView);
		order_listView.setAdapter(adapter);
		
		//实现上拉加载功能
		order_listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The bottom check runs only once scrolling stops.
				if(scrollState==SCROLL_STATE_IDLE){
					System.out.println(view.getLastVisiblePosition()+"==="+view.getCount());
					if(!page_more){
						System.out.println("page_more是false");
					}
					//判断当前listview滚动条是否在底部
					if(view.getLastVisiblePosition() == view.getCount()-1 && page_more ){
						System.out.println("111111111111111111111111");
						//如果 当前滚动条在底部  并且   page_more=true有更多数据可以加载
						mSwipeLayout.setRefreshing(true);
						// Raised before the request so that init_data puts the next page number in
						// "curpage".
						pageindex++;
						init_data(1);
					}else if(view.getLastVisiblePosition() == view.getCount()-1 && !page_more){
						System.out.println("22222222222222222222");
						Toast.makeText(view.getContext(), "没有更多了", Toast.LENGTH_LONG).show();
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		return view;
	}

	/**
	 * 页面初始化和上拉加载时调用，获取网络数据
	 */
	private void init_data(final int tag) {
		//页面初始化和上拉加载  公用
		if(tag == 1 && page_more==false){
			//当判断不是初始加载页面   并且   没有更多数据可以上拉加载时，不做任何处理
			System.out.println("不做任何处理");
		}else{
			FinalHttp fh = new FinalHttp();
			String url;	
			// Read on each call, so a new login is used on the next load.
			String key = view.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("key", "");
			System.out.println(key);
			switch (status) {
			case 0:
				// With status 2 on the third page, the suffix is
				// "&key=…&status=2&page=8&curpage=3". "page" carries the page size and "curpage"
				// the 1-based page index.
				url = Constant.ORDERLIST+"&key="+key+"&status=0"+"&page="+pagesize+"&curpage="+pageindex;	
				break;
			case 1:
				url = Constant.ORDERLIST+"&key="+key+"&status=1"+"&page="+pagesize+"&curpage="+pageindex;	
				break;
			case 2:
				url = Constant.ORDERLIST+"&key="+key+"&status=2"+"&page="+pagesize+"&curpage="+pageindex;	
				break;
			case 3:
				url = Constant.ORDERLIST+"&key="+key+"&status=3"+"&page="+pagesize+"&curpage="+pageindex;	
				break;
			case 4:
				url = Constant.ORDERLIST+"&key="+key+"&status=4"+"&page="+pagesize+"&curpage="+pageindex;	
				break;
			default:
				// With an unknown status the URL has no filter and no paging parameters.
				url = Constant.ORDERLIST+"&key="+key;
				break;
			}
			
			fh.get(url, new AjaxCallBack<String>() {
				@Override
				public void onStart() {
				}
				@Override
				public void onLoading(long count, long current) {
					System.out.println("加载中。。。");
				}
				@Override
				public void onSuccess(String t) {
					json_data(t.toString(), tag);
				}
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					System.out.println(strMsg);
					// On failure the hint shows the network error, the spinner stops and the
					// background turns transparent, the same as for an empty first page.
					warn_tv.setText(getResources().getString(R.string.net_connect_failed));
					mSwipeLayout.setRefreshing(false);
					mSwipeLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
				}
			});
		}
	}
	
	/**
	 * 分析网络数据
	 */
	public void json_data(String t, int tag){
		try {
			JSONObject obj_result = new JSONObject(t);
			System.out.println("T的值："+t);
			if(obj_result.getInt("status")== 1){
				JSONObject obj_datas = obj_result.getJSONObject("datas");
				JSONArray array = obj_datas.getJSONArray("order_group_list");
				System.out.println("array支付对象的长度是"+array.length());
				
				// The list is cleared only after a successful reply, so a failed refresh keeps the
				// orders already shown.
				if(tag == 0){//初始加载
					orderlist.clear();
				}
				if(tag == 0 && array.length() == 0){//初始加载    并且  没有数据
					mSwipeLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				}else if(tag == 0){//初始加载    并且  有数据
					mSwipeLayout.setBackgroundColor(android.graphics.Color.WHITE);
				}
				
				//判断是否有更多数据
				String total = Integer.parseInt(obj_result.getString("page_total").toString()) + "";
				if(Integer.parseInt(total) <= pageindex){
					page_more = false;
				}

				for(int j=0; j<array.length(); j++){
			        // Each order needs every key read below. A missing key throws JSONException
			        // and jumps to the catch: orders added before it stay in the list, but
			        // notifyDataSetChanged is not reached.
			        JSONObject obj_order = (JSONObject) array.opt(j);
			        Order order = new Order();
		
			        order.setSn(obj_order.getString("order_sn"));
			        order.setId(obj_order.getString("order_id"));
			        order.setTime(obj_order.getString("add_time"));
			        order.setPrice(obj_order.getString("goods_amount"));
			        
			        JSONArray array_goods = obj_order.getJSONArray("extend_order_goods");
			        System.out.println("array_goods的长度是"+array_goods.length());
			        List<Goods> goodslist1 = new ArrayList<Goods>();
			        for(int k=0; k<array_goods.length(); k++){
			        	JSONObject obj_goods = (JSONObject) array_goods.opt(k);
			        	Goods goods = new Goods();
			        	goods.setId(obj_goods.getString("goods_id"));
			        	goods.setName(obj_goods.getString("goods_name"));
			        	goods.setPrice(obj_goods.getString("goods_pay_price"));//真正的商品价格
			        	goods.setPicurl(obj_goods.getString("goods_image"));
			        	goods.setNum(obj_goods.getString("goods_num"));
			        	goodslist1.add(goods);
			        }
			        order.setGoodsList(goodslist1);
			        order.setStatus(obj_order.getString("state_desc")); 
			        order.setTransFee(obj_order.getString("shipping_fee"));
			        order.setTotleFee(obj_order.getString("order_amount"));
			        order.setShopId(obj_order.getString("store_id"));
                    order.setShopName(obj_order.getString("store_name"));

			        orderlist.add(order);
				}
				adapter.notifyDataSetChanged();
			}else{
				warn_tv.setText(getResources().getString(R.string.json_failed));
				mSwipeLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after the try block on every path, so the spinner stops after each handled reply,
		// including a parse error.
		mSwipeLayout.setRefreshing(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every return to this fragment reloads page 1.
		onRefresh();
	}
	
	@Override
	public void onDestroy() {
		view.getContext().unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	public void onRefresh() {
		//刷新订单前，先重置listview背景色，不至于页面刷新之后残留旧的listview内容
		mSwipeLayout.setBackgroundColor(getResources().getColor(R.color.listView_bg));
		mSwipeLayout.setRefreshing(true);
		// Paging state is reset before the load, so the tag 0 request asks for page 1 and assumes
		// more data.
		pageindex = 1;
		page_more = true;
		init_data(0);
	}

	public class ResumeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("orderlist广播接收进来了");
			// A cancelled order anywhere in the app reloads this tab from page 1.
			onRefresh();
		}
	}
}
