/*
 * Shows either the help page or the about page in a WebView. The HTML comes from the app's bundled
 * assets and is chosen by the "isHelp" intent extra. The title text is set to match the chosen
 * page.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.peltaria.tutechan.R;

public class HelpActivity extends Activity {
	TextView title;
	WebView webView;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_activity);
		
		title = (TextView) findViewById(R.id.title);
		
		webView = (WebView) findViewById(R.id.webView);
		// JavaScript is turned on for the bundled pages.
		webView.getSettings().setJavaScriptEnabled(true);
		// If the caller sends no "isHelp" extra, the default of true shows the help page.
		boolean isHelp = getIntent().getBooleanExtra("isHelp", true);
		if(isHelp)
		{
			title.setText("在线帮助");
			webView.loadUrl("file:///android_asset/help.html");
		}
		else
		{
			title.setText("关于我们");
			webView.loadUrl("file:///android_asset/about.html");
		}
	}

	/**
	 * Only the back view is handled, and it closes the screen.
	 */
	public void doClick(View v)
	{
		switch (v.getId()) 
		{
		case R.id.back:
			finish();
			break;
			
		default:
			break;
		}
	}

}
