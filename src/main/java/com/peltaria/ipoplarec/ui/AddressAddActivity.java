/*
 * Lets the user add a new delivery address, or edit one passed in through the "address" intent
 * extra, and then posts it to the add or the edit endpoint. The region is chosen in a dialog with
 * three wheels. Each wheel's list is fetched from the area-list service using the parent's id, and
 * a finished load at one level starts the load of the next, so picking a province refreshes the
 * cities and then the districts. The six id and name lists are shared between these callbacks and
 * the confirm handler. That handler is detached when a wheel starts scrolling or a load begins,
 * and reattached when a load succeeds or the district wheel stops.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.entity.Address;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

import kankan.wheel.widget.ArrayWheelAdapter;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增或修改地址
 * 
 **/

public class AddressAddActivity extends Activity {

	private TextView title_text;
	private EditText name;
	private TextView areaInfo;
	private EditText streetAddress;
	private EditText phone;
	private Address addressClass;
	private WheelView province;
	private WheelView city;
	private WheelView county;
	private Button yes;
	private Button no;
	private AlertDialog ad;
	/**
	 * Ids and display names for the province (level 1), city (level 2) and district (level 3)
	 * wheels. Each id list is filled in step with its name list, so one wheel index picks both.
	 */
	private ArrayList<String> area_id1 = new ArrayList<String>();
	private ArrayList<String> area_name1 = new ArrayList<String>();
	private ArrayList<String> area_id2 = new ArrayList<String>();
	private ArrayList<String> area_name2 = new ArrayList<String>();
	private ArrayList<String> area_id3 = new ArrayList<String>();
	private ArrayList<String> area_name3 = new ArrayList<String>();
	/**
	 * Ids sent with the address on save. They come from the edited address or are set by the
	 * confirm button in the picker.
	 */
	private String city_id;
	private String area_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.address_add_activity);
		findid();
		// A non-null extra switches the screen to edit mode, and save() then uses the edit
		// endpoint and sends this address's id.
		addressClass = (Address) getIntent().getSerializableExtra("address");// 实体类序列化
		if (addressClass != null) {
			title_text.setText("地址修改");
			setEditText();
			// Keeping the existing ids lets an edit that never reopens the picker resend the same
			// region.
			city_id = addressClass.getCity_id();
			area_id = addressClass.getArea_id();
		}
	}

	// 按addressClass中填充地址信息
	private void setEditText() {
		name.setText(addressClass.getName());
		areaInfo.setText(addressClass.getArea_info());
		streetAddress.setText(addressClass.getAddress());
		phone.setText(addressClass.getMob_phone());
	}

	private void findid() {
		title_text = (TextView) findViewById(R.id.title_text);
		name = (EditText) findViewById(R.id.name);
		areaInfo = (TextView) findViewById(R.id.addressInfo);
		streetAddress = (EditText) findViewById(R.id.streetAddress);
		phone = (EditText) findViewById(R.id.fixedPhone);
	}

	/**
	 * Dispatches by view id, and any other id does nothing.
	 */
	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.submit:
			save();
			break;
		case R.id.addressInfoLayout:
			areaSelect();
			break;
		}
	}

	/**
	 * 地址选择
	 */
	private void areaSelect() {
		// A new dialog and new wheel views are built each time the picker opens, so the listeners
		// below are attached once per dialog.
		ad = new AlertDialog.Builder(this).create();
		ad.setCanceledOnTouchOutside(false);
		ad.show();
		Window win = ad.getWindow();
		win.setContentView(R.layout.area_pick_layout);
		// Stretches the dialog to the full display width while keeping its natural height.
		win.setLayout(getWindowManager().getDefaultDisplay().getWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		province = (WheelView) win.findViewById(R.id.province);
		city = (WheelView) win.findViewById(R.id.city);
		county = (WheelView) win.findViewById(R.id.county);
		yes = (Button) win.findViewById(R.id.yes);
		no = (Button) win.findViewById(R.id.no);
		province.setVisibleItems(7); // 可见条目数
		city.setVisibleItems(7);
		county.setVisibleItems(7);
		// An empty parent id requests the top-level list, and its success handler then chains into
		// the city and district loads.
		getAreaList("", area_id1, area_name1, province, 1);
		wheelViewOnClick();
		yesOnClick();
	}

	// 确定按钮
	private void yesOnClick() {
		// Joins the province, city and district names with spaces. For a city with no districts
		// the last part is empty, giving for example "P C ", and save() trims the trailing space.
		yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					String xian = "";
					if (area_name3.size() != 0) {
						xian = area_name3.get(county.getCurrentItem());
					}
					areaInfo.setText(area_name1.get(province.getCurrentItem())
							+ " " + area_name2.get(city.getCurrentItem())
							+ " " + xian);
					// area_id is taken from the level-3 list (the level-2 one when a city has no
					// districts) and city_id from the level-2 list.
					area_id = area_id3.size() != 0 ? area_id3.get(county.getCurrentItem())
							: area_id2.get(city.getCurrentItem());
					city_id = area_id2.get(city.getCurrentItem());
					ad.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 地址滚轮滚动事件
	private void wheelViewOnClick() {
		province.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
				// Confirm is detached while a wheel moves, so a selection is not read from a wheel
				// in motion.
				yes.setOnClickListener(null);
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// The child wheel is reset to its first row before its list is replaced, so its
				// index fits the new list.
				city.setCurrentItem(0);
				getAreaList(area_id1.get(province.getCurrentItem()), area_id2,
						area_name2, city, 2);
			}
		});
		city.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
				yes.setOnClickListener(null);
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				county.setCurrentItem(0);
				getAreaList(area_id2.get(city.getCurrentItem()), area_id3,
						area_name3, county, 3);
			}
		});
		county.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
				yes.setOnClickListener(null);
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// The district wheel triggers no further load, so confirm is reattached directly
				// here.
				yesOnClick();
			}
		});
		no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ad.dismiss();
			}
		});
	}

	/**
	 * Clears the target lists at once, then fetches the children of areaId. On success it fills
	 * both lists, rebinds the wheel and, for levels 1 and 2, loads the next level from the current
	 * selection, so one call at level 1 fills all three wheels while level 3 ends the chain.
	 */
	private synchronized void getAreaList(String areaId,
			final ArrayList<String> area_id,
			final ArrayList<String> area_name, final WheelView wheelview,
			final int area_dengJi) {
		yes.setOnClickListener(null);
		area_id.clear();
		area_name.clear();
		String url = Constant.area_list();
		AjaxParams params = new AjaxParams("area_id", areaId);
		FinalHttp fh = new FinalHttp();
		fh.post(url, params, new AjaxCallBack<String>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				toast("连接失败，请检查网络！");
			}

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					jiexi(t.toString(), area_id, area_name);
					Object[] areaName = area_name.toArray();
					wheelview.setAdapter(new ArrayWheelAdapter<Object>(areaName));
					if (area_dengJi == 1) {
						city.setCurrentItem(0);
						getAreaList(area_id1.get(province.getCurrentItem()),
								area_id2, area_name2, city, 2);
					} else if (area_dengJi == 2) {
						county.setCurrentItem(0);
						getAreaList(area_id2.get(city.getCurrentItem()),
								area_id3, area_name3, county, 3);
					}
					// Confirm is reattached as soon as this level is bound, even while a chained
					// child load is still running.
					yesOnClick();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Appends area_id/area_name pairs from datas.area_list in response order. A status other than
	 * 1 adds nothing, and a login value of "0" also wipes the stored user info and prompts for
	 * login. A missing field or malformed JSON throws JSONException to the caller.
	 */
	private void jiexi(String str, ArrayList<String> area_id,
			ArrayList<String> area_name) throws JSONException {
		System.out.println("访问一级地区列表接口成功：" + str);
		JSONObject obj = new JSONObject(str);
		if (obj.getInt("status") != 1) {
			toast("获取失败");
			if (obj.getString("login").trim().equals("0")) {
				getSharedPreferences("user_info", Activity.MODE_PRIVATE).edit()
						.clear().commit();
				hintLogin();
			}
		} else {
			JSONObject obj2 = obj.getJSONObject("datas");
			JSONArray area_list = obj2.getJSONArray("area_list");
			for (int i = 0; i < area_list.length(); i++) {
				JSONObject areaObj = area_list.getJSONObject(i);
				area_id.add(areaObj.getString("area_id"));
				area_name.add(areaObj.getString("area_name"));
			}
		}
	}

	/**
	 * Shows a modal prompt whose confirm button opens LoginActivity, while cancel just closes it.
	 */
	private void hintLogin() {
		AlertDialog ad = new AlertDialog.Builder(AddressAddActivity.this)
				.setTitle("提示！").setMessage("您还未登录，请先登录！")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						startActivity(new Intent(AddressAddActivity.this,
								LoginActivity.class));
					}
				}).setNegativeButton("取消", null).create();
		ad.setCanceledOnTouchOutside(false);
		ad.show();
	}

	/*
	 * 判断是否存在地址，若存在则做修改，否则做增加地址
	 */
	private void save() {
		// The session key is read from the same preferences that are cleared when the server
		// reports the user as logged out, and an empty key is sent as it is.
		SharedPreferences preferences = getSharedPreferences("user_info",
				Activity.MODE_PRIVATE);
		String key = preferences.getString("key", "");
		String true_name = name.getText().toString().trim();
		String area_info = areaInfo.getText().toString().trim();
		String address = streetAddress.getText().toString().trim();
		String tel_phone = phone.getText().toString().trim();

		// All four values are trimmed first, so input made only of whitespace counts as empty.
		if (TextUtils.isEmpty(true_name) || TextUtils.isEmpty(area_info)
				|| TextUtils.isEmpty(address) || TextUtils.isEmpty(tel_phone)) {
			toast("请您先完善信息！");
			return;
		}
		String url;
		AjaxParams params = new AjaxParams();
		params.put("key", key);
		if (addressClass != null) {
			url = Constant.address_edit();
			params.put("address_id", addressClass.getAddressId());
			System.out.println("修改地址url:" + url);
		} else {
			url = Constant.address_add();
			System.out.println("添加地址url:" + url);
		}
		params.put("true_name", true_name);
		params.put("city_id", city_id);
		params.put("area_id", area_id);
		params.put("area_info", area_info);
		params.put("address", address);
		// The single phone field is sent as both tel_phone and mob_phone.
		params.put("tel_phone", tel_phone);
		params.put("mob_phone", tel_phone);
		FinalHttp fh = new FinalHttp();
		fh.post(url, params, new AjaxCallBack<String>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				toast("保存失败，请检查网络");
			}

			@Override
			public void onSuccess(String t) {
				System.out.println(t.toString());
				try {
					JSONObject obj = new JSONObject(t.toString());
					// Status 0 is a failure that is acted on only when login is "0", by clearing
					// the session and prompting for login; otherwise nothing is shown. Any other
					// status counts as success and closes the screen.
					if (obj.getInt("status") == 0) {
						if (obj.getString("login").trim().equals("0")) {
							getSharedPreferences("user_info",
									Activity.MODE_PRIVATE).edit().clear()
									.commit();
							hintLogin();
						}
					} else {
						if (addressClass != null) {
							toast("地址修改成功");
						} else {
							toast("新增地址成功");
						}
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void toast(String string) {
		Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
	}
}
