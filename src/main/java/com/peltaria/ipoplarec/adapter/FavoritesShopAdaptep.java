/*
 * Lists favourited shops with a picture, name and rating, plus a button that dials the shop and a
 * button that deletes the favourite. Deletion follows a confirm dialog, then posts the key and the
 * shop id to the favourites-delete endpoint. On status "1" the shop leaves the shops list shared
 * with the caller, the list refreshes, and the caller's noFavorites view appears when no shops
 * remain. A reply without success whose login is "0" prompts the user to log in.
 */
package com.peltaria.ipoplarec.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Shop;
import com.peltaria.ipoplarec.ui.LoginActivity;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesShopAdaptep extends BaseAdapter {
	private Context context;
	private ArrayList<Shop> shops;
	private FinalBitmap fb;
	private String key;
	/**
	 * The caller's empty-state view; this adapter only ever sets it visible.
	 */
	private View noFavorites;

	public FavoritesShopAdaptep(Context context, ArrayList<Shop> shops, String key, View view) {
		this.context = context;
		this.shops = shops;
		this.noFavorites = view;
		this.key = key;
		fb = FinalBitmap.create(context);
	}

	@Override
	public int getCount() {
		return shops.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A new row is inflated on every call. The call button keeps the position it was built with,
	 * the delete button the shop.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.favorites_shop_item, null);
		ImageView shopPic = (ImageView) view.findViewById(R.id.shop_pic);
		TextView shopName = (TextView) view.findViewById(R.id.shop_name);
		ImageView del = (ImageView) view.findViewById(R.id.del);
		ImageView phone_call = (ImageView) view.findViewById(R.id.phone_call);
		RatingBar shop_score = (RatingBar) view.findViewById(R.id.shop_score);
		final Shop shop = shops.get(position);
		fb.display(shopPic, shop.getShopPic());
		shopName.setText(shop.getShopName());
		// The rating arrives as a string and is parsed as a float, for example "4.5" gives four
		// and a half stars; a non-numeric string makes Float.parseFloat throw
		// NumberFormatException inside getView.
		shop_score.setRating(Float.parseFloat(shop.getPinFen()));
		shop_score.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar arg0, float arg1, boolean arg2) {

			}
		});

		phone_call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty phone string shows a toast instead; otherwise the number goes into a
				// tel: URI sent with ACTION_VIEW, which hands it to another activity rather than
				// placing the call from here.
				if (shops.get(position).getPhone().equals("")) {
					toast("该商家没有留下电话");
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + shops.get(position).getPhone()));
					context.startActivity(intent);
				}
			}
		});

		del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog ad = new AlertDialog.Builder(context).setTitle("提示！").setMessage("确认删除该收藏商品吗？")
						.setPositiveButton("删除", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface di, int which) {
								delFavorite(shop);
							}
						}).setNegativeButton("不删", null).create();
				// The dialog closes only through its buttons; the negative button has a null
				// listener, so it just dismisses.
				ad.setCanceledOnTouchOutside(false);
				ad.show();
			}
		});
		return view;
	}

	private void delFavorite(final Shop shop) {
		String url = Constant.favorites_del();
		AjaxParams params = new AjaxParams();
		params.put("key", key);
		// The shop's id, not a separate favourite id, is sent as fav_id together with the key.
		params.put("fav_id", shop.getShopId());

		FinalHttp fh = new FinalHttp();
		fh.post(url, params, new AjaxCallBack<String>() {
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A network failure only shows a toast; the list stays as it was.
				toast("删除失败，请检查网络！");
			}

			public void onSuccess(String t) {
				super.onSuccess(t);
				System.out.println(t.toString());
				try {
					JSONObject obj = new JSONObject(t.toString());
					// "status" is read first and "login" only when status is not "1"; a missing
					// key raises JSONException, which is printed and otherwise ignored, and a
					// login value other than "0" changes nothing.
					if (obj.getString("status").equals("1")) {
						// shops is the same list object the caller passed in, so the removal is
						// visible to the caller as well.
						shops.remove(shop);
						notifyDataSetChanged();
						toast("删除成功");
						if (shops.size() == 0) {
							noFavorites.setVisibility(View.VISIBLE);
						}
					} else if (obj.getString("login").equals("0")) {
						toast("您的账号在别处登录，请重新登录！");
						hintLogin();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	/** 提示登录 */
	private void hintLogin() {
		// Offers to open LoginActivity; the negative button only dismisses, and show() both
		// creates and displays the dialog.
		AlertDialog ad = new AlertDialog.Builder(context).setTitle("提示！").setMessage("亲，您还未登录，是否立即去登录？")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(context, LoginActivity.class));
					}
				}).setNegativeButton("否", null).show();
	}

	/**
	 * Short toast on the context given to the constructor; used for both network and server
	 * results.
	 */
	private void toast(String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

}
