/*
 * Shop tab of the favorites screen: reuses the shared content layout, but hides its grid and shows
 * a list of favorite shops. On every onResume it clears the shops, posts the stored key to the
 * store-list endpoint and passes the reply to jieXi. jieXi either shows the server's error, or
 * rebuilds the shops list and attaches a new adapter. A logged-out reply clears the saved user
 * info and offers a login dialog. Row clicks open ShopActivity with the tapped shop's id.
 */
package com.peltaria.ipoplarec.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
 * 我的收藏店铺列表。
 *
 */
@SuppressLint("ValidFragment")
public class FavoritesFragment2 extends Fragment 
{
	private RelativeLayout noFavoreites;
	private ListView favoritesList;
	/**
	 * Root view from onCreateView; later callbacks get their Context from it.
	 */
	private View view;
	/**
	 * Shops in list order; the parser, the adapter and the click handler all use this one
	 * instance.
	 */
	private ArrayList<Shop> shops = new ArrayList<Shop>();
	private String key;
	
	/**
	 * The argument is unused; each call creates a new fragment with no arguments.
	 */
	static FavoritesFragment2 newInstance(int num)
    {
        return new FavoritesFragment2();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		view = inflater.inflate(R.layout.favorites_content_view, container, false);
		
		noFavoreites = (RelativeLayout) view.findViewById(R.id.noFavorites);
		// The layout is shared with the goods tab, so its grid is found only to hide it.
		GridView favoritesGrid = (GridView) view.findViewById(R.id.favorites_grid);
		favoritesGrid.setVisibility(View.GONE);
		
		favoritesList = (ListView) view.findViewById(R.id.favorites_list);
		favoritesList.setVisibility(View.VISIBLE);
		
		((TextView) view.findViewById(R.id.warn_tv)).setText("还未收藏任何店铺");
		
		// The tapped position indexes shops, because the adapter was built over that same list.
		favoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) 
			{
				startActivity(new Intent(view.getContext(), ShopActivity.class).putExtra("shopid", shops.get(arg2).getShopId()));
			}
		});
		
		return view;
	}
	
	public void onResume() 
	{
		super.onResume();
		// Reloading on each resume picks up changes made on other screens, such as a login.
		getFavorites();
	}
	
	/**
	 * 网络访问获取收藏的店铺列表
	 */
	private void getFavorites()
	{
		// Cleared first so that reloading does not duplicate rows; a shown list is told at once.
		shops.clear();
		// No adapter exists until the first successful response, so the notify is skipped at
		// first.
		if(favoritesList.getAdapter() != null)
		{
			((FavoritesShopAdaptep) favoritesList.getAdapter()).notifyDataSetChanged();
		}
		// Read at each request, so a login made from the prompt is used. Stays "" if no key was ever stored.
		key = view.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("key", "");
		// Uses the store-list endpoint, not the goods list used by the other tab.
		String url = Constant.favorites_store_list();
		AjaxParams params = new AjaxParams("key", key);
		
		System.out.println(url);
		
		FinalHttp fh = new FinalHttp();
		// The response is handled asynchronously. On failure only a toast appears, and the list
		// stays empty.
		fh.post(url, params, new AjaxCallBack<String>() 
		{
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(view.getContext(), view.getContext().getString(R.string.net_connect_failed), Toast.LENGTH_SHORT).show();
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
		// Confirming opens LoginActivity; the negative button has no listener and simply closes
		// the dialog. Outside touches are ignored.
		AlertDialog ad = new AlertDialog.Builder(view.getContext())
		.setTitle("提示！")
		.setMessage("您还未登录，请先登录！")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) 
			{
				startActivity(new Intent(view.getContext(), LoginActivity.class));
			}
		})
		.setNegativeButton("取消", null)
		.create();
		ad.setCanceledOnTouchOutside(false);
		ad.show();
	}
	
	/**
	 * 解析收藏店铺列表
	 */
	private void jieXi(String result)
	{
		try 
		{
			JSONObject obj = new JSONObject(result);
			// Status 0 shows the server's error text taken from datas.error.
			if(obj.getInt("status") == 0)
			{
				JSONObject datas = obj.getJSONObject("datas");
				String error = datas.getString("error");
				Toast.makeText(view.getContext(), error, Toast.LENGTH_SHORT).show();
				
				String login = obj.getString("login");
				// When login is "0", ignoring spaces, the whole user_info store is cleared before
				// the prompt. The next fetch then sends an empty key.
				if(login.trim().equals("0"))
				{
					//清空userInfo
					SharedPreferences sp = view.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
					sp.edit().clear().commit();
					
					hintLogin();
				}

			}
			else
			{
				// Any other status is read as success. If a field is missing, the parse stops with
				// an exception that is only logged, and no adapter is attached.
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
						// The average credit score sits inside a nested evaluate object, not on
						// the shop entry itself.
						String pinFen = array.getJSONObject(i).getJSONObject("evaluate").getString("store_credit_average");
						shops.add(new Shop(shop_id, shop_pic, shop_name, pinFen, phone));
					}
					// A new adapter replaces the old one on each load; the key and the empty panel
					// are passed along with the list.
					favoritesList.setAdapter(new FavoritesShopAdaptep(view.getContext(), shops, key, noFavoreites));
				}
				else
				{
					// No favorites: the empty panel shows and the list hides.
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
