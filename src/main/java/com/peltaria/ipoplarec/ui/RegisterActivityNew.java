/*
 * Walks a phone number through three server calls, either for sign-up or for password recovery
 * depending on the titleText extra. The code button posts the number to the first endpoint and, on
 * success, starts a 60-second countdown that blocks resending. The register button then works in
 * two stages keyed on yanZhengPage's visibility. While that panel is visible, a click posts the
 * number and code to the second endpoint, and success hides the panel and shows the password
 * field. After that, a click posts the number and password to the third endpoint, stores the
 * returned username and key in the user_info preferences, and finishes the screen.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.tutechan.R;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivityNew extends Activity {
	
	private RadioGroup rg;
	private EditText phone;
	private Button getYanzheng;
	private EditText yanZhengCode;
	private EditText password;
	private Button register;
	private ProgressDialog pd;
	private TextView title;
	private String titleText = "";
	private CountDownTimer countDownTimer;
	private View yanZhengPage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 设置无标题
		setContentView(R.layout.register_activity_new);
		// Binds every view field; the title assignment and the handler setup below depend on it,
		// so it must run first.
		findId();
		// titleText decides every endpoint below: the one title literal compared in each click
		// handler picks the register URLs, and any other text picks the findpassword URLs.
		titleText = getIntent().getStringExtra("titleText");
		title.setText(titleText);
		((RadioButton)rg.getChildAt(0)).setChecked(true);
		pd = new ProgressDialog(this);
		pd.setMessage("努力加载中...");
		pd.setCanceledOnTouchOutside(false);
		// The countdown is created once here and restarted by each successful code request.
		initCountDownTimer();
		getYanZhengClick();
		affirmClick();
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so onTick and onFinish do not touch the button after the activity is
		// destroyed.
		countDownTimer.cancel();
	}
	private void initCountDownTimer() {
		// Runs 60 s with a tick each second; the label shows whole seconds left by integer
		// division, e.g. 42,700 ms shows 42. The button stays unclickable until onFinish restores
		// it.
		countDownTimer = new CountDownTimer(60000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				getYanzheng.setClickable(false);
				getYanzheng.setText("获取验证码\n("+millisUntilFinished/1000+")");
				getYanzheng.setBackgroundResource(R.drawable.cancel_btn_bg);
			}
			
			@Override
			public void onFinish() {
				getYanzheng.setClickable(true);
				getYanzheng.setText("获取验证码");
				getYanzheng.setBackgroundResource(R.drawable.buy_btn_bg);
			}
		};
	}
	private void getYanZhengClick() {
		getYanzheng.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// checkPhone gates the request; an invalid number only shows a toast and nothing
				// is posted.
				if (checkPhone(phone.getText().toString())) {
					pd.show();
					String url;
					if (titleText.equals("注册")) {
						url = Constant.register1;
					}  else {
						url = Constant.findpassword1;
					}

					AjaxParams params = new AjaxParams("username", phone.getText()
							.toString());

					new FinalHttp().post(url, params,
							new AjaxCallBack<String>() {
								@Override
								public void onFailure(Throwable t, int errorNo,
										String strMsg) {
									pd.dismiss();
									toast(getResources().getString(
											R.string.net_connect_failed));
								}
								
								@Override
								public void onSuccess(String t) {
									System.out.println("访问获取验证码接口成功："
											+ t.toString());
									pd.dismiss();
									try {
										JSONObject obj = new JSONObject(
												t.toString());
										// Status 0 carries the server's message in datas.error.
										// Success needs status 1 and datas equal to 1; any other
										// combination does nothing beyond the dismiss that already
										// ran above.
										if (obj.getInt("status") == 0) {

											toast(obj.getJSONObject("datas")
													.getString("error"));
										} else if (obj.getInt("status") == 1
												&& obj.getInt("datas") == 1) {

											toast("验证短信已发送，请稍等");
											// The countdown starts only after the server confirms
											// the SMS, so a failed request leaves the button
											// usable. The rg child at index 2 is checked at the
											// same moment.
											countDownTimer.start();
											((RadioButton)rg.getChildAt(2)).setChecked(true);										
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								};
							});
				} else {
					toast("请输入正确的手机号码");
				}
			}
			
		});
	}
	private void affirmClick() {
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A visible yanZhengPage means the code has not been verified yet; the success
				// handler below hides it, which switches later clicks to the password stage.
				if (yanZhengPage.getVisibility() == View.VISIBLE) {
					// This stage checks only that the field holds 11 characters, not the prefix
					// pattern used by checkPhone.
					if (!TextUtils.isEmpty(phone.getText())&&phone.getText().toString().length() == 11) {
						if (TextUtils.isEmpty(yanZhengCode.getText())) {
							toast("请输入验证码");
						} else {
							pd.show();
							String url;
							if (titleText.equals("注册")) {
								url = Constant.register2;
							}  else {
								url = Constant.findpassword2;
							}

							AjaxParams params = new AjaxParams();
							params.put("username", phone.getText().toString());
							params.put("captcha", yanZhengCode.getText()
									.toString());
							new FinalHttp().post(url, params,
									new AjaxCallBack<String>() {
										@Override
										public void onFailure(Throwable t,
												int errorNo, String strMsg) {
											toast(getResources().getString(
													R.string.net_connect_failed));
											pd.dismiss();
										}

										@Override
										public void onSuccess(String t) {
											System.out.println("访问验证手机接口成功："
													+ t.toString());
											try {
												JSONObject obj = new JSONObject(
														t.toString());
												if (obj.getInt("status") == 0) {
													toast(obj.getJSONObject(
															"datas").getString(
															"error"));
													pd.dismiss();
												} else if (obj.getInt(
														"status") == 1&& obj.getInt("datas") == 1) {
													((RadioButton)rg.getChildAt(4)).setChecked(true);
													// Hiding the code panel and showing the password
													// field turns the next click of this same button
													// into the password request.
													yanZhengPage.setVisibility(View.GONE);
													password.setVisibility(View.VISIBLE);
													register.setText("确认并登录");
													pd.dismiss();
													
												}
											} catch (JSONException e) {
												pd.dismiss();
												e.printStackTrace();
											}
										}
									});
						}
					} else {
						toast("请输入11位手机号码");
					}
				} else {
					if (TextUtils.isEmpty(password.getText())) {
						toast("请设置密码");
					} else {
						String pass = password.getText().toString();
						if (!checkPassword(pass)) {
							toast("密码为6至16位的字母、数字或'_'组成");
						} else {
							pd.show();
							String url;
							if (titleText.equals("注册")) {
								url = Constant.register3;
							}  else {
								url = Constant.findpassword3;
							}

							AjaxParams params = new AjaxParams();
							params.put("client", "android");
							params.put("username", phone.getText().toString());
							params.put("password", pass);
							System.out.println("找回密码的设置密码接口：" + url);
							new FinalHttp().post(url, params,
									new AjaxCallBack<String>() {
										@Override
										public void onFailure(Throwable t,
												int errorNo, String strMsg) {
											toast(getResources().getString(
													R.string.net_connect_failed));
											pd.dismiss();
										}

										@Override
										public void onSuccess(String t) {
											System.out.println("访问设置密码接口成功："
													+ t.toString());
											try {
												JSONObject obj = new JSONObject(
														t.toString());
												if (obj.getInt("status") == 0) {
													toast(obj.getJSONObject("datas").getString("error"));
															
													pd.dismiss();
												} else if (obj.getInt(
														"status") == 1) {
													JSONObject datas = obj.getJSONObject("datas");
	
													// The username and key from datas are saved to the
													// private user_info preferences; commit writes them
													// synchronously before finish closes the screen.
													SharedPreferences.Editor editor = getSharedPreferences("user_info",
																			MODE_PRIVATE).edit();
	
													editor.putString("username", datas
															.getString("username"));
													editor.putString("key", datas
															.getString("key"));
													editor.commit();
	
													toast(getResources().getString(
															R.string.toast_login_ok));
													pd.dismiss();
													finish();
												}
											} catch (Exception e) {
												pd.dismiss();
												e.printStackTrace();
											}
										}
									});
						}

					}
				}
			}
		});
	}
	
	public void doClick(View v) {
		// Every click routed here leaves for LoginActivity and closes this screen, whatever view
		// was clicked.
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();

	}
	
	private boolean checkPhone(String phone) {
		// matches() tests the whole string: a 13, 15 or 18 prefix, with 15 not followed by 4, then
		// eight trailing digits; e.g. 15812345678 passes, while 15412345678 and the ten-character
		// 1581234567 fail.
		String format = "^((13[0-9])|(15[^4,\\D])|(18[0,0-9]))\\d{8}$";
		if (phone.matches(format))
			return true;
		return false;

	}

	// 检查密码是否符合规定(6到16个字母、数字或下划线)
	private boolean checkPassword(String password) {
		// matches() needs the whole string to fit, so a 5-character or 17-character password
		// fails, as does one containing a space.
		String format = "[a-zA-Z0-9_]{6,16}";
		if (password.matches(format))
			return true;
		return false;
	}

	// 初始化控件
	private void findId() {
		title = (TextView) findViewById(R.id.title);
		rg = (RadioGroup) findViewById(R.id.rg);
		phone = (EditText) findViewById(R.id.phone);
		getYanzheng = (Button) findViewById(R.id.getYanzheng);
		yanZhengCode = (EditText) findViewById(R.id.yanZhengCode);
		password = (EditText) findViewById(R.id.password);
		register = (Button) findViewById(R.id.register);
		yanZhengPage = findViewById(R.id.yanZhengPage);
	}
	
	private void toast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
}
