/*
 * Goods tab of the favorites screen: shows a grid of favorite goods that is fetched again on every
 * onResume. getFavorites clears the current items, posts the stored key and passes the reply to
 * jieXi. jieXi then either shows the server error or fills goodss and attaches a new grid adapter.
 * If the reply marks the user as logged out, jieXi clears the stored user info and opens a dialog
 * that leads to LoginActivity. The goodss list is shared by the parser, the adapter and the item
 * click handler.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.adapter.FavoritesGridAdapter;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Goods;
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
 * 我的收藏列表。
 *
 */
@SuppressLint("ValidFragment")
public class FavoritesFragment extends Fragment 
{
	private RelativeLayout noFavoreites;
	private GridView favoritesGrid;
	/**
	 * The inflated root, kept so that the async callbacks and dialogs can get a Context from it.
	 */
	private View view;
	/**
	 * Favorite goods in grid order; click positions index into it.
	 */
	private ArrayList<Goods> goodss = new ArrayList<Goods>();
	private String key;
	
	/**
	 * num is ignored; each call returns a new fragment with no arguments.
	 */
	static FavoritesFragment newInstance(int num)
    {
        return new FavoritesFragment();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// attachToRoot is false because the fragment manager adds the returned view to its
		// container.
		view = inflater.inflate(R.layout.favorites_content_view, container, false);
		
		noFavoreites = (RelativeLayout) view.findViewById(R.id.noFavorites);
		favoritesGrid = (GridView) view.findViewById(R.id.favorites_grid);
		
		((TextView) view.findViewById(R.id.warn_tv)).setText("还未收藏任何商品");
		
		// arg2 indexes goodss, which matches the grid because the adapter wraps that same list.
		favoritesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) 
			{
				startActivity(new Intent(view.getContext(), ShoppingDetailsActivity.class).putExtra("goodsId", goodss.get(arg2).getId()));
			}
		});
		
		return view;
	}
	
	public void onResume() 
	{
		super.onResume();
		// The fetch runs on every resume, so a login made from the dialog shows up when the user
		// returns.
		getFavorites();
	}
	
	/**
	 * 网络访问获取收藏的商品列表
	 */
	private void getFavorites()
	{
		// Cleared first so that reloading does not duplicate entries in the grid; a shown grid is
		// told at once.
		goodss.clear();
		// The adapter is still null before the first successful load, so there is nothing to
		// notify yet.
		if(favoritesGrid.getAdapter() != null)
		{
			((FavoritesGridAdapter) favoritesGrid.getAdapter()).notifyDataSetChanged();
		}
		// Read at each request, so a login made from the prompt is used. Stays "" if no key was ever stored.
		key = view.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("key", "");
		String url = Constant.favorites_list();
		AjaxParams params = new AjaxParams("key", key);
		
		System.out.println(url);
		
		FinalHttp fh = new FinalHttp();
		// The request completes asynchronously. A failure only shows a toast and leaves the grid
		// empty after the clear.
		fh.post(url, params, new AjaxCallBack<String>() 
		{
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(view.getContext(), view.getContext().getString(R.string.net_connect_failed), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(String result) {
				super.onSuccess(result);
				System.out.println("访问获取收藏列表接口成功：" + result.toString());
				
				jieXi(result.toString());
			}
		});
	}
	
	/**
	 * 提示登录
	 */
	private void hintLogin()
	{
		// OK opens the login screen and Cancel just closes the dialog; touching outside the dialog
		// does not dismiss it.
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
	 * 解析收藏商品列表
	 */
	private void jieXi(String result)
	{
		try 
		{
			JSONObject obj = new JSONObject(result);
			// Status 0 means the server refused the request; the datas.error message is always
			// toasted in this branch.
			if(obj.getInt("status") == 0)
			{
				JSONObject datas = obj.getJSONObject("datas");
				String error = datas.getString("error");
				Toast.makeText(view.getContext(), error, Toast.LENGTH_SHORT).show();
				
				String login = obj.getString("login");//login“0”未登录

				// A login value of "0" wipes all of user_info, so every later request sends an
				// empty key until the user logs in again.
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
				// Every other status is parsed as a list. getString also turns numeric values into
				// text, so a price sent as 12.5 is stored as "12.5". A missing field throws, and
				// the catch only logs it, which leaves no adapter set.
				JSONArray array = obj.getJSONObject("datas").getJSONArray("favorites_list");
				if(array.length() != 0)
				{
					noFavoreites.setVisibility(View.GONE);
					favoritesGrid.setVisibility(View.VISIBLE);
					for (int i = 0; i < array.length(); i++) 
					{
						String goods_id = array.getJSONObject(i).getString("goods_id");
						String goods_name = array.getJSONObject(i).getString("goods_name");
						String goods_image_url = array.getJSONObject(i).getString("goods_image_url");
						String goods_price = array.getJSONObject(i).getString("goods_price");
						String old_price = array.getJSONObject(i).getString("goods_marketprice");
						String saleNum = array.getJSONObject(i).getString("goods_salenum");
						
						goodss.add(new Goods(goods_id, goods_name, goods_image_url, goods_price, old_price, saleNum));
					}
					// Each load attaches a new adapter that gets the key and the empty-state panel
					// in addition to the goods.
					favoritesGrid.setAdapter(new FavoritesGridAdapter(view.getContext(), goodss, key, noFavoreites));
				}
				else
				{
					// A zero-length list shows the "no favorites" panel and hides the grid.
					noFavoreites.setVisibility(View.VISIBLE);
					favoritesGrid.setVisibility(View.GONE);
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
}
