/*
 * A started service that downloads an APK with FinalHttp to external storage, then opens the
 * system package installer on it. The download runs asynchronously. onStartCommand returns at
 * once, and the callback stops the service whether the download succeeds or fails.
 */
package com.peltaria.ipoplarec.Service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * Downloads the new version's APK given in the "url" extra to external storage, then opens the
 * installer for it.
 */
public class UpdateService extends Service {

	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String url = intent.getStringExtra("url");
		// 以下载地址的文件名保存到SD卡根目录
		String fileName = url.substring(url.lastIndexOf('/') + 1);
		// The file name is the text after the last '/', so "a/b/app.apk" is saved as "app.apk" in
		// the storage root; a URL without '/' is used whole.
		File apk = new File(Environment.getExternalStorageDirectory(), fileName);
		new FinalHttp().download(url, apk.getAbsolutePath(), new AjaxCallBack<File>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				System.out.println("下载新版本失败：" + strMsg);
				stopSelf();
			}

			@Override
			public void onSuccess(File t) {
				super.onSuccess(t);
				// 启动安装界面
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(t), "application/vnd.android.package-archive");
				// Needed to start an activity from a service context, which has no task of its
				// own.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(install);
				stopSelf();
			}
		});
		// If the process is killed, the service is not restarted, so an interrupted download does
		// not resume.
		return START_NOT_STICKY;
	}

}
