/*
 * Lists the signed-in member's shipping addresses, using the key saved in the 'user_info'
 * preferences. Every onResume posts that key to address_list, and jiexi parses the reply into
 * addressList, which the adapter redraws, so returning from the add or edit screen always
 * refreshes the list. Tapping a row opens AddressAddActivity with that Address. A long press asks
 * to delete the address through address_del and reloads on success. Any reply whose login field is
 * '0' wipes the saved preferences and prompts the user to log in.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.adapter.AddressListAdapter;
import com.peltaria.ipoplarec.entity.Address;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressActivity extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener
{

	/**
	 * This is an empty string when nothing is saved. It is sent as-is, and the server's login flag
	 * decides whether to prompt.
	 */
	private String key;
	/**
	 * The adapter shares this same list instance, so it is cleared and refilled in place rather
	 * than replaced.
	 */
	private ArrayList<Address> addressList = new ArrayList<Address>();
	private AddressListAdapter adapter;
	private ListView address_list;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.address_activity);
		key = getSharedPreferences("user_info", MODE_PRIVATE).getString(
				"key", "");
			
		address_list = (ListView) findViewById(R.id.address_list);
		address_list.setOnItemClickListener(this);
		address_list.setOnItemLongClickListener(this);
		// This must run before onResume, because getAdress shows pd at once.
		initPd();
		((TextView)findViewById(R.id.warn_tv)).setText("还没有收货地址");
	}

	/**
	 * 地址列表的点击条目
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Opens the edit form with the tapped Address, whereas the newadd button opens the same
		// screen with no extra.
		startActivity(new Intent(this, AddressAddActivity.class).putExtra(
				"address", addressList.get(position)));
	}

	/**
	 * 提示用户去登陆
	 */
	private void hintLogin()
	{
		// Touching outside cannot dismiss this dialog. Confirming opens LoginActivity, and
		// cancelling just closes it, leaving the user here.
		AlertDialog ad = new AlertDialog.Builder(this)
				.setTitle("提示！")
				.setMessage("您还未登录，请先登录！")
				.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						startActivity(new Intent(AddressActivity.this,
								LoginActivity.class));

					}
				}).setNegativeButton("取消", null).create();
		ad.setCanceledOnTouchOutside(false);
		ad.show();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id)
	{
		// Returning false below leaves the long press unconsumed. Item clicks are therefore
		// detached until the confirm dialog is dismissed, so a click cannot open the edit screen
		// underneath it.
		address_list.setOnItemClickListener(null);

		AlertDialog ad = new AlertDialog.Builder(this)
				.setMessage("确定删除该地址吗？")
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String url = Constant.address_del();
						AjaxParams params = new AjaxParams();
						params.put("key", key);
						// position is read only when the user confirms, so it indexes whatever
						// addressList holds at that moment.
						params.put("address_id", addressList.get(position)
								.getAddressId());
						System.out.println("访问删除地址接口：" + url
								+ "&address_id="
								+ addressList.get(position).getAddressId());

						new FinalHttp().post(url, params,
								new AjaxCallBack<String>()
								{

									@Override
									public void onFailure(Throwable t,
											int errorNo, String strMsg)
									{
										
										toast("删除失败，请检查网络");
										
									}

									@Override
									public void onSuccess(String t)
									{
										System.out.println("访问删除接口成功"
												+ t.toString());
										try
										{
											JSONObject obj = new JSONObject(t
													.toString());
											// Here status 0 means failure and any other value
											// counts as a successful delete, whereas jiexi
											// requires status 1.
											if (obj.getInt("status") == 0)
											{
												// If the 'login' field is missing, a JSONException
												// is thrown, and it is only printed.
												if (obj.getString("login").trim()
														.equals("0"))
												{
													getSharedPreferences(
															"user_info",
															MODE_PRIVATE).edit()
															.clear().commit();
													hintLogin();
												}
											}
											else
											{
												
												toast("删除地址成功");
												
												// Reloading fetches the whole list again rather than
												// removing the row locally.
												getAdress();
											}
										}
										catch (JSONException e)
										{
											e.printStackTrace();
										}

									}
								});

					}
				}).show();

		ad.setOnDismissListener(new DialogInterface.OnDismissListener()
		{

			@Override
			public void onDismiss(DialogInterface dialog)
			{
				address_list.setOnItemClickListener(AddressActivity.this);
			}
		});

		return false;

	}

	private void initPd()
	{
		pd = new ProgressDialog(this);
		pd.setMessage("努力加载中...");
		pd.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		getAdress();
	}

	/**
	 * Click handler for the back and newadd views; any other id is ignored.
	 */
	public void doClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			finish();
			break;
		case R.id.newadd:
			startActivity(new Intent(this, AddressAddActivity.class));
			break;
		default:
			break;
		}

	}

	private void getAdress()
	{
		pd.show();
		String url = Constant.address_list();

		AjaxParams params = new AjaxParams("key", key);
		System.out.println("访问地址列表接口：" + url);

		new FinalHttp().post(url, params, new AjaxCallBack<String>()
		{

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg)
			{
				
				if(pd.isShowing())
					pd.dismiss();
				toast("连接失败，请检查网络");
			}

			@Override
			public void onSuccess(String t)
			{
				super.onSuccess(t);
				// The progress dialog is dismissed on every path: after a successful parse, in the
				// catch when the reply is not the expected JSON, and in onFailure.
				try
				{
					jiexi(t.toString());
					if (pd.isShowing())
						pd.dismiss();
				}
				catch (JSONException e)
				{
					if (pd.isShowing())
						pd.dismiss();
					toast(getResources().getString(R.string.json_failed));
					e.printStackTrace();
				}
			}
		});

	}

	private void jiexi(String t) throws JSONException
	{
		System.out.println("访问地址列表接口成功：" + t);
		JSONObject obj = new JSONObject(t);
		if (obj.getInt("status") == 1)
		{
			JSONArray address_lsit = obj.getJSONObject("datas").getJSONArray(
					"address_list");
			// An empty list shows the noAddress view, and the loop and adapter update below still
			// run, clearing rows left from the previous load.
			if (address_lsit.length() == 0)
			{
				findViewById(R.id.noAddress).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.noAddress).setVisibility(View.GONE);
			}
			// The list is cleared only after the status check passes, so an error reply keeps the
			// addresses already shown.
			addressList.clear();
			for (int i = 0; i < address_lsit.length(); i++)
			{
				// getString throws if any of these keys is missing. That aborts the load part-way,
				// with addressList already cleared and the adapter not notified, and sends control
				// to the catch in getAdress.
				JSONObject addressObj = address_lsit.getJSONObject(i);
				String address_id = addressObj.getString("address_id");
				String true_name = addressObj.getString("true_name");
				String city_id = addressObj.getString("city_id");
				String area_id = addressObj.getString("area_id");
				String area_info = addressObj.getString("area_info");
				String address= addressObj.getString("address");
				String tel_phone = addressObj
						.getString("tel_phone");
				String mob_phone = addressObj
						.getString("mob_phone");
				String is_default = addressObj.getString("is_default")
						.trim();
				addressList.add(new Address(address_id,true_name, city_id,
						 area_id,area_info,address, tel_phone
						, mob_phone, is_default));
			}

			// The adapter is created on the first successful load and afterwards only notified,
			// which relies on it holding this same list.
			if (adapter == null)
			{
				adapter = new AddressListAdapter(this, addressList);
				address_list.setAdapter(adapter);
			}
			else
			{
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			
			toast(obj.getString("error"));
			
			// If the reply lacks 'login', the JSONException reaches getAdress, which shows the
			// json_failed message after the error toast.
			if (obj.getString("login").trim().equals("0"))
			{
				getSharedPreferences("user_info", MODE_PRIVATE).edit()
						.clear().commit();
				hintLogin();
			}
		}

	}
	
	private void toast(String s)
	{
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

}
