// Stand-in for the Baidu map SDK's BaiduMapNavigation: opens a web route from start to end in the browser.
package com.baidu.mapapi.navi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BaiduMapNavigation {
	public static void openWebBaiduMapNavi(NaviPara para, Context context) {
		Uri uri = Uri.parse("http://api.map.baidu.com/direction?origin=latlng:" + para.startPoint.latitude
				+ "," + para.startPoint.longitude + "|name:start&destination=latlng:" + para.endPoint.latitude
				+ "," + para.endPoint.longitude + "|name:end&mode=driving&coord_type=bd09ll&output=html");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
