/*
 * Resolves the launcher class from the package's launch intent at run time, so it follows whatever
 * the manifest declares. The launcher is treated as a TabActivity, and its current tab must have
 * the home_goods_name1 view, or the wait never ends.
 */
package com.peltaria.ipoplarec;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.peltaria.tutechan.R;

/**
 * The program's start (see README): opens the manifest's launcher activity under Robolectric
 * against the backend stand-in, lets its first data arrive and prints what the screen shows.
 * Not a test (surefire runs *Test classes only); run with -Dtest=StartApp.
 */
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity main = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// The cast fails if the launcher is not a TabActivity.
		final Activity tab = currentTab((TabActivity) main);
		waitFor(() -> ((TextView) tab.findViewById(R.id.home_goods_name1)).length() > 0);
		// settle after the wait lets further loading finish before the texts are printed.
		settle();
		System.out.println("===== " + main.getClass().getSimpleName() + ", tab "
				+ tab.getClass().getSimpleName() + " =====");
		System.out.println(texts(tab) + texts(main));
	}
}
