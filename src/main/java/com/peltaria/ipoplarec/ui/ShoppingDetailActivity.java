/*
 * Shows one product's description page. onCreate reads "goodsId" from the launching intent and
 * requests the detail endpoint with it appended as goods_id. On status 1 it renders
 * datas.goods_body as HTML in a WebView. The progress dialog opens before the request and is
 * closed on success, on an error status, on a parse failure and on a network failure. The back
 * image finishes the activity.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.tutechan.R;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingDetailActivity extends Activity{
	/**
	 * The "0" default is replaced in onCreate by the intent extra; if the extra is absent,
	 * getStringExtra yields null and the URL ends in "goods_id=null".
	 */
	private String goods_id="0";
	private WebView goods_web;
	private ImageView back;
	private ProgressDialog pd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shopping_detail_activity);

		pd = new ProgressDialog(ShoppingDetailActivity.this);
		pd.setMessage("努力加载中...");
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		goods_web = (WebView) findViewById(R.id.goods_web);
		WebSettings webSettings=goods_web.getSettings();
		// SINGLE_COLUMN asks the WebView to lay content out to the screen width.
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		back=(ImageView)findViewById(R.id.back);
		goods_id = getIntent().getStringExtra("goodsId");

		FinalHttp fh = new FinalHttp();
		System.out.println(Constant.DETAIL  + "&goods_id=" + goods_id);
		fh.get(Constant.DETAIL  + "&goods_id=" + goods_id,
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String response) {
						System.out.println(response.toString());
						try {
							JSONObject obj_result = new JSONObject(response);
							if (obj_result.getInt("status") == 1) {
								JSONObject obj_data = obj_result
										.getJSONObject("datas");
								// The body is loaded with a null base URL, and "</div>" is
								// appended after it before it is handed to the WebView.
								goods_web.loadDataWithBaseURL(null,
										obj_data.getString("goods_body")+"</div>", "text/html", "UTF-8", null);
							} else {
								// A reply whose status is not 1 gets the same json_failed message
								// as a parse failure.
								Toast.makeText(
										getApplicationContext(),
										ShoppingDetailActivity.this.getResources()
												.getString(R.string.json_failed), Toast.LENGTH_LONG)
										.show();
							}
							if (pd.isShowing()) {
								pd.dismiss();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							pd.dismiss();
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.json_failed), Toast.LENGTH_LONG).show();
						}
					}
					@Override
					public void onLoading(long count, long current) {
						System.out.println("加载中。。。");
					}
					@Override
					public void onStart() {
					}
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						// The superclass handler runs first; then the dialog closes and the
						// network-failure message shows.
						super.onFailure(t, errorNo, strMsg);
						if (pd.isShowing()) {
							pd.dismiss();
						}
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.net_connect_failed), Toast.LENGTH_LONG).show();
					}
				});
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
}
