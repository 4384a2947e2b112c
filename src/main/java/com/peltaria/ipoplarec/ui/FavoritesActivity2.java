/*
 * Shows the user's favorite shops as a list, reloaded from the server every time the screen
 * resumes. onResume calls getFavorites, which clears the old rows, reads the stored key, posts it,
 * and hands the response text to jieXi. jieXi either shows the server's error, or rebuilds the
 * shops list and sets a new adapter. When the server reports the user is not logged in, jieXi also
 * wipes the stored user info and offers a login. The shops list is shared by the parser, the
 * adapter and the row click handler, so list positions and adapter rows always match.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.adapter.FavoritesShopAdaptep;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Shop;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 收藏店铺列表
 *
 */
public class FavoritesActivity2 extends Activity
{
	private RelativeLayout noFavoreites;
	private ListView favoritesList;
	/**
	 * Parsed shops in display order; the same instance is handed to each new adapter and indexed
	 * by click position.
	 */
	private ArrayList<Shop> shops = new ArrayList<Shop>();
	/**
	 * Key sent with the latest request; the adapter receives it too.
	 */
	private String key;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favorites_activity2);
		
		noFavoreites = (RelativeLayout) findViewById(R.id.noFavorites);
		((GridView) findViewById(R.id.favorites_grid)).setVisibility(View.GONE);
		// The shared layout holds both a grid and a list; the grid was just hidden, and only the
		// list is used here.
		favoritesList = (ListView) findViewById(R.id.favorites_list);
		favoritesList.setVisibility(View.VISIBLE);
		
		((TextView) findViewById(R.id.warn_tv)).setText("暂时没有店铺");
		
		// arg2 is the tapped row's position, which indexes shops directly because the adapter was
		// built over that same list.
		favoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) 
			{
				startActivity(new Intent(FavoritesActivity2.this, ShopActivity.class).putExtra("shopid", shops.get(arg2).getShopId()));
			}
		});
	}
	
	/**
	 * Only the back view is handled; any other id is ignored.
	 */
	public void doClick(View v)
	{
		switch (v.getId()) 
		{
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
	
	public void onResume() 
	{
		super.onResume();
		// Fetching on every resume means the list refreshes after returning from login or from a
		// shop page.
		getFavorites();
	}
	
	/**
	 * 网络访问获取收藏的店铺列表
	 */
	private void getFavorites()
	{
		// Cleared before each request so repeated resumes rebuild the list instead of appending
		// duplicates. A shown list is told at once.
		shops.clear();
		if(favoritesList.getAdapter() != null)
		{
			((FavoritesShopAdaptep) favoritesList.getAdapter()).notifyDataSetChanged();
		}
		// Read at each request, so a login made from the prompt is used. If nothing is stored this
		// is "", and that value is still sent.
		key = getSharedPreferences("user_info", MODE_PRIVATE).getString("key", "");
		String url = Constant.favorites_store_list();
		AjaxParams params = new AjaxParams("key", key);
		
		System.out.println(url);
		
		FinalHttp fh = new FinalHttp();
		// The post is asynchronous; jieXi runs only on success. On failure just a toast appears
		// and the list stays empty after the clear above.
		fh.post(url, params, new AjaxCallBack<String>() 
		{
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Toast.makeText(FavoritesActivity2.this, getResources().getString(R.string.net_connect_failed), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(String result) {
				super.onSuccess(result);
				System.out.println("访问获取收藏店铺列表接口成功：" + result.toString());
				jieXi(result.toString());
			}
		});
	}
	
	/**
	 * 提示登录
	 */
	private void hintLogin()
	{
		// Opens LoginActivity when the user confirms; after login, onResume fetches the favorites
		// again with the new key.
		MyCenterActivity.myDialog(this, "您还未登录，请先登录！", new MyCenterActivity.MyDialogCallback() 
		{
			public void yesNoButton(Button yesButton, Button noButton) 
			{
			}
			
			public void yesClick() 
			{
				startActivity(new Intent(FavoritesActivity2.this, LoginActivity.class));
			}
		});
	}
	
	/**
	 * 解析收藏店铺列表
	 */
	private void jieXi(String result)
	{
		try 
		{
			JSONObject obj = new JSONObject(result);
			// A status of 0 is the error branch; the server's datas.error text is toasted whatever
			// the login field says.
			if(obj.getInt("status") == 0)
			{
				JSONObject datas = obj.getJSONObject("datas");
				String error = datas.getString("error");
				Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
				
				String login = obj.getString("login");
				// A login value of "0", even with surrounding spaces, clears every entry in
				// user_info, not only the key. The next request therefore sends "" until the user
				// logs in again.
				if(login.trim().equals("0"))
				{
					//清空userInfo
					SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
					sp.edit().clear().commit();
					
					hintLogin();
				}

			}
			else
			{
				// Any nonzero status is treated as success and must carry datas.favorites_list.
				JSONArray array = obj.getJSONObject("datas").getJSONArray("favorites_list");
				if(array.length() != 0)
				{
					noFavoreites.setVisibility(View.GONE);
					favoritesList.setVisibility(View.VISIBLE);
					for (int i = 0; i < array.length(); i++) 
					{
						String shop_id = array.getJSONObject(i).getString("store_id");
						String shop_pic = array.getJSONObject(i).getString("store_image");
						String shop_name = array.getJSONObject(i).getString("store_name");
						String phone = array.getJSONObject(i).getString("store_tel");
						// The rating comes from a nested evaluate object. If it or any other field
						// is missing, a JSONException ends the loop and the catch below only logs
						// it. Shops added before that point stay in the list, but no adapter is
						// set.
						String pinFen = array.getJSONObject(i).getJSONObject("evaluate").getString("store_credit_average");
						shops.add(new Shop(shop_id, shop_pic, shop_name, pinFen, phone));
					}
					// A fresh adapter is built on each load; it gets the key and the empty-state
					// panel along with the list.
					favoritesList.setAdapter(new FavoritesShopAdaptep(this, shops, key, noFavoreites));
				}
				else
				{
					// An empty array shows the no-shops panel in place of the list.
					noFavoreites.setVisibility(View.VISIBLE);
					favoritesList.setVisibility(View.GONE);
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}

}
