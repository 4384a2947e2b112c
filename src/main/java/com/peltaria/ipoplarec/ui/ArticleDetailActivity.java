/*
 * Shows one article. The title and time come straight from the launching Intent's extras. The body
 * is fetched with FinalHttp using the "articleId" and "ac_id" extras and rendered as HTML in a
 * WebView. A ProgressDialog opens before the request, and the response callbacks close it on
 * success, on a parse error or on a network failure.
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
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.tutechan.R;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 承载资讯详情页面
 */
public class ArticleDetailActivity extends Activity{

	private TextView title;
	private TextView time;
	private WebView article_web;
	private ImageView back;
	private ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.article_detail_activity);
		
		// The dialog is shown before the request starts so it covers the whole load;
		// setCanceledOnTouchOutside(false) stops taps outside it from closing it early.
		pd = new ProgressDialog(ArticleDetailActivity.this);
		pd.setMessage("努力加载中...");
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		
		title = (TextView) findViewById(R.id.article_title);
		title.setText(getIntent().getStringExtra("title"));
		
		time = (TextView) findViewById(R.id.article_time);
		time.setText(getIntent().getStringExtra("time"));
		
		article_web = (WebView) findViewById(R.id.article_web);
		WebSettings settings = article_web.getSettings();  
        // SINGLE_COLUMN makes the WebView fit the article's content to the screen width.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);  
        
        back = (ImageView) findViewById(R.id.back);
        
        String id = getIntent().getStringExtra("articleId");
        FinalHttp fh = new FinalHttp();
        System.out.println("资讯ID:" + id);
		// The extras are joined onto Constant.ARTICLE_DETAIL with "&" and are not URL-encoded; a
		// missing extra is concatenated as the text "null".
		fh.get(Constant.ARTICLE_DETAIL + "&id=" + id + "&ac_id=" + getIntent().getStringExtra("ac_id"), new AjaxCallBack<String>() {
			
			@Override
			public void onStart() {
				
			}
			@Override
			public void onLoading(long count, long current) {
				System.out.println("加载中。。。");
				
			}
			
			@Override
			public void onSuccess(String t) {
				System.out.println(t.toString());
				
				try {
					JSONObject obj_result = new JSONObject(t);
					// Only status 1 shows content; any other status shows the json_failed toast
					// and leaves the WebView empty.
					if (obj_result.getInt("status") == 1) {
						JSONObject obj_data = obj_result.getJSONObject("datas");
						// A closing "</div>" is appended to article_content before it loads. A
						// missing "datas" or "article_content" key throws JSONException, which the
						// catch below handles.
						article_web.loadDataWithBaseURL(null, obj_data.getString("article_content") + "</div>", "text/html", "UTF-8", null); 
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.json_failed), Toast.LENGTH_LONG).show();
					}
					
					// The dialog is dismissed for any status once the JSON parses. A JSONException
					// or a network failure dismisses it below instead.
					if (pd.isShowing())
						pd.dismiss();
					
				} catch (JSONException e) {
					e.printStackTrace();
					pd.dismiss();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.json_failed), Toast.LENGTH_LONG).show();
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// The dialog is checked before dismissing, and a network-failure toast is shown
				// instead of article content.
				if (pd.isShowing())
					pd.dismiss();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.net_connect_failed), Toast.LENGTH_LONG).show();
			}
		});
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ArticleDetailActivity.this.finish();
			}
		});
		
	}
}
