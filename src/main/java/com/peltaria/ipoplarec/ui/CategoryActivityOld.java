/*
 * Shows the category list with pull-to-refresh. Each refresh fetches the category URL and rebuilds
 * pTypes, the list that the CategoryListViewAdapterOld was given in onCreate. onCreate triggers
 * the first refresh itself, so the spinner shows at once. Responses are not cached and no images
 * are stored.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.peltaria.ipoplarec.adapter.CategoryListViewAdapterOld;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.MyApplication;
import com.peltaria.ipoplarec.entity.TypeP;
import com.peltaria.tutechan.R;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivityOld extends Activity implements OnRefreshListener {
	private ListView listView;
	private CategoryListViewAdapterOld adapter;
	private TextView warn_tv;
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Backing list of the adapter; it is cleared and refilled in place so that
	 * notifyDataSetChanged picks up the new entries.
	 */
	private List<TypeP> pTypes = new ArrayList<TypeP>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.category_activity);
		MyApplication.getInstance().addActivity(this);
		listView = (ListView) findViewById(R.id.category_list);
		warn_tv = (TextView) findViewById(R.id.warn_tv);
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(R.color.index2, R.color.index1,
				R.color.index1, R.color.index1);
		// The adapter is set before the first refresh, so the list starts out empty rather than
		// without an adapter.
		adapter = new CategoryListViewAdapterOld(this, pTypes);
		listView.setAdapter(adapter);
		this.onRefresh();
	}

	private void initData() {
		FinalHttp fh = new FinalHttp();
		fh.get(Constant.CATEGORY, new AjaxCallBack<String>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Stops the spinner and returns the background to transparent, undoing the white
				// set in onRefresh.
				super.onFailure(t, errorNo, strMsg);
				warn_tv.setText(getResources().getString(
						R.string.net_connect_failed));
				mSwipeLayout.setRefreshing(false);
				mSwipeLayout.setBackgroundColor(getResources().getColor(
						R.color.transparent));
			}

			@Override
			public void onSuccess(String result) {
				super.onSuccess(result);
				System.out.println(result);
				json_data(result.toString());

			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}

		});
	}

	/**
	 * With status 1, rebuilds pTypes from datas.class_list, including each entry's child list. Any
	 * other status writes the parse-failure text and leaves the previous entries in place.
	 */
	private void json_data(String json) {
		try {
			JSONObject obj_result = new JSONObject(json);
			int status = obj_result.getInt("status");
			if (status == 1) {
				pTypes.clear();
				JSONObject obj_data = obj_result.getJSONObject("datas");
				System.out.println(json);
				JSONArray array = obj_data.getJSONArray("class_list");
				System.out.println("解析class_list成功");
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					TypeP ptype = new TypeP();
					ptype.setId(obj.getString("gc_id"));
					ptype.setName(obj.getString("gc_name"));
					ptype.setPic_url(obj.getString("image"));
					JSONArray c_array = obj.getJSONArray("child");

					List<com.peltaria.ipoplarec.entity.Type> ctype;
					ctype = ptype.getCtype();
					for (int j = 0; j < c_array.length(); j++) {
						JSONObject child_obj = c_array.getJSONObject(j);
						com.peltaria.ipoplarec.entity.Type type = new com.peltaria.ipoplarec.entity.Type();
						type.setId(child_obj.getString("gc_id"));
						type.setName(child_obj.getString("gc_name"));
						ctype.add(type);
					}
					// 向这个集合中赋值
					ptype.setCtype(ctype);

					pTypes.add(ptype);
				}
			} else {
				warn_tv.setText(getResources().getString(R.string.json_failed));

				mSwipeLayout.setRefreshing(false);
				mSwipeLayout.setBackgroundColor(getResources().getColor(
						R.color.transparent));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This runs after the status branches and also after a JSONException, so the list and
		// spinner end up matching whatever pTypes holds.
		adapter.notifyDataSetChanged();

		mSwipeLayout.setRefreshing(false);
	}

	@Override
	public void onBackPressed() {
		MyCenterActivity.myDialog(this, null, null);
	}

	@Override
	public void onRefresh() {
		mSwipeLayout.setBackgroundColor(getResources().getColor(R.color.white));
		mSwipeLayout.setRefreshing(true);
		initData();
	}

}
