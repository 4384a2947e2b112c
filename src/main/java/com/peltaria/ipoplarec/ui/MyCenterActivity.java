/*
 * Drives the account page of the store: it shows either a logged-in or a logged-out panel and
 * routes taps to other screens, cache clearing, logout and update checks. On every resume it reads
 * the stored user data, counts the locally saved Goods rows, and posts the stored key to the
 * account endpoint; jiexi then fills in the points, balance and favorites counts or logs the user
 * out. check_version compares the server's version code with the installed one and, through
 * dialog, can start UpdateService. Every confirmation, including the back-button exit, goes
 * through the static myDialog helper and its callback interface.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.Service.UpdateService;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.tutechan.R;
import com.example.sqlite.SqlService;

import java.io.File;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的商城主页
 * 
 */
public class MyCenterActivity extends Activity {
	/**
	 * Only one of these two panels is visible at a time; onResume, jiexi and the logout callback
	 * all switch them together along with the "yet" view.
	 */
	private RelativeLayout yesLoginLayout;
	private RelativeLayout unLoginLayout;

	private TextView Nickname;
	private TextView score;
	private TextView balance;
	private Button collect;
	private Button footprint;
	private TextView version;
	/**
	 * Both are filled once by getVersion in onCreate; versioncode is the number that check_version
	 * compares against the server.
	 */
	private String versionname;
	private int versioncode;
	/**
	 * Assigned in onResume, so doClick relies on onResume having already run before any tap reads
	 * it.
	 */
	private SharedPreferences user_info;
	private String STORE_USER = "user_info";
	private String STORE_APP=Constant.SHARE_NAME;
	
	/**
	 * Editor for the STORE_APP preferences, opened in onResume and committed only when an update
	 * download is confirmed.
	 */
	private Editor editor;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_mall_activity);
		findViewId();
		
		// Created here so that check_version can always show and dismiss the same instance.
		pd = new ProgressDialog(this);
		pd.setMessage("努力加载中...");
		pd.setCanceledOnTouchOutside(false);
		
		// If the package lookup fails, versionname stays null and the label reads "Vnull".
		getVersion();
		version.setText("V" + versionname);

	}
	
	/**
	 * 获取版本号
	 */
	private void getVersion(){
		PackageManager pm = getPackageManager();
		try {
			// Flags 0 ask for no extra package data; only the version name and code are read.
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionname = pi.versionName;
			versioncode = pi.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化view
	 */
	private void findViewId() {
		unLoginLayout = (RelativeLayout) findViewById(R.id.unLogin);
		yesLoginLayout = (RelativeLayout) findViewById(R.id.yesLogin);

		Nickname = (TextView) findViewById(R.id.Nickname);
		score = (TextView) findViewById(R.id.score);
		balance = (TextView) findViewById(R.id.balance);
		collect = (Button) findViewById(R.id.favorites);
		footprint = (Button) findViewById(R.id.footprint);
		version = (TextView) findViewById(R.id.version);

	}

	/**
	 * 点击事件
	 * @param v
	 */
	public void doClick(View v) {

		// Only address and order check for a non-empty stored "key"; the other branches open their
		// screens without that check.
		switch (v.getId()) {
		case R.id.address:// 地址管理
			if (!user_info.getString("key", "").equals("")) {
				startActivity(new Intent(this, AddressActivity.class));
			} else {
				toast("您还未登录，请登录！");
			}

			break;

		case R.id.login:// 登录
			startActivity(new Intent(this, LoginActivity.class));
			break;
			
		case R.id.favorites://我的收藏
			startActivity(new Intent(this, FavoritesActivityNew.class));
			break;
		case R.id.footprint://我的足迹——商品浏览历史
			startActivity(new Intent(this, FootprintActivity.class));
			break;
		case R.id.order:
			if (user_info.getString("key", "").equals("")) {
				toast("您还未登录，请登录！");
			} else {
				startActivity(new Intent(this, OrderListActivity1.class));
			}
			break;
		case R.id.clear_history://清除浏览历史
			toast("正在清除浏览历史...");
			// Deletes every Goods row, the same table onResume counts for the footprint label,
			// which is why the label is set straight to 0.
			FinalDb db = FinalDb.create(this);
			db.deleteAll(Goods.class);
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			toast("浏览历史已清除");
			footprint.setText("我的足迹：0");
			
			break;
			
		case R.id.clear_pic://清除缓存图片
			toast("正在清除图片缓存...");
			File sdDir = Environment.getExternalStorageDirectory();//获取根目录 
			// The image cache is a folder named Constant.DATA_CATE_NAME directly under the
			// external storage root.
			String cateImagePath = sdDir.toString() + "/"+Constant.DATA_CATE_NAME;
			File image_file = new File(cateImagePath);
			//删除文件夹 内容
			this.deleteDir(image_file);
			//清数据
			SqlService sql=new SqlService(this);
			// Besides the files, the SqlService table and the "cate_data" string are reset, so the
			// cached category data is cleared along with its images.
			sql.deleteAll();
			getSharedPreferences("cateData", Context.MODE_PRIVATE).edit().putString("cate_data", "").commit();
			toast("缓存图片已清除");
			break;
		case R.id.help:// 用户指南
			startActivity(new Intent(this, HelpActivity.class).putExtra(
					"isHelp", true));
			break;

		case R.id.about:// 软件说明
			startActivity(new Intent(this, HelpActivity.class).putExtra(
					"isHelp", false));
			break;
		case R.id.update://版本更新
			check_version();
			break;
		case R.id.alterPassword:// 修改密码
			// The stored key is passed even when it is empty, because this branch does not check
			// login.
			startActivity(new Intent(this, AlterPasswordActivity.class)
					.putExtra("key", user_info.getString("key", "")));
			break;

		case R.id.exit:// 退出登录
			myDialog(this, "确定要退出登录？", new MyDialogCallback() {

				@Override
				public void yesNoButton(Button yes, Button no) {
				}

				@Override
				public void yesClick() {
					// Logging out clears the Goods table and every entry in the user_info
					// preferences, then shows the logged-out panel without reloading the activity.
					FinalDb db = FinalDb.create(MyCenterActivity.this);
					db.deleteAll(Goods.class);
					getSharedPreferences(STORE_USER, Context.MODE_PRIVATE)
							.edit().clear().commit();
					unLoginLayout.setVisibility(View.VISIBLE);
					yesLoginLayout.setVisibility(View.GONE);
					findViewById(R.id.yet).setVisibility(View.GONE);
					toast("已退出登录！");
				}
			});

			break;
			
		case R.id.rob:// 抢购
			startActivity(new Intent(this, PromotionalActivity.class));
			break;

		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Preferences are read again on every resume, so a login made in LoginActivity shows up on
		// return.
		user_info = getSharedPreferences(STORE_USER, Context.MODE_PRIVATE);
		editor = getSharedPreferences(STORE_APP, Context.MODE_PRIVATE).edit();
		// The stored username alone decides the login state; an empty or missing value shows the
		// logged-out panel and skips the network request.
		if (user_info.getString("username", "").equals("")) {
			unLoginLayout.setVisibility(View.VISIBLE);
			yesLoginLayout.setVisibility(View.GONE);
			findViewById(R.id.yet).setVisibility(View.GONE);
		} else {
			unLoginLayout.setVisibility(View.GONE);
			yesLoginLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.yet).setVisibility(View.VISIBLE);
			Nickname.setText(user_info.getString("username", "昵称"));
			FinalDb db = FinalDb.create(this);
			// The footprint count is the number of Goods rows stored locally, not a server value.
			int footprintNum = db.findAll(Goods.class).size();
			footprint.setText("我的足迹：" + footprintNum);
			AjaxParams params = new AjaxParams("key", user_info.getString(
					"key", ""));
			FinalHttp fh = new FinalHttp();
			// The reply goes to jiexi; a failure only shows a toast and leaves the panel
			// unchanged.
			fh.post(Constant.myCenter(), params, new AjaxCallBack<String>() {

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					toast(getResources().getString(R.string.net_connect_failed));
				}

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					System.out.println("我的商城访问接口成功：" + t.toString());
					jiexi(t.toString());
				}

			});
		}
	}

	/**
	 * Parses the account reply; any missing field or malformed JSON throws a JSONException, which
	 * is caught, so the labels keep their previous text.
	 */
	private void jiexi(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			// Any status other than 1 is an error; the user is logged out locally only when
			// "login" is the string "0".
			if (1 != obj.getInt("status")) {
				toast(obj.getJSONObject("datas").getString("error"));
				if (obj.getString("login").equals("0")) {// 未登录状态
					unLoginLayout.setVisibility(View.VISIBLE);
					yesLoginLayout.setVisibility(View.GONE);
					findViewById(R.id.yet).setVisibility(View.GONE);
					getSharedPreferences("user_info", Context.MODE_PRIVATE)
							.edit().clear().commit();
				}
			} else {
				// On success the values are read from datas.member_info as strings and shown as
				// they are.
				JSONObject userInfo = obj.getJSONObject("datas")
						.getJSONObject("member_info");
				score.setText("积分：" + userInfo.getString("point"));
				balance.setText("余额：" + userInfo.getString("predepoit"));
				collect.setText("我的收藏：" + userInfo.getString("favorites"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 请求服务器，取版本号，并比较
	 */
	protected void check_version() {
		//访问服务器显示progressdialog
		if (!pd.isShowing()){
			// The dialog is shown only if not already visible, so repeated taps do not stack it;
			// both callbacks dismiss it.
			pd.show();
		}
		FinalHttp fh = new FinalHttp();
		fh.post(Constant.UPDATE, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				if (pd.isShowing()){
					pd.dismiss();
				}
			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				System.out.println("返回的值" + t.toString());
				if (pd.isShowing()){
					pd.dismiss();
				}
				try {
					// The reply is a JSON array, and only its first element is read; result 0
					// means the "info" object holds the download data.
					JSONObject obj1 = new JSONArray(t.toString()).getJSONObject(0);
					int result = obj1.getInt("result");
					JSONObject obj = obj1.getJSONObject("info");
					if(result==0){
						final String download_url = obj.getString("app_android_download_url");
						String vs = obj.getString("app_android_version_code");
						System.out.println("Result:" + t.toString());
						System.out.println("versionname:" + versionname);
						System.out.println("vs:" + vs);
						System.out.println("versioncode:" + versioncode);
						// The code is compared as an integer, e.g. server "12" against installed
						// 11 offers the update, while "11" shows the up-to-date toast.
						if (Integer.parseInt(vs) > versioncode) {
							System.out.println("VS大");
							dialog(download_url);
						}else {
							System.out.println("已经是最新版本");
							Toast.makeText(getApplicationContext(),"已经是最新版本", Toast.LENGTH_LONG).show();
						}
					}else {
						// When result is not 0, the message is read from the "info" field inside
						// the info object.
						toast(obj.getString("info"));
					}
				} catch (JSONException e) {
					toast(getResources().getString(R.string.json_failed));
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Asks before updating and relabels the buttons through yesNoButton before the dialog is
	 * shown.
	 */
	protected void dialog(final String download_url) {
		myDialog(this, "发现新版本，是否更新？", new MyDialogCallback() {

			@Override
			public void yesNoButton(Button yes, Button no) {
				yes.setText("更新");
				no.setText("暂不更新");
			}

			@Override
			public void yesClick() {
				Intent intent = new Intent(MyCenterActivity.this, UpdateService.class);
				intent.putExtra("url", download_url);
				System.out.println("url="+download_url);
				// The URL is stored in the STORE_APP preferences before the service starts, so it
				// stays available to readers of that file.
				editor.putString("download_url", download_url);//存下载地址
				editor.commit();
				startService(intent);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// With no callback, confirming finishes this activity, and the hint keeps the layout's
		// default text.
		myDialog(this, null, null);
	}

	/**
	 * 弹出确认对话框，无回调时确认即关闭当前Activity
	 * @param con
	 * @param hintContent
	 * @param callback
	 */
	public static void myDialog(final Context con, String hintContent,final MyDialogCallback callback) {
		// Builds a custom AlertDialog from the exit_hint layout; both buttons dismiss it before
		// doing anything else.
		final AlertDialog ad = new AlertDialog.Builder(con).create();
		View view = LayoutInflater.from(con).inflate(R.layout.exit_hint, null);
		Button yes = (Button) view.findViewById(R.id.yes);
		Button no = (Button) view.findViewById(R.id.no);
		TextView tv = (TextView) view.findViewById(R.id.hintContent);

		if (hintContent != null) {
			tv.setText(hintContent);
		}
		
		// yesNoButton runs before the listeners are set and the dialog is shown, so callbacks can
		// relabel the buttons first.
		if (callback != null) {
			callback.yesNoButton(yes, no);
		}
		
		yes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ad.dismiss();
				// Without a callback, con must be an Activity, since it is cast in order to finish
				// it.
				if (callback == null) {
					((Activity) con).finish();
				} else {
					callback.yesClick();
				}

			}
		});
		no.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ad.dismiss();
			}
		});

		ad.setView(view);
		ad.show();
	}

	/**
	 * yesClick runs after the dialog has been dismissed; yesNoButton may leave the default labels
	 * by doing nothing.
	 */
	interface MyDialogCallback {
		void yesClick();

		void yesNoButton(Button yes, Button no);
	}

	private void toast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	
	private static void deleteDir(File file) {
        System.out.println("path----------------------" + file.getPath());
        // A missing path or a plain file is left untouched.
        if (file.exists() && file.isDirectory()) {
            File[] childFiles = file.listFiles();
            // An empty folder, or one whose listing returns null, is deleted at once; otherwise
            // each direct child is deleted before the folder itself.
            if(childFiles==null||childFiles.length==0){
                file.delete();
                return;
            }
            for (int i = 0; i < childFiles.length; i++) {
                childFiles[i].delete();
            }
            file.delete();
        }

    }
}
