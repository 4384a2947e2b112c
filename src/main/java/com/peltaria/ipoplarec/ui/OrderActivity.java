/*
 * Runs the order-confirmation screen. It turns the cart JSON passed in the "result" intent extra
 * into per-shop goods lists for the adapter. On each resume it asks for the default address; on
 * success it then asks for freight using the freight_hash, city and area, and rebuilds the total.
 * The user can choose an invoice type and title, and submitting posts the order with the cart,
 * address and invoice fields. The returned order id and total then go to Pay. The login key,
 * freight_hash, cart_id, ifcart, total and defultAddress are fields shared by these request
 * callbacks.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.DIY.ListView0;
import com.peltaria.ipoplarec.adapter.OrderAffirmFuAdapter;
import com.peltaria.ipoplarec.entity.Address;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.ipoplarec.util.Pay;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends Activity implements View.OnClickListener {

	private String result = "";

	private ListView0 listview;
	private TextView name;
	private TextView address;
	private TextView phone;
	private TextView totalPrice;
	private Button invoice;
	private Button yesyes;
	private RadioGroup invoiceTypeGroup;
	private LinearLayout addressAdd;
	private RelativeLayout invoiceInfo;
	private ImageView right;
	private LinearLayout taito;
	private EditText taitoEt;

	/**
	 * Parallel per-shop lists filled together in jiexiResult: index i of goodss, shopName and
	 * shopTotal all describe the same store.
	 */
	private ArrayList<ArrayList<Goods>> goodss = new ArrayList<ArrayList<Goods>>();
	private ArrayList<String> shopName = new ArrayList<String>();
	private ArrayList<String> shopTotal = new ArrayList<String>();

	private OrderAffirmFuAdapter adapter;

	/**
	 * Shown and paid amount; starts as the goods total and is rebuilt with freight after each
	 * freight reply.
	 */
	private String total;
	private String goodsTotal;// buy_step1 的商品合计，不含运费
	private String freight_hash;
	private String cart_id;
	private String ifcart;
	
	private String invoiceType;
	private boolean invoiceInfo_isOpen;
	/**
	 * Invoice code sent on submit: "0" none, "1" personal, "2" company; inv_title is only
	 * non-empty for company.
	 */
	private String inv_type = "0";
	private String inv_title = "";
	
	private String key;
	private ProgressDialog pd;
	private Address defultAddress;
	private ScrollView scrollview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_activity);
		findId();
		invoice.setText("发票信息 (不需要)");
		// The listener must be installed before the first radio button is checked, so that
		// checking it sets invoiceType; doClick calls equals on invoiceType and would fail if it
		// were still null.
		invoiceTypeGroup_onClick();
		((RadioButton) invoiceTypeGroup.getChildAt(0)).setChecked(true);
		
		pd = new ProgressDialog(this);
		pd.setMessage("努力加载中...");
		pd.setCanceledOnTouchOutside(false);
		
		SharedPreferences preferences = getSharedPreferences("user_info", MODE_PRIVATE);
		// Login key sent with every request; an empty string when the user never logged in, which
		// the server replies to with login "0".
		key = preferences.getString("key", "");
		
		result+=getIntent().getStringExtra("result");
		jiexiResult(result);
		adapter = new OrderAffirmFuAdapter(OrderActivity.this, goodss, shopName, shopTotal);
		listview.setAdapter(adapter);
		
		// Scrolls back to the top after a short delay, once the list has been filled by the
		// adapter set above.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollview.scrollTo(0, 0);
			}
		}, 500);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Submitting is disabled until the address request settles. The freight reply re-enables it,
		// and so does a reply without a default address. If the
		// freight request fails, the button stays inert.
		yesyes.setOnClickListener(null);// 防止重复请求，当请求到地址信息后，再设置onClickListener
		getDefultAddress();
	}
	
	/**
	 * 获取默认收货地址
	 */
	private void getDefultAddress() {
		String url = Constant.address_defaultinfo();
		new FinalHttp().post(url,new AjaxParams("key", key), new AjaxCallBack<String>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(OrderActivity.this, "获取订单失败，请检查网络", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(String t) {
				System.out.println("访问获取 默认地址 接口成功："+t.toString());
				try {
					jiexiDefultAddress(t.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * 提示登录
	 */
	private void hintLogin() {
		AlertDialog ad = new AlertDialog.Builder(OrderActivity.this).setTitle("提示！").setMessage("您还未登录，请先登录！")
				.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(OrderActivity.this, LoginActivity.class));
					}
				}).setNegativeButton("取消", null).create();
		ad.setCanceledOnTouchOutside(false);
		ad.show();
	}
	/**
	 * 解析 默认 收货地址
	 * 设置给 TextView 并请求运费
	 * @param json
	 * @throws JSONException
	 */
	private void jiexiDefultAddress(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		// Status 1 means a default address exists: hide the add-address prompt, fill the labels
		// and chain the freight request for that address.
		if(1==obj.getInt("status")){// 取到数据成功
			addressAdd.setVisibility(View.GONE);
			JSONObject address_info = obj.getJSONObject("datas").getJSONObject("address_info");
			String addressId = address_info.getString("address_id");
			String true_name = address_info.getString("true_name");
			String city_id = address_info.getString("city_id");
			String area_id = address_info.getString("area_id");
			String area_info = address_info.getString("area_info");
			String address0 = address_info.getString("address");
			String phone0 = address_info.getString("mob_phone");
			defultAddress= new Address(addressId,true_name,city_id,area_id,area_info,address0,phone0,phone0,"1");
			
			name.setText("姓名："+true_name);
			address.setText("详细地址：："+area_info+" "+address0);
			phone.setText("联系电话："+phone0);
			
			String url = Constant.yunFei();
			AjaxParams params = new AjaxParams();
			params.put("key", key);
			// freight_hash comes from the buy_step1 result parsed in onCreate, so this request
			// depends on jiexiResult having run first.
			params.put("freight_hash", freight_hash);
			params.put("city_id", city_id);
			params.put("area_id", area_id);
			System.out.println("计算运费时提交的接口、参数："+url);
			new FinalHttp().post(url, params,new AjaxCallBack<String>() {
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					toast("获取运费失败，请检查网络");
				}

				@Override
				public void onSuccess(String t) {
					System.out.println("访问计算运费接口成功："+t.toString());
					try {
						JSONObject obj = new JSONObject(t.toString());
						if(1==obj.getInt("status")){// 取到数据成功
							// One entry per shop with that shop's freight in "total"; the parsed
							// values go to the adapter in the order of this array.
							JSONArray content = obj.getJSONObject("datas").getJSONArray("content");// 包含每个店铺的 运费总计
							ArrayList<Float> yunFei = new ArrayList<Float>();
							total = goodsTotal;// 每次取到运费都从商品合计算起
							for (int i = 0; i < content.length(); i++) {
								JSONObject shopObj = content.getJSONObject(i);
								yunFei.add(Float.parseFloat(shopObj.getString("total")));
								// This adds each shop's freight to the goods total and keeps it
								// as a two-decimal string. For example, "100.00" with freights "8"
								// and "5.5" becomes "113.50". The same total is later passed to
								// Pay.
								float total1 = Float.parseFloat(total) + Float.parseFloat(shopObj.getString("total"));
								total = String.format("%.2f", total1);
							}
							totalPrice.setText("合计：￥" + total);// 重新设置合计
							adapter.yunFei = yunFei;
							adapter.notifyDataSetChanged();
							// The submit listener is restored only here, so submitting always uses
							// a total that includes the latest freight.
							yesyes.setOnClickListener(OrderActivity.this);
						}else{
							// A missing "login" or "error" key throws JSONException, which is only
							// printed, so no message is shown.
							if("0".equals(obj.getJSONObject("datas").getString("login"))){
								hintLogin();
							}else{
								toast(obj.getJSONObject("datas").getString("error"));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				}
			});
			
		}else{
			// No default address: show the add-address prompt and clear any address kept from an
			// earlier resume, so a submit click only shows the choose-address toast.
			addressAdd.setVisibility(View.VISIBLE);
			defultAddress = null;
			yesyes.setOnClickListener(this);
		}
	}
	private void toast(String message) {
		Toast.makeText(OrderActivity.this, message, Toast.LENGTH_SHORT).show();
	}
	/**
	 * 发票类型选择按钮，改变前面显示的 发票抬头
	 */
	private void invoiceTypeGroup_onClick() {
		invoiceTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Finds the checked child by id to read its label; only the label "公司" (company)
				// shows the invoice-title input.
				for (int i = 0; i < group.getChildCount(); i++) {
					if (checkedId == group.getChildAt(i).getId()) {
						invoiceType = ((RadioButton)invoiceTypeGroup.getChildAt(i)).getText().toString();
						if ("公司".equals(invoiceType)) {
							taito.setVisibility(View.VISIBLE);
						}else{
							taito.setVisibility(View.GONE);
						}
					}
				}
			}
		});
	}

	private void findId() {
		yesyes = (Button) findViewById(R.id.yesyes);
		name = (TextView) findViewById(R.id.name);
		address = (TextView) findViewById(R.id.address);
		phone = (TextView) findViewById(R.id.phone);
		addressAdd = (LinearLayout) findViewById(R.id.addressAdd);
		listview = (ListView0) findViewById(R.id.listview);
		totalPrice = (TextView) findViewById(R.id.totalPrice);
		invoice = (Button) findViewById(R.id.invoice);
		right = (ImageView) findViewById(R.id.right);
		invoiceInfo = (RelativeLayout) findViewById(R.id.invoiceInfo);
		invoiceTypeGroup = (RadioGroup) findViewById(R.id.invoiceTypeGroup);
		taito = (LinearLayout) findViewById(R.id.taitou);
		taitoEt = (EditText) findViewById(R.id.taitouEt);
		scrollview = (ScrollView) findViewById(R.id.scroll);
	}

	/**
	 * Any JSONException stops parsing part-way, keeping the shops already added. Both total and
	 * goodsTotal start from datas.total; goodsTotal stays fixed as the base for freight.
	 */
	private void jiexiResult(String result) {
		try {
			JSONObject obj = new JSONObject(result);
			JSONObject datas = obj.getJSONObject("datas");
			JSONArray store_cart_list = datas.getJSONArray("store_cart_list");
			cart_id = datas.getString("cart_id");
			ifcart = datas.getString("ifcart"); 
			total = goodsTotal = datas.getString("total"); 
			totalPrice.setText("合计：￥" + String.format("%.2f", Float.parseFloat(total)));
			freight_hash = datas.getString("freight_hash"); 
			
			for (int i = 0; i < store_cart_list.length(); i++) {
				JSONObject store = store_cart_list.getJSONObject(i);
				shopName.add(store.getString("store_name")); 
				shopTotal.add(store.getString("store_goods_total")); 
				
				JSONArray goods_list = store.getJSONArray("goods_list");
				ArrayList<Goods> goods = new ArrayList<Goods>();
				// Each goods item is tagged with its store's id, converted from the JSON integer
				// to a string.
				String shopid = String.valueOf(store.getInt("store_id"));
				for (int n = 0; n < goods_list.length(); n++) {
					JSONObject good = goods_list.getJSONObject(n);
					String id = good.getString("goods_id");
					String name = good.getString("goods_name");
					String picurl = good.getString("goods_image_url");
					String price = good.getString("goods_price"); 
					String num = good.getString("goods_num");
					Goods g = new Goods(id, name, picurl, price, num);
					g.setShopId(shopid);
					goods.add(g);
				}
				goodss.add(goods);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the back, invoice-confirm, address and invoice-toggle views; the submit button is
	 * handled separately by onClick.
	 */
	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.yes:
			// Cleared first so that switching away from company does not keep an older title.
			inv_title="";
			if (invoiceType.equals("公司")) {
				// An empty title shows a toast and breaks out early, leaving the invoice panel
				// open and inv_type unchanged.
				if (TextUtils.isEmpty(taitoEt.getText())) {
					toast("请输入发票抬头");
					break;
				}else{
					inv_type = "2";
					inv_title = taitoEt.getText().toString().trim();
					invoice.setText("发票信息 (" + invoiceType + ")"+inv_title);
				}
			}else{
				if (invoiceType.equals("个人")) {
					inv_type = "1";
					invoice.setText("发票信息 (" + invoiceType + ")");
				} else {
					// Any label other than company or personal counts as no invoice, code "0".
					inv_type = "0";
					invoice.setText("发票信息 (" + invoiceType + ")");
				}
			}
			// Confirming always closes the panel and resets the arrow, keeping invoiceInfo_isOpen
			// in step with the panel's visibility.
			invoiceInfo_isOpen = false;
			right.setImageResource(R.drawable.ringht);
			invoiceInfo.setVisibility(View.GONE);
			break;
		case R.id.addressLayout:
		case R.id.addressAdd:
			startActivity(new Intent(OrderActivity.this, AddressActivity.class));
			break;
		case R.id.invoice:
			// Toggles the panel; invoiceInfo_isOpen tracks whether it is shown, and the arrow icon
			// follows it.
			if (!invoiceInfo_isOpen) {
				invoiceInfo_isOpen = true;
				right.setImageResource(R.drawable.down);
				invoiceInfo.setVisibility(View.VISIBLE);
			} else {
				invoiceInfo_isOpen = false;
				right.setImageResource(R.drawable.ringht);
				invoiceInfo.setVisibility(View.GONE);
			}
			break;
		}
	}
	/**
	 * 提交订单
	 */
	@Override
	public void onClick(View view) {
		if(view.getId()==R.id.yesyes){
			if(defultAddress!=null){// 如果用户选择了收货地址
				pd.show();
				// The adapter's messages are sent as one JSON array string in pay_message, in list
				// order.
				ArrayList<String> messages = adapter.messages;
				JSONArray mess = new JSONArray();
				for (int i = 0; i < messages.size(); i++) {
					mess.put(messages.get(i));
				}
				System.out.println("留言："+mess.toString());
				String url = Constant.buy_step2();
				AjaxParams params = new AjaxParams();
				params.put("key", key);
				params.put("cart_id",cart_id);
				params.put("ifcart", ifcart);
				params.put("address_id", defultAddress.getAddressId());
				params.put("pay_message", mess.toString());
				params.put("inv_type", inv_type);// 发票类型{0 不需要 1个人 2公司}
				params.put("inv_title", inv_title);
				// Payment method is fixed to online and pd_pay to "0" for every order.
				params.put("pay_name", "online");
				params.put("pd_pay", "0");
				
				System.out.println("确认订单接口："+url+" 参数："+cart_id+" "+ifcart+" "+defultAddress.getAddressId()+"  "+mess+" "+inv_type+" "+inv_title+" "+"online"+" "+"0");
				new FinalHttp().post(url, params,new AjaxCallBack<String>() {
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						toast("确认订单失败，请检查网络");
						pd.dismiss();
					}
					@Override
					public void onSuccess(String t) {
						System.out.println(t.toString());
						// Dismissed before parsing so the progress dialog closes on every reply
						// branch, including parse errors.
						pd.dismiss();
						try {
							JSONObject obj = new JSONObject(t.toString());
							if(1==obj.getInt("status")){// 取到数据成功
								// The "order_list" value is read as a plain string and used as the
								// order id for payment.
								String orderid = obj.getJSONObject("datas").getString("order_list");
								SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
								String username = sp.getString("username", "");
								// total here is the one from the last freight reply, or the goods
								// total from onCreate if no freight reply was parsed. The screen
								// finishes right after starting payment.
								Pay p = new Pay(OrderActivity.this,username,total, orderid);// 发起支付
								p.pay();
								finish();
							}else{
								if("0".equals(obj.getJSONObject("datas").getString("login"))){
									hintLogin();
								}else{
									toast(obj.getJSONObject("datas").getString("error"));
								}
							}
						} catch (JSONException e) {
							toast("订单提交异常");
							e.printStackTrace();
						} 
					}
				});
			}else{// 未选择收货地址
				// Reached when the address reply had no default address, since the button is then
				// enabled with defultAddress null.
				toast("请选择收货地址");
			}
		}
	}
}
