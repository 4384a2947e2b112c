/*
 * Changes the user's password. doClick checks the three fields in a fixed order and shows the
 * first problem as a toast, then posts the old, new and confirmation passwords with the session
 * key from the launching intent's "key" extra. A status of 1 closes the screen, a login value of
 * "0" offers to open LoginActivity, and any other reply shows the server's datas.error text.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
 * 修改密码
 * 
 **/
public class AlterPasswordActivity extends Activity {
	private EditText password;
	private EditText new_password;
	private EditText confirm_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alter_password_activity);
		password = (EditText) findViewById(R.id.password);
		new_password = (EditText) findViewById(R.id.new_password);
		confirm_password = (EditText) findViewById(R.id.verify_password);
	}

	// 按钮点击事件
	public void doClick(View v) {
		// Any view other than back is treated as submit.
		if (v.getId() == R.id.back) {
			finish();
		} else {
			// 检验数据正确性
			if (TextUtils.isEmpty(password.getText())) {
				toast("请输入旧密码");
			} else if (TextUtils.isEmpty(new_password.getText())) {
				toast("请输入新密码");
			} else if (TextUtils.isEmpty(confirm_password.getText())) {
				toast("请输入确认密码");
			} else if (confirm_password.getText().toString().length() < 6) {
				toast("密码不能小于6位");
			} else if (!new_password.getText().toString().trim()
					.equals(confirm_password.getText().toString().trim())) {
				toast("确认密码不一致");
			} else {
				// 提交修改密码请求
				String url = Constant.passwd;
				AjaxParams params = new AjaxParams();
				// The key comes from the intent, not from stored preferences, and the passwords
				// are sent untrimmed even though the match check trims them.
				params.put("key", getIntent().getStringExtra("key"));
				params.put("orig_password", password.getText().toString());
				params.put("new_password", new_password.getText().toString());
				params.put("confirm_password", confirm_password.getText()
						.toString());

				System.out.println("访问修改密码接口：" + url);
				new FinalHttp().post(url, params, new AjaxCallBack<String>() {

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						// Shows the HTTP library's failure message as it is.
						toast(strMsg);
					}

					@Override
					public void onSuccess(String t) {
						System.out.println(t.toString());
						try {
							JSONObject obj = new JSONObject(t.toString());
							if (obj.getInt("status") == 1) {
								toast("密码修改成功");
								finish();
							} else if (obj.optString("login").equals("0")) {
								hintLogin();
							} else {
								toast(obj.getJSONObject("datas").getString(
										"error"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}

		}
	}

	private void hintLogin() {
		new AlertDialog.Builder(this).setTitle("提示！")
				.setMessage("亲，您还未登录，是否立即去登录？")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						startActivity(new Intent(AlterPasswordActivity.this,
								LoginActivity.class));
					}
				}).setNegativeButton("否", null).show();
	}

	private void toast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
}
