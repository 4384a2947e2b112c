/*
 * Shows article categories as tabs over a ViewPager, with one ArticleFragment per category keyed
 * by its numeric id. Categories come from a local FinalDb table when it has rows. Otherwise, and
 * whenever the refresh icon is tapped, they are downloaded, the table is replaced with the new
 * list and the pager is rebuilt. A progress dialog covers each download and is dismissed on
 * success, on a parse error or on a network failure.
 */
package com.peltaria.ipoplarec.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.SydaVex.PagerSlidingTabStrip;
import com.SydaVex.ViewpagerAdapter;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Type;
import com.peltaria.tutechan.R;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 文章分类浏览页面
 */
public class ArticleActivity extends FragmentActivity {
	private ViewPager viewPager;
	private ProgressDialog pd;// 加载文字
	private PagerSlidingTabStrip pagerSlidingTabStrip;
	private View rootView;
	private ImageView refresh;
	private FinalDb db;
	private List<Type> typeList;// 文章分类
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private List<CharSequence> titles = new ArrayList<CharSequence>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.article_activity);
		pagerSlidingTabStrip = (PagerSlidingTabStrip) this
				.findViewById(R.id.tabStrip);
		rootView = this.findViewById(R.id.rootView);
		refresh = (ImageView) findViewById(R.id.refresh);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		pd = new ProgressDialog(this);
		pd.setMessage("努力加载中...");
		pd.setCanceledOnTouchOutside(false);
		db = FinalDb.create(this, "zhongciwang.db");

		// A non-empty cached table builds the tabs at once with no network call.
		typeList = db.findAll(Type.class);
		if (typeList.size() != 0) {
			initViewpager();
			System.out.println("本地获取了分类名和分类id（就是所谓的ac_id）");
		} else {
			// A fresh list is needed here because initCate clears and refills typeList in place.
			typeList = new ArrayList<Type>();
			initCate();
			System.out.println("网上去下载分类名和分类id（就是所谓的ac_id）");
		}

		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				initCate();
			}
		});
	}

	// 从网络获取文章分类
	public void initCate() {
		// Avoids a second show when refresh is tapped during a download.
		if (!pd.isShowing()) {
			pd.show();
		}
		FinalHttp fh = new FinalHttp();
		fh.get(Constant.ARTICLE_CATE, new AjaxCallBack<String>() {

			@Override
			public void onLoading(long count, long current) {
				System.out.println("加载中。。。");
			}

			@Override
			public void onSuccess(String t) {
				System.out.println(t.toString());
				try {
					JSONObject obj_result = new JSONObject(t);
					// Only status 1 touches the cache. Any other status leaves the list and the
					// table as they were and shows the parse-failure text.
					if (obj_result.getInt("status") == 1) {
						// The list and the table are both emptied before refilling, so categories
						// dropped on the server also disappear locally. A JSONException partway
						// through leaves them partly filled.
						typeList.clear();
						// 将第一次获取的信息保存先清空
						db.deleteAll(Type.class);
						JSONObject obj_data = obj_result
								.getJSONObject("datas");
						System.out.println(t);
						JSONArray array = obj_data
								.getJSONArray("article_class_list");
						System.out.println("解析class_list成功");
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							Type type = new Type();
							type.setId(obj.getString("ac_id"));
							type.setName(obj.getString("ac_name"));
							typeList.add(type);
							// Each category is written to the table as it is parsed, so the next
							// launch can skip the download.
							db.save(type);// 本地保存文章分类id和文章名
						}
						initViewpager();
					} else {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.json_failed),
								Toast.LENGTH_LONG).show();
					}
					if (pd.isShowing()) {
						pd.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					pd.dismiss();
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.json_failed),
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.net_connect_failed),
						Toast.LENGTH_LONG).show();
			}

			@Override
			public void onStart() {
			}
		});
	}

	/**
	 * Rebuilds fragments and titles in step from typeList, so tab i shows category i. Each id must
	 * parse as an integer, or parseInt throws NumberFormatException.
	 */
	private void initViewpager() {// 给fragments赋值
		fragments.clear();
		titles.clear();
		for (int i = 0; i < typeList.size(); i++) {
			fragments.add(ArticleFragment.newInstance(Integer.parseInt(typeList
					.get(i).getId())));
			titles.add(typeList.get(i).getName());
		}
		ViewpagerAdapter viewpagerAdapter = new ViewpagerAdapter(
				getSupportFragmentManager(), fragments, titles);
		viewPager.setAdapter(viewpagerAdapter);
		// Setting the offscreen limit to the category count keeps every created page alive; with 5
		// categories, all 5 fragments stay instead of only the neighbours.
		viewPager.setOffscreenPageLimit(typeList.size());
		pagerSlidingTabStrip.setViewPager(viewPager);
	}

	@Override
	public void onBackPressed() {
		// Back does not finish this screen directly but hands over to MyCenterActivity.myDialog
		// with this activity and two null arguments.
		MyCenterActivity.myDialog(this, null, null);
	}

	private void toast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
}
