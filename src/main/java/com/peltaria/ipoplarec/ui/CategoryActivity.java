/*
 * Shows a two-level category list. On start it uses JSON cached in the SharedPreferences file
 * "cateData" if any, otherwise it fetches Constant.CATEGORY. json_data parses either source into
 * pTypes, the list behind the adapter, and downloads each top-level image to external storage. A
 * fetched reply with status 1 overwrites the cache, and pull-to-refresh fetches again.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.peltaria.ipoplarec.adapter.CategoryListViewAdapter;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.MyApplication;
import com.peltaria.ipoplarec.entity.Type;
import com.peltaria.ipoplarec.entity.TypeP;
import com.peltaria.tutechan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends Activity implements
		SwipeRefreshLayout.OnRefreshListener {

	private ListView listView;
	/**
	 * The list is created here so the adapter can take it in onCreate; json_data then clears and
	 * refills it in place.
	 */
	private List<TypeP> pTypes = new ArrayList<TypeP>();
	private CategoryListViewAdapter adapter;
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * This is read once in onCreate and never reassigned. If a session starts with an empty cache,
	 * every json_data call in it downloads every image again.
	 */
	private String cate_data;
	private TextView warn_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.category_activity);
		MyApplication.getInstance().addActivity(CategoryActivity.this);

		listView = (ListView) findViewById(R.id.category_list);
		warn_tv = (TextView) findViewById(R.id.warn_tv);
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(R.color.index22, R.color.index11,
				R.color.index11, R.color.index11);

		// 加载数据的适配器
		adapter = new CategoryListViewAdapter(this, pTypes);
		listView.setAdapter(adapter);

		// 读取默认缓存数据
		SharedPreferences pre = getSharedPreferences("cateData", MODE_PRIVATE);
		cate_data = pre.getString("cate_data", "");
		// An empty string means nothing has been cached yet, so the list comes from the network.
		if (!cate_data.equals("")) {
			json_data(cate_data);
			System.out.println("数据库里的数据");
		} else {
			initData();
			System.out.println("网络下载的数据");
		}
	}

	/**
	 * 从服务器获取数据
	 */
	private void initData() {
		final FinalHttp fh = new FinalHttp();
		fh.get(Constant.CATEGORY, new AjaxCallBack<String>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				warn_tv.setText(getResources().getString(
						R.string.net_connect_failed));
				mSwipeLayout.setRefreshing(false);
				mSwipeLayout.setBackgroundColor(getResources().getColor(
						R.color.transparent));
			}

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				System.out.println(t);
				// The reply is parsed for display before its status is checked. The cache is
				// written only for status 1, so a failed reply never replaces the cached copy.
				json_data(t.toString());
				try {
					JSONObject obj = new JSONObject(t);
					if (obj.getInt("status") == 1) {
						SharedPreferences pre = getSharedPreferences(
								"cateData", MODE_PRIVATE);
						pre.edit().putString("cate_data", t.toString())
								.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}
		});
	}

	/**
	 * Downloads one URL into imagePath. Both callbacks only log, so a failed download is not
	 * retried here.
	 */
	private void saveImage(String imageHttpUrl, String imagePath) {
		FinalHttp finalHttp = new FinalHttp();
		finalHttp.download(imageHttpUrl, imagePath, new AjaxCallBack<File>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}

			@Override
			public void onSuccess(File t) {
				super.onSuccess(t);
				System.out.println("下载完成：文件路径：" + t.getAbsolutePath());
			}
		});
	}

	private void json_data(String t) {
		JSONObject obj_result;
		try {
			obj_result = new JSONObject(t);
			if (obj_result.getInt("status") == 1) {
				// The list is cleared only on status 1; on any other status the categories already
				// shown stay.
				pTypes.clear();
				JSONObject obj_data = obj_result.getJSONObject("datas");
				System.out.println(t.toString());
				JSONArray array = obj_data.getJSONArray("class_list");
				System.out.println("解析class_list成功");
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					TypeP ptype = new TypeP();
					ptype.setId(obj.getString("gc_id"));
					ptype.setName(obj.getString("gc_name"));
					ptype.setPic_url(obj.getString("image"));

					JSONArray c_array = obj.getJSONArray("child");
					// 保存一级菜单图片在本地
					File sdDir = Environment.getExternalStorageDirectory();
					String cateImagePath = sdDir.toString()
							+ "/zhongciwangCateImage";
					File file = new File(cateImagePath);
					if (!file.exists())
						file.mkdirs();
					// Files are named by position, so the third category (i = 2) is saved as
					// image2.jpg whatever its gc_id.
					String imagePath = cateImagePath + "/image" + i + ".jpg";
					File image = new File(imagePath);
					// A download happens when the session began without a cache or when that
					// position's file is missing.
					if (cate_data.equals("") || !image.exists())
						saveImage(obj.getString("image"), imagePath);

					for (int j = 0; j < c_array.length(); j++) {
						JSONObject obj1 = c_array.getJSONObject(j);
						Type type = new Type();
						type.setId(obj1.getString("gc_id"));
						// Child names are trimmed; parent names are stored as received.
						type.setName(obj1.getString("gc_name").trim());
						ptype.getCtype().add(type);
					}
					pTypes.add(ptype);
				}
			} else {
				warn_tv.setText(getResources()
						.getString(R.string.json_failed));
				mSwipeLayout.setRefreshing(false);
				mSwipeLayout.setBackgroundColor(getResources().getColor(
						R.color.transparent));
			}

		} catch (JSONException e) {
			// Categories added before the parse error stay in pTypes and are still shown by the
			// notify below.
			e.printStackTrace();
			warn_tv.setText(getResources().getString(R.string.json_failed));
			mSwipeLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
		}

		// Both success and failure reach this point, so the refresh spinner always stops.
		adapter.notifyDataSetChanged();
		mSwipeLayout.setRefreshing(false);
	}

	/**
	 * 返回按钮事件处理
	 */
	@Override
	public void onBackPressed() {
		// super is not called, so Back does not close the activity by default; it opens
		// MyCenterActivity's dialog instead.
		MyCenterActivity.myDialog(this, null, null);
	}

	@Override
	public void onRefresh() {
		// The background is set to white before reloading; failure paths set it back to
		// transparent.
		mSwipeLayout.setBackgroundColor(getResources().getColor(R.color.white));
		mSwipeLayout.setRefreshing(true);
		initData();
	}

}
