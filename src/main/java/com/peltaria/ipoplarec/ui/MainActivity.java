/*
 * Hosts four screens (home, category, shopping cart, personal centre) in a TabHost, driven by a
 * RadioGroup whose checked button is kept in step with the shown tab. A tab can be chosen in three
 * ways: by a radio check change, by an int extra "current" passed to onNewIntent (the launch
 * intent is replayed through it), or by a broadcast with action "ipoplarec" carrying the same
 * extra. At start it stores the screen size in Data, starts the push service, and posts to
 * Constant.UPDATE. If the server's version code beats the installed one, it offers a dialog that
 * saves the download URL and starts UpdateService.
 */
package com.peltaria.ipoplarec.ui;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.push.example.Utils;
import com.peltaria.ipoplarec.Service.UpdateService;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Data;
import com.peltaria.tutechan.R;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends TabActivity {
	// 标签名字，这里使用唯一字符串表示
	public static final String TAB_FIRST = "TAB_FIRST";
	public static final String TAB_SECOND = "TAB_SECOND";
	public static final String TAB_THIRD = "TAB_THIRD";
	public static final String TAB_FOURTH = "TAB_FOURTH";
	public static final String TAB_FIFTH = "TAB_FIFTH";

	private RadioButton tab1, tab2, tab3, tab4, tab5;
	private TabHost tabhost;
	private RadioGroup main_radio_button_group;

	/**
	 * These defaults remain only if the package lookup in check_version fails.
	 */
	private String versionname = "1.1";
	private int versioncode = 1;

	SharedPreferences settings;
	SharedPreferences.Editor editor;
	String STORE_NAME = Constant.SHARE_NAME;
	/**
	 * Created with the activity so onDestroy unregisters the same instance that onCreate
	 * registered.
	 */
	private TabChangeReceiver receiver = new TabChangeReceiver();
	Data data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// 注册广播，切换tab标签
		IntentFilter filter = new IntentFilter("ipoplarec");
		registerReceiver(receiver, filter);

		settings = getSharedPreferences(STORE_NAME, MODE_PRIVATE);
		editor = settings.edit();
		// 获取屏幕的高和宽
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		data = Data.getInstance();
		// Stores the display height and width in pixels on the object returned by
		// Data.getInstance.
		data.setLayout_height(dm.heightPixels);
		data.setLayout_width(dm.widthPixels);

		findId();
		initTab();
		check_version();		
		// Needs findId and initTab to have run first, since setCurrentTab uses the buttons and the
		// tabhost. A launch intent without "current" gives 0, which selects home.
		onNewIntent(getIntent());//启动时获取Intent
		
		PushManager.startWork(getApplicationContext(), 0, Utils.getMetaValue(this, "api_key"));
	}

	private void findId() {
		main_radio_button_group = (RadioGroup) findViewById(R.id.main_radio_button_group);
		tab1 = (RadioButton) findViewById(R.id.main_tab_home);
		tab2 = (RadioButton) findViewById(R.id.main_tab_category);
		tab3 = (RadioButton) findViewById(R.id.main_tab_shoppingCart);
		tab4 = (RadioButton) findViewById(R.id.main_tab_MyMall);
	}

	/**
	 * The addTab order fixes the tab indexes 0 to 3 that TabChangeReceiver passes to
	 * setCurrentTab(int).
	 */
	private void initTab() {
		tabhost = getTabHost();
		Intent i_first = new Intent(MainActivity.this, HomeActivity.class);// 首页的跳转意图
		Intent i_second = new Intent(MainActivity.this, CategoryActivityNew.class);// 分类页面的跳转意图
		Intent i_third = new Intent(MainActivity.this,
				ShoppingCartActivity.class);
		Intent i_fourth = new Intent(MainActivity.this,
				MyCenterActivity.class);

		// 向TabHost中添加标签
		tabhost.addTab(tabhost.newTabSpec(TAB_FIRST)
				.setIndicator(TAB_FIRST).setContent(i_first));
		tabhost.addTab(tabhost.newTabSpec(TAB_SECOND)
				.setIndicator(TAB_SECOND).setContent(i_second));
		tabhost.addTab(tabhost.newTabSpec(TAB_THIRD)
				.setIndicator(TAB_THIRD).setContent(i_third));
		tabhost.addTab(tabhost.newTabSpec(TAB_FOURTH)
				.setIndicator(TAB_FOURTH).setContent(i_fourth));

		// TabHost默认显示第一个标签栏
		tab1.setChecked(true);
		tabhost.setCurrentTabByTag(TAB_FIRST);

		// 为RadioButton绑定监听事件 ,点击切换不同的标签
		main_radio_button_group
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						switch (checkedId) {
						case R.id.main_tab_home:
							setCurrentTab(tab1, TAB_FIRST);
							break;

						case R.id.main_tab_category:
							setCurrentTab(tab2, TAB_SECOND);
							break;
						case R.id.main_tab_shoppingCart:
							setCurrentTab(tab3, TAB_THIRD);
							break;
						case R.id.main_tab_MyMall:
							setCurrentTab(tab4, TAB_FOURTH);
							break;
						}
					}
				});

	}

	/**
	 * 功 能：
	 * 设置当前显示的标签页
	 * 
	 * 参 数：
	 * @params tab:标签页的按钮，tabTag:表示标签页的标签字符串
	 */
	private void setCurrentTab(RadioButton tab, String tabTag) {
		// Switches the content first, then clears all four buttons and checks only the chosen one.
		// This keeps a single button checked when the call comes from onNewIntent rather than a
		// tap.
		tabhost.setCurrentTabByTag(tabTag);

		tab1.setChecked(false);
		tab2.setChecked(false);
		tab3.setChecked(false);
		tab4.setChecked(false);
		tab.setChecked(true);
	}

	protected void check_version() { // 检查版本更新
		// 获取本地版本信息
		PackageManager pm = getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(getPackageName(), 0);
			versionname = pi.versionName;
			// The integer versionCode, not versionName, is what the server value is compared
			// against.
			versioncode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		FinalHttp fh = new FinalHttp();
		fh.post(Constant.UPDATE, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);

			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				System.out.println("返回的值" + t.toString());
				try {
					// The reply must be a JSON array whose first element holds "result" and an
					// "info" object. Result 0 means update data is present. Otherwise the toast
					// text is read from an "info" key inside that object.
					JSONObject obj1 = new JSONArray(t.toString()).getJSONObject(0);
					int result = obj1.getInt("result");
					JSONObject obj=obj1.getJSONObject("info");
					if (result == 0) {
						String download_url = obj
								.getString("app_android_download_url");
						String vs = obj.getString("app_android_version_code");

						// 取得版本号:
						System.out.println("Result:" + t.toString());
						System.out.println("versionname:" + versionname);
						System.out.println("vs:" + vs);
						System.out.println("versioncode:" + versioncode);
						// For example, installed code 3 with server "4" gives 4 > 3 and opens the
						// dialog; server "3" gives no dialog.
						if (Integer.parseInt(vs) > versioncode) {
							System.out.println("VS大");
							dialog(download_url);
						} else
							System.out.println("已经是最新版本");
					} else {
						Toast.makeText(getApplicationContext(),
								obj.getString("info"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * Relabels the dialog buttons through yesNoButton. On confirm, it saves the URL under
	 * "download_url" and starts UpdateService with it as the "url" extra.
	 */
	protected void dialog(final String download_url) {
		MyCenterActivity.myDialog(this, "发现新版本，是否更新？", new MyCenterActivity.MyDialogCallback() {

			@Override
			public void yesClick() {
				Intent in = new Intent(MainActivity.this, UpdateService.class);
				in.putExtra("url", download_url);
				System.out.println("url="+download_url);
				editor.putString("download_url", download_url);
				// commit runs before startService, so the URL is already stored when the service
				// starts.
				editor.commit();
				startService(in);
				
			}

			@Override
			public void yesNoButton(Button ok, Button cancel) {
				ok.setText("更新");
				cancel.setText("暂不更新");
			}
		});

	}
	
	/*接受标签间切换广播*/
	public class TabChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {			
			System.out.println("广播接收进来了");
			// A missing or zero "current" extra leaves tag at 0, which checks home. Values 0 to 3
			// check the matching button, and the same number is used as the tab index.
			int tag = 0;
			if (intent.getIntExtra("current", 0) != 0) {
				tag = intent.getIntExtra("current", 0);
			}
			tab1.setChecked(false);
	        tab2.setChecked(false);
	        tab3.setChecked(false);
	        tab4.setChecked(false);
	        if(tag==0){
	        	tab1.setChecked(true);
	        }else if(tag==1){
	        	tab2.setChecked(true);
	        }else if(tag==2){
	        	tab3.setChecked(true);
	        }else if(tag==3){
	        	tab4.setChecked(true);
	        }
	        tabhost.setCurrentTab(tag);
	        
		}
	}
	
	@Override
	protected void onDestroy(){
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Values outside 0 to 3 match no branch and leave the current tab unchanged.
		int tag = intent.getIntExtra("current", 0);
		if (tag == 0) {
			setCurrentTab(tab1, TAB_FIRST);
		} else if (tag == 1) {
			setCurrentTab(tab2, TAB_SECOND);
		} else if (tag == 2) {
			setCurrentTab(tab3, TAB_THIRD);
		} else if (tag == 3) {
			setCurrentTab(tab4, TAB_FOURTH);
		}
		System.out.println(tag);
		System.out.println("更新页面走了~~~~~");

	}

}
