/*
 * Checks the launch screen. MainActivity's tab host must map its four tabs, in order, to the home,
 * category, cart and My Center activities. Once its goods have loaded, the home tab must show the
 * seeded first goods name and a category label.
 */
package com.peltaria.ipoplarec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.peltaria.ipoplarec.ui.CategoryActivityNew;
import com.peltaria.ipoplarec.ui.HomeActivity;
import com.peltaria.ipoplarec.ui.MainActivity;
import com.peltaria.ipoplarec.ui.MyCenterActivity;
import com.peltaria.ipoplarec.ui.ShoppingCartActivity;
import com.peltaria.tutechan.R;

public class MainActivityTest extends AppTestBase {
	@Test
	public void opensWithFourTabsAndHomeShowsBackendGoods() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost host = main.getTabHost();
		Class<?>[] tabs = { HomeActivity.class, CategoryActivityNew.class, ShoppingCartActivity.class,
				MyCenterActivity.class };
		// Each tab is made current before its spec is read, because the check reads the current
		// spec's intent; index i must follow the order of the tabs array.
		for (int i = 0; i < tabs.length; i++) {
			host.setCurrentTab(i);
			assertEquals(tabs[i].getName(), shadowOf(shadowOf(host).getCurrentTabSpec())
					.getContentAsIntent().getComponent().getClassName());
		}
		// Going back to tab 0 makes currentTab return the home activity. Its goods name stays
		// empty until the backend answers, hence the wait before reading it.
		host.setCurrentTab(0);
		final Activity home = currentTab(main);
		waitFor(() -> ((TextView) home.findViewById(R.id.home_goods_name1)).length() > 0);
		// the first of the home page's goods in the backend's seed data
		assertEquals("赣南脐橙 5kg", ((TextView) home.findViewById(R.id.home_goods_name1)).getText().toString());
		assertTrue(texts(home).contains("新鲜水果"));
	}
}
