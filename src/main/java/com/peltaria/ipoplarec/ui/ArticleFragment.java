/*
 * Lists the articles of one category. onCreateView first reads cached rows from SqlService and
 * calls onRefresh only when that cache is empty. Each load runs in a fixed order: initUrl builds
 * url from acId, pagesize and pageindex, then get_data_from_http fetches it. tag 0 means refresh
 * from page 1 and tag 1 means append the next page. json_data_article parses the reply, sets
 * page_more from page_total, fills articleList (the list the adapter was built with) and rewrites
 * the cache only on a refresh.
 */
package com.peltaria.ipoplarec.ui;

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

import com.peltaria.ipoplarec.adapter.ArticleListViewAdapter;
import com.peltaria.ipoplarec.entity.Article;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.tutechan.R;
import com.example.sqlite.SqlService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the article list of one category, keyed by acId. Rows are cached per category in
 * SqlService. Pull-to-refresh reloads page 1; scrolling to the bottom appends the next page.
 */
public class ArticleFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

	private static final String TAG = "ArticleFragment";
	// 资讯页面列表控件
	private ListView listView;
	private TextView warn_tv;
	
	/**
	 * json_data_article only changes this list in place and then calls notifyDataSetChanged.
	 */
	private List<Article> articleList;
	private ArticleListViewAdapter adapter;
	/**
	 * initUrl writes this field and get_data_from_http reads it, so initUrl must run before every
	 * request.
	 */
	private String url = "";
	private SwipeRefreshLayout mSwipeLayout;
	
	/**
	 * pagesize is sent as "limit". pageindex is the 1-based page most recently requested and is
	 * compared with page_total after each reply.
	 */
	private int pagesize = 8,pageindex = 1; 
	/**
	 * This starts as true so that the first scroll to the bottom may load. Each parsed reply sets
	 * it again.
	 */
	private boolean page_more = true;
	
	private View view;
	// 得到传递进来的值
	private int acId;

	/**
	 * The value is passed through the arguments Bundle so that onCreate can read it back; without
	 * arguments acId is 0.
	 */
	static ArticleFragment newInstance(int acId) {
		ArticleFragment newFragment = new ArticleFragment();
        Bundle bundle = new Bundle();
        // The key "hello" must match the one read in onCreate.
        bundle.putInt("hello", acId);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    /**
     * 当Fragment被创建的时候调用
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "RankingListFragment-----onCreate");

        Bundle args = getArguments();
        acId = args != null ? args.getInt("hello") : 0;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "FragmentFirst-----onCreateView");
		System.out.println("FragmentFirsthello:" + acId);
		
		view = inflater.inflate(R.layout.shoppinglist_fragment, container, false);
		
		warn_tv = (TextView) view.findViewById(R.id.warn_tv);
		listView = (ListView) view.findViewById(R.id.fragment_listView);
		// This is the default notice; network or parse failures later replace it with an error
		// string.
		warn_tv.setText(R.string.no_article);

		mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe_ly);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(R.color.index1, R.color.index2, R.color.index2, R.color.index2);
		
		// 设置listview滚动到最底部监听
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// The check runs only when scrolling stops, so one fling leads to at most one
				// load.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					System.out.println(view.getLastVisiblePosition()+"==="+view.getCount());
					System.out.println(page_more);
					// More is loaded only when the last row is visible, no load is running and the
					// server reported further pages. pageindex must be bumped before initUrl so the
					// URL asks for the next page; a failed load takes it back.
					if (view.getLastVisiblePosition() == (view.getCount() - 1) && page_more && !mSwipeLayout.isRefreshing()) {
						// 加载更多
						System.out.println("addmore加载更多进来了");
						mSwipeLayout.setRefreshing(true);
						pageindex += 1;
						initUrl();
						get_data_from_http(1);
					}else if (view.getLastVisiblePosition() == (view.getCount() - 1) && !page_more) {
						Toast.makeText(view.getContext(), "没有更多了", Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
		// Cached rows for this category are read synchronously, keyed by acId as a string.
		articleList = new SqlService(view.getContext()).query(acId+"");
		if (articleList.size() == 0) {
			// The reply is handled in a later callback, by which point the adapter below has been
			// set.
			onRefresh();
			System.out.println("网上获取的~~~~~~~~~");
		}else {
			System.out.println("本地数据库取的" +" articleList.size() = "+articleList.size()+articleList.get(0).getTitle());
		}
				
		// 加载数据
		adapter = new ArticleListViewAdapter(view.getContext(), articleList, String.valueOf(acId));
		listView.setAdapter(adapter);
		return view;
	}

    /* init url->(pageindex) */
	private void initUrl() {

		// For example, acId 3 on page 2 gives ARTICLE_LIST + "3&limit=8&curpage=2".
		url = Constant.ARTICLE_LIST + acId
				+ "&limit=" + pagesize + "&curpage=" + pageindex;
		System.out.println(url);
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("OnResume进来了");
	}
	
	
	/**
	 * For tag 1, the method returns at once when page_more is false, so no request is sent.
	 */
	private void get_data_from_http(final int tag) {
		
		if (tag == 1 && !page_more) {
			return;
		}
		System.out.println("000获取资讯列表数据,get_data_from_http进来了");
		System.out.println(url);
		FinalHttp fh = new FinalHttp();
		fh.get(url, new AjaxCallBack<String>() {			
			
			@Override
			public void onLoading(long count, long current) {
				System.out.println("加载中。。。");
			}
			
			@Override
			 public void onStart() {
				
			}
			@Override
			public void onSuccess(final String t) {
				System.out.println(t.toString());
				
				json_data_article(t.toString(),tag);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				System.out.println(strMsg);
				if (tag == 1) {
					// The failed page's increment is undone so the next scroll to the bottom
					// requests the same page again.
					pageindex -= 1;
				}
				// The view's resources, since the fragment may have left its activity by now.
				warn_tv.setText(view.getResources().getString(R.string.net_connect_failed));
				mSwipeLayout.setRefreshing(false);
				mSwipeLayout.setBackgroundColor(view.getResources().getColor(R.color.transparent));
			}
		});
		
	}
	
	public void json_data_article(String t,int tag) {
		try {
			JSONObject obj_result = new JSONObject(t);
			if (obj_result.getInt("status") == 1) {
				JSONObject obj = obj_result.getJSONObject("datas");
				JSONArray array = obj.getJSONArray("article_list");
				System.out.println("array的长度是"+array.length());
				
				// A refresh empties the list and this category's cached rows before new rows are
				// added, so the cache holds only page 1.
				if (tag == 0) {
					articleList.clear();
					new SqlService(view.getContext()).deleteAll(acId+"");
				}
				
				if (tag == 0 && array.length() == 0) {
					mSwipeLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				} else if(tag == 0){
					mSwipeLayout.setBackgroundColor(android.graphics.Color.WHITE);
				}
				
				// For example, page_total "3" with pageindex 3 sets page_more to false, while
				// pageindex 2 leaves it true.
				if (Integer.parseInt(obj_result.getString("page_total").toString()) <= pageindex) {
					page_more = false;
				} else {
					page_more = true;
				}
				System.out.println("作为参照的pagemore" + page_more);
				
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj_article = (JSONObject) array.opt(i);
					Article article = new Article();
					article.setId(obj_article.getString("article_id"));
					article.setTitle(obj_article.getString("article_title"));
					// Every introduce gets "..." appended. A 60-character text keeps its first 49
					// characters and becomes 52 long; a 20-character text becomes 23.
					if (obj_article.getString("introduce").length() > 49) {
						article.setIntroduce(obj_article.getString("introduce").substring(0,49)+"...");
					}else {
						article.setIntroduce(obj_article.getString("introduce")+"...");
					}
					// Only the first comma-separated entry of image is kept.
					String image = obj_article.getString("image").split(",")[0];
					article.setPic_url(image);
					// article_time is read as seconds and multiplied by 1000 into milliseconds. It
					// is then formatted in the device's default time zone.
					long l = Long.parseLong(obj_article.getString("article_time")) * 1000;
					String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(l));
					article.setTime(time);
					
					articleList.add(article);
					System.out.println(articleList.size());
					
					// Only refresh replies are cached, and pic_url is not among the stored fields,
					// so appended pages live only in memory.
					if (tag == 0) {
						SqlService sql = new SqlService(view.getContext());
						sql.add(acId + "", article.getId(), article.getTitle(),article.getIntroduce(),article.getTime());
					}
				}
			} else {
				warn_tv.setText(view.getResources().getString(R.string.json_failed));
				mSwipeLayout.setBackgroundColor(view.getResources().getColor(R.color.transparent));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This runs after both the status-1 path and the failure paths, so the adapter is always
		// notified and the spinner always stops.
		adapter.notifyDataSetChanged();
		mSwipeLayout.setRefreshing(false);
	}

	/**
	 * 当Fragment被销毁的时候回调
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "ShoppingListFragment-----onDestroy");
	}

	@Override
	public void onRefresh() {
		// onRefresh resets pageindex but not page_more; page_more is set again when the reply
		// parses.
		mSwipeLayout.setRefreshing(true);
		mSwipeLayout.setBackgroundColor(getResources().getColor(R.color.listView_bg));
		pageindex = 1;
		initUrl();
		get_data_from_http(0);
	}
	
}
