/*
 * Sets up the map and location SDK once per process and turns a single location fix into an
 * app-wide broadcast. onCreate initializes the SDK, listens for its key-check and network error
 * broadcasts, and configures mLocClient without starting it, so locating begins only when other
 * code starts mLocClient. After the first non-null fix, the inner listener stops the client and
 * rebroadcasts the result under the action 'location', along with the current value of tag.
 */
package com.peltaria.ipoplarec.entity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.baidu.frontia.FrontiaApplication;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;

public class LocationApplication extends FrontiaApplication
{
	public LocationClient mLocClient;
	private LocationClientOption option;
	public int tag=0;

	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		//在使用 SDK 各组间之前初始化 context 信息，传入 ApplicationContext
	    SDKInitializer.initialize(getApplicationContext());
	    
	    IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("permission check error");
		iFilter.addAction("network error");
		// The receiver is registered on the application for the life of the process. Its filter
		// admits only these two action strings, so onReceive always sees one of them.
		registerReceiver(new SDKReceiver(), iFilter);
		
		mLocClient = new LocationClient(this.getApplicationContext());
		mLocClient.registerLocationListener(new MyLocationListenner());
		
		option = new LocationClientOption();
		option.setOpenGps(true);
		// With a 1000 ms scan span, the client reports repeatedly while it runs; the listener cuts
		// this off after the first usable fix.
		option.setScanSpan(1000);
		option.setAddrType("all");
		
		mLocClient.setLocOption(option);
		
		
	}
	
	public class SDKReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
        	System.out.println("广播走没走。。。。。");
            String action = intent.getAction();
            System.out.println("广播走没走2。。。。。");
            if (action.equals("permission check error")) {
            	System.out.println("广播走没走3。。key验证出错。。。");
                Toast.makeText(context, "key 验证出错! 请在 AndroidManifest.xml 文件中检查 key 设置", Toast.LENGTH_SHORT).show();
            } else if (action
                    .equals("network error")) {
            	System.out.println("广播走没走3。。网络出错。。。");
                Toast.makeText(context, "网络出错", Toast.LENGTH_SHORT).show();
            }
        }
    }
	
	public class MyLocationListenner implements BDLocationListener
	{

		@Override
		public void onReceiveLocation(BDLocation location)
		{
			System.out.println("走没有：：：：：：：：：：");
			// Null fixes are ignored, and the client keeps scanning until a real one arrives.
			if (location != null)
			{
				// Turning GPS off in the shared option and stopping the client means each start
				// yields at most one broadcast. A later start keeps GPS off, because only onCreate
				// turns it on.
				option.setOpenGps(false);
				mLocClient.setLocOption(option);
				mLocClient.stop();
				
				System.out.println("走没有2：：：：：：tag="+tag);
				Intent intent=new Intent("location").putExtra("tag", tag);
				intent.putExtra("area_info", location.getAddrStr()).putExtra("area_name", location.getCity())
											.putExtra("area_longitude", location.getLongitude()).putExtra("area_latitude", location.getLatitude());
				sendBroadcast(intent);
			}
				
		}

		@Override
		public void onReceivePoi(BDLocation location)
		{
			
		}
		
		
		
	}
}
