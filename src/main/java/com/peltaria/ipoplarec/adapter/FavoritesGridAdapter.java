/*
 * Shows favourited goods as grid cells with a picture, name, price, struck-through old price and
 * sale count, each with a delete button. Delete asks for confirmation, then delFavorite posts the
 * key and the goods id to the favourites-delete endpoint. On a success status the item leaves the
 * goodss list shared with the caller, the grid refreshes, and the noFavorites view is shown once
 * the list is empty. A reply without success whose login is "0" leads to a prompt to log in again.
 */
package com.peltaria.ipoplarec.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.ipoplarec.ui.LoginActivity;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesGridAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Goods> goodss;
	/**
	 * Sent unchanged as the "key" parameter of every delete request; it is fixed at construction.
	 */
	private String key;
	private FinalBitmap fb;
	/**
	 * The caller's empty-state view; this adapter only ever makes it visible and never hides it.
	 */
	private View noFavorites;

	public FavoritesGridAdapter(Context context, ArrayList<Goods> goodss, String key, View view) {
		this.context = context;
		this.goodss = goodss;
		this.key = key;
		this.noFavorites = view;
		fb = FinalBitmap.create(context);
	}

	@Override
	public int getCount() {
		return goodss.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.favorites_grid_item, null);
		ImageView picture = (ImageView) view.findViewById(R.id.picture);
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView price = (TextView) view.findViewById(R.id.price);
		TextView old_price = (TextView) view.findViewById(R.id.old_price);
		// Strike-through marks the old price; setFlags sets the paint's whole flag set to this one
		// flag.
		old_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

		TextView salenum = (TextView) view.findViewById(R.id.salenum);
		ImageView del = (ImageView) view.findViewById(R.id.del);
		// goods is final so the confirm callback deletes the item this cell was built for, even if
		// positions shift after other deletions.
		final Goods goods = goodss.get(position);
		fb.display(picture, goods.getPicurl());
		name.setText(goods.getName());
		price.setText("￥" + goods.getPrice());
		old_price.setText("￥" + goods.getOldPrice());
		salenum.setText("已成交" + goods.getSaleNum() + "笔");
		del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog ad = new AlertDialog.Builder(context).setTitle("提示！").setMessage("确认删除该收藏商品吗？")
						.setPositiveButton("删除", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface di, int which) {
								delFavorite(goods);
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

	/**
	 * goods is the item the row was built for. It is removed locally only after the server
	 * replies with status "1".
	 */
	private void delFavorite(final Goods goods) {
		String url = Constant.favorites_del();
		AjaxParams params = new AjaxParams();
		params.put("key", key);
		params.put("fav_id", goods.getId());

		FinalHttp fh = new FinalHttp();
		fh.post(url, params, new AjaxCallBack<String>() {
			// A network failure only shows a toast; the list stays as it was.
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				toast("删除失败，请检查网络！");
			}

			public void onSuccess(String t) {
				super.onSuccess(t);
				System.out.println(t.toString());
				try {
					JSONObject obj = new JSONObject(t.toString());
					// "status" is read first and "login" only when status is not "1"; a reply
					// missing the key being read raises JSONException, which is printed and
					// otherwise ignored. A login value other than "0" changes nothing.
					if (obj.getString("status").equals("1")) {
						// goodss is the same list object the caller passed in, so the caller's
						// list shrinks too.
						goodss.remove(goods);
						notifyDataSetChanged();
						toast("删除成功");
						if (goodss.size() == 0) {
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
		// Offers to open LoginActivity; the negative button only dismisses, and show() creates and
		// displays the dialog in one call.
		AlertDialog ad = new AlertDialog.Builder(context).setTitle("提示！").setMessage("亲，您还未登录，是否立即去登录？")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(context, LoginActivity.class));
					}
				}).setNegativeButton("否", null).show();
	}

	private void toast(String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

}
