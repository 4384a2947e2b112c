/*
 * Drives the app's browsing screens (home, banners, search, categories, goods lists, a shop and
 * comments) under Robolectric against ShopServer's seeded catalogue. Each test builds activities
 * directly or through MainActivity's tabs, waits on the main looper for replies, then asserts on
 * view text, adapter counts and the intents that clicks start. A lost network comes from moving
 * the proxy port with offline or hold, always undone in finally. Fixed replies come from serve(),
 * closed by try-with-resources. The helpers at the end read names out of ShoppingListActivity's
 * pager fragments and fake touches, drags and timer ticks.
 */
package com.peltaria.ipoplarec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import com.peltaria.ipoplarec.ui.CategoryActivity;
import com.peltaria.ipoplarec.ui.CategoryActivityNew;
import com.peltaria.ipoplarec.ui.CategoryActivityOld;
import com.peltaria.ipoplarec.ui.CommentViewActivity;
import com.peltaria.ipoplarec.ui.HomeActivity;
import com.peltaria.ipoplarec.ui.MainActivity;
import com.peltaria.ipoplarec.ui.SearchActivity;
import com.peltaria.ipoplarec.ui.ShopActivity;
import com.peltaria.ipoplarec.ui.ShoppingDetailActivity;
import com.peltaria.ipoplarec.ui.ShoppingDetailsActivity;
import com.peltaria.ipoplarec.ui.ShoppingListActivity;
import com.peltaria.tutechan.R;

/** Browsing the shop: home, search, categories and the goods list, against the backend stand-in. */
public class BrowseTest extends AppTestBase {
	/**
	 * The pool the search screen draws its hot words from. The twelve shown are shuffled, so tests
	 * check only membership.
	 */
	private static final List<String> HOT = Arrays.asList("苹果", "脐橙", "龙井", "红茶", "核桃", "大枣", "大米",
			"山茶油", "腊肉", "鸡蛋", "米酒", "桃酥", "芒果干", "香菇", "木耳", "蜂蜜");

	@Test
	public void homeShowsShortcutsAndFeaturedGoodsAndLeadsOn() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final Activity home = currentTab(main);
		// Both the eighth category slot and the third featured name must be filled, meaning the
		// category and goods replies have both been applied.
		waitFor(() -> text(home, R.id.cate8).length() > 0 && text(home, R.id.home_goods_name3).length() > 0);
		// the first eight backend categories; the best sellers: three featured, the next six in the grid
		assertEquals("新鲜水果", text(home, R.id.cate1));
		assertEquals("菌菇山货", text(home, R.id.cate8));
		assertEquals("五常大米 5kg", text(home, R.id.home_goods_name2));
		assertEquals("\uffe538.00", text(home, R.id.home_goods_price3));
		GridView grid = (GridView) home.findViewById(R.id.gridView_home);
		assertEquals(6, grid.getAdapter().getCount());
		// A null convertView makes the adapter build a fresh row, so the grid's layout does not
		// matter.
		assertEquals("红富士苹果 2.5kg", text(grid.getAdapter().getView(0, null, grid), R.id.name));

		home.findViewById(R.id.goods_relative1).performClick();
		// Reading the intent here removes it, so the next(home) below starts the category list and
		// not this goods page.
		assertEquals("5", shadowOf(home).getNextStartedActivity().getStringExtra("goodsId"));
		home.findViewById(R.id.relative2).performClick();
		Activity list = next(home);
		assertEquals("茶叶", text(list, R.id.shoppinglist_tv));
		assertEquals("[西湖龙井 250g, 西湖龙井 500g, 正山小种红茶]", names(list, 0).toString());

		home.findViewById(R.id.head).performClick();
		assertTrue(next(home) instanceof SearchActivity);

		home.findViewById(R.id.relative9).performClick();
		// This shortcut switches MainActivity to tab 1 instead of starting an activity. The wait
		// covers a switch that is posted to the looper.
		waitFor(() -> main.getTabHost().getCurrentTab() == 1);
		assertTrue(currentTab(main) instanceof CategoryActivityNew);

		home.onBackPressed();
		// Back on home asks with the app's dialog, and tapping yes finishes the activity.
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(texts(ask.getWindow().getDecorView()).contains("确定要退出吗？"));
		ask.findViewById(R.id.yes).performClick();
		assertTrue(home.isFinishing());
	}

	@Test
	public void homeBannerTagsOpenWhatTheyName() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ViewPager pager = banners(home);
		List<Intent> started = new ArrayList<Intent>();
		// Moving without animation, one page per banner. A click that starts nothing leaves null
		// in the list, as checked for banner 4.
		for (int i = 0; i < 6; i++) {
			pager.setCurrentItem(i, false);
			shownPage(pager).performClick();
			started.add(shadowOf(home).getNextStartedActivity());
		}
		assertEquals(ShoppingDetailsActivity.class.getName(), started.get(0).getComponent().getClassName());
		assertEquals("1", started.get(0).getStringExtra("goodsId"));
		Activity cate = open(started.get(1));
		assertEquals("茶叶", text(cate, R.id.shoppinglist_tv));
		assertEquals(3, names(cate, 0).size());
		Activity search = open(started.get(2));
		assertEquals("核桃", text(search, R.id.shoppinglist_tv));
		assertEquals("[新疆薄皮核桃 1kg]", names(search, 0).toString());
		assertEquals(ShopActivity.class.getName(), started.get(3).getComponent().getClassName());
		assertEquals("1002", started.get(3).getStringExtra("shopid"));
		assertNull(started.get(4));
		assertEquals("文章跳转，二期即将开启", toast());
		assertEquals(Intent.ACTION_VIEW, started.get(5).getAction());
		assertEquals("tel:4008001234", started.get(5).getDataString());
	}

	@Test
	public void bannerTurnsByItselfOnlyWhileNothingHoldsIt() throws Exception {
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = c.get();
		ViewPager pager = banners(home);
		ViewGroup dots = (ViewGroup) home.findViewById(R.id.index_product_images_indicator);
		assertEquals(6, dots.getChildCount());
		// Each turn idles the looper for 3 s. The pager then moves one page, and the matching dot
		// lights.
		turn();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, litDot(dots));
		turn();
		assertEquals(2, pager.getCurrentItem());
		// it does not turn behind another screen, nor keeps its timer
		c.pause();
		// After pause, no message of what 1 is queued, so the timer is stopped rather than merely
		// ignored.
		assertFalse(((android.os.Handler) ReflectionHelpers.getField(home, "mHandler")).hasMessages(1));
		turn();
		assertEquals(2, pager.getCurrentItem());
		c.resume();
		turn();
		assertEquals(3, pager.getCurrentItem());
		// after the last banner comes the first; a refresh keeps one dot per banner
		pager.setCurrentItem(5, false);
		turn();
		assertEquals(0, pager.getCurrentItem());
		// After a refresh there are still six dots, so the indicators are rebuilt rather than
		// added to.
		home.onRefresh();
		waitFor(() -> !((SwipeRefreshLayout) home.findViewById(R.id.id_swipe_ly)).isRefreshing());
		assertEquals(6, dots.getChildCount());
	}

	@Test
	public void searchShowsHotWordsAndListsTheGoodsThatMatch() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ViewGroup flow = (ViewGroup) search.findViewById(R.id.frameLayout1);
		// The search screen shows exactly twelve words, each one from HOT.
		waitFor(() -> flow.getChildCount() == 12);
		for (int i = 0; i < 12; i++) {
			assertTrue(HOT.contains(((TextView) flow.getChildAt(i)).getText().toString()));
		}
		View before = flow.getChildAt(0);
		// A right-to-left swipe from x 300 to 50 replaces the words, so child 0 becomes a
		// different view object.
		fling(search, 300, 50);
		assertEquals(12, flow.getChildCount());
		assertTrue(flow.getChildAt(0) != before);
		// one shake, read many times over the threshold, reshuffles once; the next shake again
		SensorEventListener shake = ReflectionHelpers.getField(search, "shakeListener");
		// The same event is fed three times. The second, sent right away, changes nothing, and the
		// third, after 800 ms of looper time, reshuffles again. So one shake counts once within
		// that time.
		SensorEvent e = SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
				new float[] { 20, 10, 9.8f }).build();
		View flung = flow.getChildAt(0);
		shake.onSensorChanged(e);
		View shaken = flow.getChildAt(0);
		assertTrue(shaken != flung);
		shake.onSensorChanged(e);
		assertTrue(flow.getChildAt(0) == shaken);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		shake.onSensorChanged(e);
		assertTrue(flow.getChildAt(0) != shaken);

		TextView word = (TextView) flow.getChildAt(0);
		word.performClick();
		Activity list = next(search);
		List<String> found = names(list, 0);
		for (String name : found) {
			// Every listed goods name must contain the tapped word.
			assertTrue(name, name.contains(word.getText()));
		}
		((EditText) search.findViewById(R.id.kw)).setText("苹果");
		search.findViewById(R.id.search).performClick();
		assertEquals("[红富士苹果 2.5kg, 红富士苹果 5kg, 嘎啦苹果 2.5kg, 嘎啦苹果 5kg]", names(next(search), 0).toString());
	}

	@Test
	public void searchWithoutMatchSaysNoGoodsWereFound() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.kw)).setText("榴莲");
		search.findViewById(R.id.search).performClick();
		ListView lv = listView(next(search), 0);
		// The list's grandparent is the fragment page that holds the swipe layout and warn_tv.
		View page = (View) lv.getParent().getParent();
		waitFor(() -> !((SwipeRefreshLayout) page.findViewById(R.id.id_swipe_ly)).isRefreshing());
		// the empty first page makes the list transparent over warn_tv
		assertEquals(0, lv.getCount());
		// Colour 0 is fully transparent, letting the warning behind the list show through.
		assertEquals(0, ((ColorDrawable) page.findViewById(R.id.id_swipe_ly).getBackground()).getColor());
		assertEquals("没有找到相关商品", text(page, R.id.warn_tv));
	}

	@Test
	public void categoriesTabListsParentsChildrenAndKeepsThemForTheNextStart() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioButton) main.findViewById(R.id.main_tab_category)).performClick();
		Activity cat = currentTab(main);
		ListView parents = (ListView) cat.findViewById(R.id.category_list);
		ListView children = (ListView) cat.findViewById(R.id.category_list_Second);
		// The wait needs both laid-out rows and all nine parents, because the assertions read
		// children and adapter counts.
		waitFor(() -> parents.getChildCount() > 0 && parents.getAdapter().getCount() == 9);
		assertEquals("新鲜水果", text(parents.getChildAt(0), R.id.parent_name));
		// Before any tap, the second list shows the first parent's children.
		assertEquals("[苹果, 柑橘]", shown(children, R.id.parent_name).toString());
		parents.getChildAt(1).performClick();
		// Tapping the second parent swaps the child rows, and settle gives the screen time to
		// redraw them.
		settle();
		assertEquals("[绿茶, 红茶]", shown(children, R.id.parent_name).toString());
		children.getChildAt(1).performClick();
		Activity list = next(cat);
		assertEquals("红茶", text(list, R.id.shoppinglist_tv));
		assertEquals("[正山小种红茶]", names(list, 0).toString());

		// the pictures are saved, and the reply serves the next start even without a network
		File dir = new File(Environment.getExternalStorageDirectory(), "techanCateImage");
		// The test goes offline only after the picture file is on disk, so the next start can read
		// the saved copy.
		waitFor(() -> new File(dir, "image8.jpg").exists());
		offline(true);
		try {
			// With the network refused, the nine categories and the picture can come only from
			// what the first start saved.
			Activity again = Robolectric.buildActivity(CategoryActivityNew.class).setup().get();
			ListView p = (ListView) again.findViewById(R.id.category_list);
			settle();
			assertEquals(9, p.getAdapter().getCount());
			assertEquals("蜂蜜", text(p.getAdapter().getView(8, null, p), R.id.parent_name));
			Bitmap pic = ((BitmapDrawable) ((ImageView) p.getChildAt(0).findViewById(R.id.type_pic)).getDrawable())
					.getBitmap();
			assertEquals(60, pic.getWidth()); // the saved 120 px picture, read at half size
		} finally {
			offline(false);
		}
	}

	@Test
	public void olderCategoryScreensListParentsAndChildren() throws Exception {
		Activity cat = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		ListView rows = (ListView) cat.findViewById(R.id.category_list);
		// The older screen nests each parent's children in its row, so the wait ends once row 1
		// shows the second child under the second parent.
		waitFor(() -> rows.getChildCount() > 1 && texts(rows.getChildAt(1)).contains("红茶"));
		assertEquals("茶叶", text(rows.getChildAt(1), R.id.type_fu));
		find(rows.getChildAt(1), "红茶").performClick();
		Intent red = shadowOf(cat).getNextStartedActivity();
		assertEquals("22", red.getStringExtra("cateId"));
		assertEquals("红茶", red.getStringExtra("cateName"));

		Activity old = Robolectric.buildActivity(CategoryActivityOld.class).setup().get();
		ListView oldRows = (ListView) old.findViewById(R.id.category_list);
		waitFor(() -> oldRows.getChildCount() > 1);
		assertEquals("茶叶", text(oldRows.getChildAt(1), R.id.parent_name));
		// Tapping the parent's header expands the row. The grid is then the first child of
		// list_context and must be visible.
		oldRows.getChildAt(1).findViewById(R.id.parent_item).performClick();
		settle();
		GridView grid = (GridView) ((ViewGroup) oldRows.getChildAt(1).findViewById(R.id.list_context)).getChildAt(0);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals("绿茶", text(grid.getChildAt(0), R.id.ItemText));
		// An item click goes straight to the grid at position 0 without a touch.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent green = shadowOf(old).getNextStartedActivity();
		assertEquals("21", green.getStringExtra("cateId"));
		assertEquals("[西湖龙井 250g, 西湖龙井 500g]", names(open(green), 0).toString());

		// a stored reply whose first category has no children
		JSONObject reply = api("goods_class");
		reply.getJSONObject("datas").getJSONArray("class_list").getJSONObject(0).put("child", new JSONArray());
		cat.getSharedPreferences("cateData", 0).edit().putString("cate_data", reply.toString()).commit();
		Activity again = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		ListView shown = (ListView) again.findViewById(R.id.category_list);
		settle();
		assertEquals("新鲜水果\n", texts(shown.getChildAt(0)));
		assertTrue(texts(shown.getChildAt(1)).contains("红茶"));
	}

	@Test
	public void goodsListSortsPagesToTheEndAndOpensAGoods() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		search.findViewById(R.id.search).performClick(); // an empty keyword: every goods
		Activity list = next(search);
		ListView all = listView(list, 0);
		// The first page holds eight goods. Tabs 1 to 3 hold the same search in other orders, each
		// checked by its first name.
		assertEquals(8, names(list, 0).size());
		list.findViewById(R.id.tv_tab2).performClick();
		assertEquals(1, ((ViewPager) list.findViewById(R.id.vPager)).getCurrentItem());
		assertEquals("赣南脐橙 5kg", names(list, 1).get(0)); // most sold
		assertEquals("红富士苹果 2.5kg", names(list, 2).get(0)); // best rated
		assertEquals("鲜榨橙汁 1L", names(list, 3).get(0)); // cheapest

		// Each drag to the end loads one more page: 8, then 16, then 21. The third finds nothing
		// more and toasts instead of growing the list.
		dragToEnd(all);
		waitFor(() -> all.getAdapter().getCount() == 16);
		dragToEnd(all);
		waitFor(() -> all.getAdapter().getCount() == 21);
		dragToEnd(all);
		settle();
		assertEquals(21, all.getAdapter().getCount());
		assertEquals("没有更多了", toast());

		// setSelection in dragToEnd keeps the last row on screen, so the final child is the 21st
		// goods.
		View last = all.getChildAt(all.getChildCount() - 1);
		assertEquals("土蜂蜜 500g", text(last, R.id.name));
		last.performClick();
		Intent goods = shadowOf(list).getNextStartedActivity();
		assertEquals(ShoppingDetailsActivity.class.getName(), goods.getComponent().getClassName());
		assertEquals("21", goods.getStringExtra("goodsId"));
	}

	@Test
	public void offlineScreensSayNoNetworkAndCategoriesRetryOnATap() throws Exception {
		String noNet = "网络连接失败，请检查网络";
		offline(true);
		try {
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			// Home reports the refused connection in a toast and stops its refresh spinner.
			waitFor(() -> noNet.equals(toast()));
			waitFor(() -> !((SwipeRefreshLayout) home.findViewById(R.id.id_swipe_ly))
					.isRefreshing());

			Activity list = open(new Intent(home, ShoppingListActivity.class).putExtra("tag", "search")
					.putExtra("kw", "苹果"));
			// The first sort tab's fragment view carries the warning text.
			View warn = ((FragmentPagerAdapter) ((ViewPager) list.findViewById(R.id.vPager)).getAdapter()).getItem(0)
					.getView();
			waitFor(() -> text(warn, R.id.warn_tv).equals(noNet));
			// the search and goods-body screens close their loading dialogs
			Robolectric.buildActivity(SearchActivity.class).setup();
			// Each screen must dismiss its own loading dialog when its request fails, so only the
			// latest dialog is checked.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			open(new Intent(home, ShoppingDetailActivity.class).putExtra("goodsId", "1"));
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			// a goods list left before its request fails
			java.net.ServerSocket hold = hold();
			ActivityController<ShoppingListActivity> left = Robolectric.buildActivity(ShoppingListActivity.class,
					new Intent().putExtra("tag", "search").putExtra("kw", "苹果")).setup();
			View page = (View) listView(left.get(), 0).getParent().getParent();
			left.pause().stop().destroy();
			hold.close();
			waitFor(() -> text(page, R.id.warn_tv).equals(noNet));

			// Offline, the categories screen shows norecord. Once back online, a tap on it reloads
			// the nine parents and hides it.
			Activity cat = Robolectric.buildActivity(CategoryActivityNew.class).setup().get();
			waitFor(() -> cat.findViewById(R.id.norecord).getVisibility() == View.VISIBLE);
			assertEquals("网络未连接，连网后点击页面刷新", text(cat, R.id.warn_tv));
			offline(false);
			cat.findViewById(R.id.norecord).performClick();
			ListView parents = (ListView) cat.findViewById(R.id.category_list);
			waitFor(() -> parents.getAdapter() != null && parents.getAdapter().getCount() == 9);
			assertEquals(View.GONE, cat.findViewById(R.id.norecord).getVisibility());
		} finally {
			offline(false);
		}
	}

	@Test
	public void homeWithFewerGoodsAndCategoriesThanItsSlotsStillLoads() throws Exception {
		// Every request gets empty advert, goods and category lists, fewer than home's fixed
		// slots.
		try (Closeable fake = serve("{\"status\":1,\"datas\":{\"adv_list\":[],\"goods_list\":[],\"class_list\":[]}}")) {
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			waitFor(() -> !((SwipeRefreshLayout) home.findViewById(R.id.id_swipe_ly)).isRefreshing());
			settle();
			assertEquals(0, ((GridView) home.findViewById(R.id.gridView_home)).getAdapter().getCount());
			// the slots keep what the layout shows
			assertEquals("分类", text(home, R.id.cate1) + text(home, R.id.home_goods_name1));
		}
	}

	@Test
	public void shopPagesOneAtATimeAndLoadsAFailedPageOnTheNextScroll() throws Exception {
		ShopActivity shop = (ShopActivity) open(new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class)
				.putExtra("shopid", "1001"));
		ListView goods = (ListView) shop.findViewById(R.id.shop_listView);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) shop.findViewById(R.id.id_swipe_ly);
		// The shop's first page holds eight goods.
		waitFor(() -> goods.getAdapter().getCount() == 8 && !swipe.isRefreshing());
		// The scroll made while offline fails. The next scroll, back online, asks for the same
		// page again, so the count reaches nine.
		offline(true);
		scrollToEnd(goods);
		waitFor(() -> !swipe.isRefreshing());
		offline(false);
		scrollToEnd(goods);
		waitFor(() -> goods.getAdapter().getCount() == 9);
		// every reply a first page of two: two stops at the end before it arrives ask once
		try (Closeable fake = serve(api("goods&op=goods_list", "store_id", "1001", "page", "8").toString())) {
			shop.onRefresh();
			waitFor(() -> !swipe.isRefreshing());
			scrollToEnd(goods);
			scrollToEnd(goods);
			waitFor(() -> goods.getAdapter().getCount() == 16);
			settle();
			assertEquals(16, goods.getAdapter().getCount());
		}
	}

	@Test
	public void commentsBeforeOneThatLacksAFieldAreShown() throws Exception {
		// A real comment list with a last entry that holds only a content field. Only the two
		// complete comments show, and the spinner stops.
		JSONArray comments = api("goods&op=goods_detail", "goods_id", "1").getJSONObject("datas").getJSONArray("evaluate");
		comments.put(new JSONObject().put("geval_content", "好"));
		Activity a = open(new Intent(RuntimeEnvironment.getApplication(), CommentViewActivity.class)
				.putExtra("comment", comments.toString()));
		settle();
		assertEquals(2, ((ListView) a.findViewById(R.id.comment_list)).getCount());
		assertFalse(((SwipeRefreshLayout) a.findViewById(R.id.swipe_ly)).isRefreshing());
	}

	// ---------------------------------------------------------------- helpers

	/** Answers every request of the app with the body, instead of the backend, until closed. */
	static Closeable serve(String body) throws Exception {
		// answerAll(body) replaces every reply until answerAll(null) restores the normal ones,
		// which closing the returned Closeable does.
		server().answerAll(body);
		return () -> server().answerAll(null);
	}


	private static ViewPager banners(Activity home) throws Exception {
		ViewPager pager = (ViewPager) home.findViewById(R.id.index_product_images_container);
		// The adapter appears once the banner reply has been applied.
		waitFor(() -> pager.getAdapter() != null);
		return pager;
	}

	/** The banner page in view: the pager lays page i out at i widths, and scrolls to it. */
	private static View shownPage(ViewPager pager) throws Exception {
		settle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Each page's left edge is its index times the pager width, so the page whose left
			// equals scrollX is in view. With a width of 480, page 2 has left 960.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no banner in view");
	}

	/** Lets the banner's 3 s timer run once. */
	private static void turn() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
	}

	private static int litDot(ViewGroup dots) {
		// The result is the index of the last dot drawn from yuandian1, or -1 if none is.
		int lit = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			int res = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
			if (res == R.drawable.yuandian1) {
				lit = i;
			}
		}
		return lit;
	}

	/** A quick horizontal swipe over the search screen, from x1 to x2. */
	private static void fling(Activity a, float x1, float x2) {
		// Down at x1, four moves 10 ms apart, then up at 45 ms, all at y 300. From 300 to 50 the
		// moves fall at 237.5, 175, 112.5 and 50.
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 300, 0));
		for (int i = 1; i <= 4; i++) {
			a.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, 300, 0));
		}
		a.onTouchEvent(MotionEvent.obtain(t, t + 45, MotionEvent.ACTION_UP, x2, 300, 0));
	}

	/** Drags the list up until its last row is in view and lets go, as a user reaching the end. */
	private static void dragToEnd(ListView lv) throws Exception {
		// The list first jumps to its last row. Then an 80 px and a 20 px upward move, 500 ms
		// apart, make a slow drag rather than a fling before release.
		lv.setSelection(lv.getAdapter().getCount() - 1);
		settle();
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 50, 120, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 50, 100, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 50, 100, 0));
	}

	/** The goods names the list of a sort tab shows, each row built by the app's adapter. */
	private static List<String> names(Activity list, int tab) throws Exception {
		ListView lv = listView(list, tab);
		// The wait covers the first page's reply. Rows come straight from the adapter, so rows
		// scrolled out of view are still read.
		waitFor(() -> lv.getAdapter().getCount() > 0);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			out.add(text(lv.getAdapter().getView(i, null, lv), R.id.name));
		}
		return out;
	}

	private static ListView listView(Activity list, int tab) {
		ViewPager pager = (ViewPager) list.findViewById(R.id.vPager);
		// The fragment's view must already exist, which setup of the list activity provides.
		// Otherwise getView() is null.
		return (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView()
				.findViewById(R.id.fragment_listView);
	}

	/** The texts of one view id in the rows a list shows. */
	private static List<String> shown(ListView lv, int id) {
		List<String> out = new ArrayList<String>();
		// Only rows attached to the list are read, so the result holds just what is on screen.
		for (int i = 0; i < lv.getChildCount(); i++) {
			out.add(text(lv.getChildAt(i), id));
		}
		return out;
	}

}
