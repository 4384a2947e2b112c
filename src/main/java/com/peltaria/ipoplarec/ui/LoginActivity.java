/*
 * Collects a username and password, posts them with client "android" to the login URL through
 * FinalHttp, and hands the reply text to jiexi. A reply with status 0 shows the server's error
 * text. Any other status saves the returned username and key into the "user_info" preferences and
 * closes the screen. The progress dialog is shown before the post and dismissed in both the
 * failure and success callbacks. The register and password-recovery buttons open the same
 * RegisterActivityNew and differ only in the "titleText" extra.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.tutechan.R;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录主界面
 */
public class LoginActivity extends Activity {
	private EditText username, password;
	private ProgressDialog pd;
	private SharedPreferences user_info;
	private SharedPreferences.Editor editor;
	/**
	 * Name of the private preferences file where jiexi writes "username" and "key" after a
	 * successful login.
	 */
	private String STORE_NAME = "user_info";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity);
		findId();
		user_info = getSharedPreferences(STORE_NAME, MODE_PRIVATE);
		// The one editor is created here and reused by jiexi, so onCreate must run before any
		// login reply arrives.
		editor = user_info.edit();
		// 初始化ProgressDialog,点击外部不可取消
		pd = new ProgressDialog(this);
		pd.setMessage("努力加载中...");
		pd.setCanceledOnTouchOutside(false);
	}

	/**
	 * 界面点击事件
	 * 
	 * @param v
	 *            接收到点击事件的控件
	 */
	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.register:
			// 注册事件
			startActivity(new Intent(this, RegisterActivityNew.class).putExtra(
					"titleText", "注册"));
			break;
		case R.id.foundPassword:
			// 找回密码
			startActivity(new Intent(this, RegisterActivityNew.class).putExtra(
					"titleText", "找回密码"));
			break;
		case R.id.back:
			// 返回页面
			finish();
			break;
		case R.id.login:
			// 登录接口
			if (TextUtils.isEmpty(username.getText())
					|| TextUtils.isEmpty(password.getText())) {
				Toast.makeText(this, "用户名或密码不能为空", Toast.LENGTH_SHORT).show();
				break;
			}

			// The guard avoids showing the dialog twice. A second tap still sends another request.
			if (!pd.isShowing())
				pd.show();

			String userName = username.getText().toString().trim();
			String passWord = password.getText().toString().trim();

			AjaxParams params = new AjaxParams();
			params.put("username", userName);
			params.put("password", passWord);
			params.put("client", "android");
			System.out.println("访问登录接口：" + Constant.login() + "&username="
					+ userName + "&password=***&client=android");

			new FinalHttp().post(Constant.login(), params,
					new AjaxCallBack<String>() {

						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							if (pd.isShowing())
								pd.dismiss();
							Toast.makeText(LoginActivity.this, strMsg,
									Toast.LENGTH_SHORT).show();
						}

						public void onSuccess(String t) {
							super.onSuccess(t);
							System.out.println("访问登录接口成功：" + t.toString());
							// jiexi may finish the activity, and the dismiss below still runs
							// after it.
							jiexi(t.toString());
							if (pd.isShowing())
								pd.dismiss();
						}
					});
			break;
		}
	}

	/**
	 * Expects {"status":int,"datas":{...}}. A missing "datas" object, even on failure, throws
	 * JSONException and shows the json_failed toast instead of the server error.
	 */
	private void jiexi(String json) {
		JSONObject obj;
		try {
			obj = new JSONObject(json);
			int status = obj.getInt("status");
			JSONObject datas = obj.getJSONObject("datas");
			if (status == 0) {
				String error = datas.getString("error");
				Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT)
						.show();
				System.out.println("登录接口连接成功后_返回的登录失败的值：" + error);
			} else {
				// 将数据存入
				editor.putString("username", datas.getString("username"));
				editor.putString("key", datas.getString("key"));
				// commit writes synchronously, so the key is stored before the screen closes.
				editor.commit();
				Toast.makeText(LoginActivity.this,
						getResources().getString(R.string.toast_login_ok),
						Toast.LENGTH_SHORT).show();
				LoginActivity.this.finish();
			}

		} catch (JSONException e) {
			Toast.makeText(LoginActivity.this,
					getResources().getString(R.string.json_failed),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	private void findId() {
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
	}
}
