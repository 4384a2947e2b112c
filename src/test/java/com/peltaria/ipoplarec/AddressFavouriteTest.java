/*
 * End-to-end tests for the address book and favourites that drive the screens with Robolectric and
 * check the lists against what the backend holds. Helpers build a row as the list adapter does,
 * wait for a row count, tap a row and pick up the started activity, and delete favourites through
 * the confirm dialog, including two overlapping deletes. Other helpers drag the area picker's
 * wheels with synthetic touches and lay lists out at a fixed size so they can be shifted between
 * requests.
 */
package com.peltaria.ipoplarec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.time.Duration;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.peltaria.ipoplarec.ui.AddressActivity;
import com.peltaria.ipoplarec.ui.AddressAddActivity;
import com.peltaria.ipoplarec.ui.FavoritesActivity;
import com.peltaria.ipoplarec.ui.FavoritesActivity2;
import com.peltaria.ipoplarec.ui.FavoritesActivityNew;
import com.peltaria.ipoplarec.ui.FavoritesFragment;
import com.peltaria.ipoplarec.ui.FavoritesFragment2;
import com.peltaria.ipoplarec.ui.FootprintActivity;
import com.peltaria.ipoplarec.ui.LoginActivity;
import com.peltaria.ipoplarec.ui.MyCenterActivity;
import com.peltaria.ipoplarec.ui.OrderActivity;
import com.peltaria.ipoplarec.ui.ShopActivity;
import com.peltaria.ipoplarec.ui.ShoppingDetailsActivity;
import com.peltaria.tutechan.R;

public class AddressFavouriteTest extends AppTestBase {

	/** The items a wheel was filled with (the wheel draws them; the app reads only its current row). */
	private static kankan.wheel.widget.ArrayWheelAdapter<?> items(WheelView wheel) {
		// Returns null until the app has set an adapter, which is why callers check for null
		// before reading items.
		return org.robolectric.util.ReflectionHelpers.getField(wheel, "adapter");
	}

	/**
	 * Returns the goods screen only once its name is shown, that is once its details request has
	 * answered; opening it also leaves a footprint.
	 */
	private static Activity goods(String id) throws Exception {
		final Activity g = open(new Intent(RuntimeEnvironment.getApplication(), ShoppingDetailsActivity.class)
				.putExtra("goodsId", id));
		waitFor(() -> text(g, R.id.goods_name).length() > 0);
		return g;
	}

	/** Row i of a list or grid, as its adapter builds it. */
	private static View row(AbsListView list, int i) {
		// Passes no view to recycle, so each call asks the adapter for a new row built from its
		// current data; the row is not attached to the list.
		return list.getAdapter().getView(i, null, list);
	}

	/** Waits until the list's adapter has n rows. */
	private static void waitRows(final AbsListView list, final int n) throws Exception {
		// The null check covers a list whose adapter is not yet set.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
	}

	/** Opens row i as a tap does and returns the started activity. */
	private static Activity tapRow(Activity host, AbsListView list, int i) {
		// Runs the list's item listener with position and id both set to i, as a tap on row i
		// would.
		list.performItemClick(row(list, i), i, i);
		return next(host);
	}

	/** Taps the delete button of the first favourite and confirms. */
	private static void deleteFirst(AbsListView list) throws Exception {
		// Resets recorded toasts so that the toast awaited is the one from this delete.
		ShadowToast.reset();
		row(list, 0).findViewById(R.id.del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("删除成功");
	}

	/**
	 * Deletes rows 0 and 1 as a quick user does: row 1's delete is tapped before row 0's reply
	 * comes, and confirmed after it.
	 */
	private static void deleteTwo(AbsListView list) throws Exception {
		// Row 1's view is built before the first delete, so its button still carries row 1's data
		// after row 0 is gone, as a row on screen would until the list redraws.
		View second = row(list, 1);
		ShadowToast.reset();
		row(list, 0).findViewById(R.id.del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		second.findViewById(R.id.del).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		waitToast("删除成功");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Two toasts, one per delete, show that both replies came back; the count covers only
		// toasts since the reset above.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
	}

	/** Lays a list out at 480 x 800 from the given top; measured only when top is 0. */
	private static void layOut(View list, int top) {
		// Measuring once fixes the size at 480 by 800. Later calls only move the list down by top
		// pixels without a new measure, as a view above it growing would.
		if (top == 0) {
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		}
		list.layout(0, top, 480, top + 800);
	}

	private static boolean isDefault(View row) {
		ImageView iv = (ImageView) row.findViewById(R.id.is_defult);
		// A row counts as default only when its flag image was created from the defult drawable.
		return shadowOf(iv.getDrawable()).getCreatedFromResId() == R.drawable.defult;
	}

	private static View fragmentView(FragmentActivity a, Class<?> type) {
		// Returns the view of the first fragment of the given class. If there is none, the
		// AssertionError names the missing class.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f.getView();
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Drags a wheel up by one item, as a finger does, and lets it settle. */
	private static void dragOneItem(WheelView wheel) {
		// The item height used is 16 sp times 2.2. Where 16 sp is 32 pixels, that is 70.4 pixels,
		// and the touch points run 200, 164.8, 129.6.
		float item = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				wheel.getResources().getDisplayMetrics()) * 2.2f;
		long t = SystemClock.uptimeMillis();
		float[] ys = { 200, 200 - item / 2, 200 - item };
		for (int i = 0; i < ys.length; i++) {
			// Spacing the events a second apart makes the drag slow, so on release the wheel
			// settles one item up instead of flinging further.
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000, i == 0 ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_MOVE, 50, ys[i], 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 50, ys[2], 0));
		// Advances the main looper by a second so that the settle and any item-changed callbacks
		// run before the caller checks the wheels.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * From a goods page, Buy opens checkout with no address, and its add button leads through the
	 * address list to the form. The area picker starts on the first province. Dragging the
	 * province wheel one item reloads the city and county wheels, and the picked names and ids are
	 * what the backend saves.
	 */
	@Test
	public void addAddressFromCheckoutWithTheAreaWheels() throws Exception {
		String key = login("test", "123456");
		Activity g = goods("1");
		g.findViewById(R.id.buy).performClick();
		waitFor(() -> shadowOf(g).peekNextStartedActivity() != null);
		final Activity order = next(g);
		assertTrue(order instanceof OrderActivity);
		waitFor(() -> order.findViewById(R.id.addressAdd).getVisibility() == View.VISIBLE);

		order.findViewById(R.id.addressAdd).performClick();
		final Activity list = next(order);
		assertTrue(list instanceof AddressActivity);
		list.findViewById(R.id.newadd).performClick();
		Activity add = next(list);
		assertTrue(add instanceof AddressAddActivity);
		add.findViewById(R.id.addressInfoLayout).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		final WheelView province = (WheelView) picker.findViewById(R.id.province);
		final WheelView city = (WheelView) picker.findViewById(R.id.city);
		final WheelView county = (WheelView) picker.findViewById(R.id.county);
		// Waits until the county wheel holds the first city's districts, which shows that all
		// three levels have loaded.
		waitFor(() -> items(county) != null && "东城区".equals(items(county).getItem(0)));
		assertEquals("北京", items(province).getItem(0));
		assertEquals(3, items(province).getItemsCount());
		dragOneItem(province);
		// A new first county shows that the province change passed through the city wheel to the
		// county wheel.
		waitFor(() -> "西湖区".equals(items(county).getItem(0)));
		assertEquals("宁波市", items(city).getItem(1));
		picker.findViewById(R.id.yes).performClick();
		assertEquals("浙江 杭州市 西湖区", text(add, R.id.addressInfo));

		type(add, R.id.name, "张三");
		type(add, R.id.streetAddress, "文三路1号");
		type(add, R.id.fixedPhone, "13900001111");
		add.findViewById(R.id.submit).performClick();
		waitToast("新增地址成功");
		assertTrue(add.isFinishing());
		org.json.JSONObject saved = api("member_address&op=address_list", "key", key).getJSONObject("datas")
				.getJSONArray("address_list").getJSONObject(0);
		// The two ids are compared as one string, e.g. area_id 1101 and city_id 175 give "1101
		// 175", so a failure shows both values.
		assertEquals("1101 175", saved.getString("area_id") + " " + saved.getString("city_id"));

		// Back on the list, the new address must appear as area and street joined, with the empty
		// hint hidden. Back at checkout, the address fills in the name and phone and the freight
		// line is updated.
		returnTo(list);
		AbsListView rows = (AbsListView) list.findViewById(R.id.address_list);
		waitRows(rows, 1);
		assertEquals(View.GONE, list.findViewById(R.id.noAddress).getVisibility());
		assertEquals("浙江 杭州市 西湖区 文三路1号", text(row(rows, 0), R.id.address));
		returnTo(order);
		waitFor(() -> text(order, R.id.name).equals("姓名：张三"));
		assertEquals("联系电话：13900001111", text(order, R.id.phone));
		waitFor(() -> texts(order).contains("运费：免运费"));
	}

	/**
	 * Two addresses are added straight through the API, and the first one added is the default.
	 * Making row 1 the default, renaming row 0 and deleting row 1 by long press are each checked
	 * on the reloaded list.
	 */
	@Test
	public void editSetDefaultAndDeleteAddressesFromMyCenter() throws Exception {
		String key = login("test", "123456");
		for (String name : new String[] { "李四", "王五" }) {
			api("member_address&op=address_add", "key", key, "true_name", name, "area_info", "北京 北京市 朝阳区",
					"address", "建国路2号", "mob_phone", "13900002222", "city_id", "36", "area_id", "1");
		}
		MyCenterActivity c = myCenter();
		c.findViewById(R.id.address).performClick();
		final Activity list = next(c);
		AbsListView rows = (AbsListView) list.findViewById(R.id.address_list);
		waitRows(rows, 2);
		assertTrue(isDefault(row(rows, 0)));
		assertFalse(isDefault(row(rows, 1)));

		row(rows, 1).findViewById(R.id.is_defult).performClick();
		waitToast("设置默认地址成功");
		returnTo(list);
		// isDefault reads a freshly built row on each try, so the wait sees the list after it
		// reloads.
		waitFor(() -> isDefault(row(rows, 1)));
		assertFalse(isDefault(row(rows, 0)));

		Activity edit = tapRow(list, rows, 0);
		assertEquals("地址修改", text(edit, R.id.title_text));
		assertEquals("李四", text(edit, R.id.name));
		type(edit, R.id.name, "李四光");
		edit.findViewById(R.id.submit).performClick();
		waitToast("地址修改成功");
		returnTo(list);
		waitFor(() -> text(row(rows, 0), R.id.name).equals("李四光"));

		// Calls the long-click listener directly with position and id 1, the way a long press on
		// row 1 reaches the app.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, 1), 1, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除该地址吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("删除地址成功");
		waitRows(rows, 1);
		assertEquals("李四光", text(row(rows, 0), R.id.name));
		// the backend made the remaining address the default
		assertTrue(isDefault(row(rows, 0)));
	}

	/**
	 * An address without an area is refused locally. Logged out, My Center refuses the address
	 * button with a toast. A saved key the backend no longer accepts makes the address list drop
	 * the key, ask for a login and open the login screen when confirmed.
	 */
	@Test
	public void addressNeedsEveryFieldAndALogin() throws Exception {
		String key = login("test", "123456");
		Activity add = Robolectric.buildActivity(AddressAddActivity.class).setup().get();
		type(add, R.id.name, "张三");
		type(add, R.id.streetAddress, "文三路1号");
		type(add, R.id.fixedPhone, "13900001111");
		add.findViewById(R.id.submit).performClick();
		assertEquals("请您先完善信息！", toast());

		// logged out: My Center asks for a login; a stale key (as checkout keeps it) gets the prompt
		userInfo().edit().clear().commit();
		MyCenterActivity c = Robolectric.buildActivity(MyCenterActivity.class).setup().get();
		c.findViewById(R.id.address).performClick();
		assertEquals("您还未登录，请登录！", toast());
		// Appending x gives a key that is stored locally but unknown to the backend.
		userInfo().edit().putString("key", key + "x").commit();
		Activity list = Robolectric.buildActivity(AddressActivity.class).setup().get();
		AlertDialog prompt = alert("您还未登录，请先登录！");
		assertEquals("请登录", toast());
		assertFalse(userInfo().contains("key"));
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs pending main-thread work so that the activity start queued by the dialog button is
		// recorded before next reads it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(next(list) instanceof LoginActivity);
	}

	/**
	 * A goods favourite and a shop favourite, each made from its own page, make My Center count 2.
	 * Each favourites tab lists its item, opens it with the right id and shows its empty hint
	 * after the delete.
	 */
	@Test
	public void favouriteGoodsAndShopThenListOpenAndDeleteThem() throws Exception {
		login("test", "123456");
		goods("1").findViewById(R.id.favorites).performClick();
		waitToast("添加收藏成功");
		final Activity shop = open(new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class)
				.putExtra("shopid", "1002"));
		waitFor(() -> text(shop, R.id.shop_name).equals("湘味山货"));
		shop.findViewById(R.id.favorites).performClick();
		waitFor(() -> text(shop, R.id.favorites).equals("已收藏"));

		MyCenterActivity c = myCenter();
		assertEquals("我的收藏：2", text(c, R.id.favorites));
		c.findViewById(R.id.favorites).performClick();
		FavoritesActivityNew favs = (FavoritesActivityNew) next(c);
		View goodsTab = fragmentView(favs, FavoritesFragment.class);
		AbsListView grid = (AbsListView) goodsTab.findViewById(R.id.favorites_grid);
		waitRows(grid, 1);
		assertEquals("红富士苹果 2.5kg", text(row(grid, 0), R.id.name));
		assertEquals("￥29.90", text(row(grid, 0), R.id.price));
		assertEquals("1", tapRow(favs, grid, 0).getIntent().getStringExtra("goodsId"));

		((android.view.ViewGroup) favs.findViewById(R.id.rg)).getChildAt(1).performClick();
		assertEquals(1, ((android.support.v4.view.ViewPager) favs.findViewById(R.id.viewpager)).getCurrentItem());
		View shopTab = fragmentView(favs, FavoritesFragment2.class);
		AbsListView shops = (AbsListView) shopTab.findViewById(R.id.favorites_list);
		waitRows(shops, 1);
		assertEquals("湘味山货", text(row(shops, 0), R.id.shop_name));
		assertEquals("1002", tapRow(favs, shops, 0).getIntent().getStringExtra("shopid"));

		deleteFirst(grid);
		assertEquals(View.VISIBLE, goodsTab.findViewById(R.id.noFavorites).getVisibility());
		deleteFirst(shops);
		assertEquals(View.VISIBLE, shopTab.findViewById(R.id.noFavorites).getVisibility());
		assertEquals("我的收藏：0", text(myCenter(), R.id.favorites));
	}

	/**
	 * Favourites are made through the API and the session is then cleared. Opening favourites asks
	 * for a login, and after logging in from that prompt both tabs load with the new key. That key
	 * must still be the stored one once all requests settle. The older shop favourites screen is
	 * put through the same prompt.
	 */
	@Test
	public void favouritesLoginFromThePromptIsUsedByTheNextRequest() throws Exception {
		String key = login("test", "123456");
		api("member_favorites&op=favorites_add", "key", key, "goods_id", "5");
		api("member_favorites&op=favorites_store_add", "key", key, "store_id", "1001");
		userInfo().edit().clear().commit();

		MyCenterActivity c = Robolectric.buildActivity(MyCenterActivity.class).setup().get();
		c.findViewById(R.id.favorites).performClick();
		FavoritesActivityNew favs = (FavoritesActivityNew) next(c);
		AlertDialog prompt = alert("您还未登录，请先登录！");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Activity login = next(favs);
		logIn(login, "test", "123456");
		waitFor(login::isFinishing);
		String newKey = userInfo().getString("key", "");

		returnTo(favs);
		AbsListView grid = (AbsListView) fragmentView(favs, FavoritesFragment.class).findViewById(R.id.favorites_grid);
		AbsListView shops = (AbsListView) fragmentView(favs, FavoritesFragment2.class).findViewById(R.id.favorites_list);
		waitRows(grid, 1);
		waitRows(shops, 1);
		assertEquals("鲜果农庄", text(row(shops, 0), R.id.shop_name));
		settle();
		// The stored key must still equal the new one after pending work settles, so no request
		// made without a key or with the old one cleared it.
		assertEquals(newKey, userInfo().getString("key", ""));

		// the older shops screen, likewise
		userInfo().edit().clear().commit();
		Activity shopFavs = Robolectric.buildActivity(FavoritesActivity2.class).setup().get();
		confirm("您还未登录，请先登录！");
		final Activity login2 = next(shopFavs);
		logIn(login2, "test", "123456");
		waitFor(login2::isFinishing);
		returnTo(shopFavs);
		waitRows((AbsListView) shopFavs.findViewById(R.id.favorites_list), 1);
		settle();
		// Only a non-empty key is checked here, because the new key's value was not captured for
		// this screen.
		assertFalse(userInfo().getString("key", "").isEmpty());
	}

	/**
	 * The older single-purpose screens each list one favourite, open it with its id and show the
	 * empty hint once it is deleted.
	 */
	@Test
	public void olderFavouriteScreensListOpenAndDeleteGoodsAndShops() throws Exception {
		String key = login("test", "123456");
		api("member_favorites&op=favorites_add", "key", key, "goods_id", "5");
		api("member_favorites&op=favorites_store_add", "key", key, "store_id", "1001");

		Activity goodsFavs = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		AbsListView grid = (AbsListView) goodsFavs.findViewById(R.id.favorites_grid);
		waitRows(grid, 1);
		assertTrue(texts(row(grid, 0)).contains("赣南脐橙 5kg"));
		assertEquals("5", tapRow(goodsFavs, grid, 0).getIntent().getStringExtra("goodsId"));
		deleteFirst(grid);
		assertEquals(View.VISIBLE, goodsFavs.findViewById(R.id.noFavorites).getVisibility());

		Activity shopFavs = Robolectric.buildActivity(FavoritesActivity2.class).setup().get();
		AbsListView shops = (AbsListView) shopFavs.findViewById(R.id.favorites_list);
		waitRows(shops, 1);
		assertEquals("鲜果农庄", text(row(shops, 0), R.id.shop_name));
		assertEquals("1001", tapRow(shopFavs, shops, 0).getIntent().getStringExtra("shopid"));
		deleteFirst(shops);
		assertEquals(View.VISIBLE, shopFavs.findViewById(R.id.noFavorites).getVisibility());
	}

	/**
	 * Three goods and three shops are favourited. Deleting rows 0 and 1 with overlapping confirms
	 * must remove exactly those two, so the backend keeps only goods 8 and shop 1003 and each list
	 * shows that one item.
	 */
	@Test
	public void deletingTwoFavouritesQuicklyDeletesTheTappedOnes() throws Exception {
		String key = login("test", "123456");
		for (String id : new String[] { "1", "5", "8" }) {
			api("member_favorites&op=favorites_add", "key", key, "goods_id", id);
		}
		for (String id : new String[] { "1001", "1002", "1003" }) {
			api("member_favorites&op=favorites_store_add", "key", key, "store_id", id);
		}
		AbsListView grid = (AbsListView) Robolectric.buildActivity(FavoritesActivity.class).setup().get()
				.findViewById(R.id.favorites_grid);
		waitRows(grid, 3);
		deleteTwo(grid);
		assertEquals(1, grid.getAdapter().getCount());
		assertTrue(texts(row(grid, 0)).contains("正山小种红茶"));
		org.json.JSONArray left = api("member_favorites&op=favorites_list", "key", key).getJSONObject("datas")
				.getJSONArray("favorites_list");
		// Count and id are compared as one string, e.g. "1 8" for one goods left with id 8.
		assertEquals("1 8", left.length() + " " + left.getJSONObject(0).getString("goods_id"));

		AbsListView shops = (AbsListView) Robolectric.buildActivity(FavoritesActivity2.class).setup().get()
				.findViewById(R.id.favorites_list);
		waitRows(shops, 3);
		deleteTwo(shops);
		assertEquals(1, shops.getAdapter().getCount());
		assertEquals("西域特产", text(row(shops, 0), R.id.shop_name));
		left = api("member_favorites&op=favorites_store_list", "key", key).getJSONObject("datas")
				.getJSONArray("favorites_list");
		assertEquals("1 1003", left.length() + " " + left.getJSONObject(0).getString("store_id"));
	}

	/**
	 * Covers two timing cases for the shop favourites lists. On the older screen, returning
	 * reloads the list while it is shifted by a pixel, and it must still end with one row. On the
	 * tabbed screen, requests sent on return are held unanswered, the activity is destroyed, and
	 * once the hold ends both failures must show the network error toast.
	 */
	@Test
	public void favouriteShopListsReloadingOrLeftWhileTheRequestIsPending() throws Exception {
		String key = login("test", "123456");
		api("member_favorites&op=favorites_add", "key", key, "goods_id", "5");
		api("member_favorites&op=favorites_store_add", "key", key, "store_id", "1001");
		// back on the screen the list reloads; a view above it changing moves it before the reply
		Activity shopFavs = Robolectric.buildActivity(FavoritesActivity2.class).setup().get();
		AbsListView list = (AbsListView) shopFavs.findViewById(R.id.favorites_list);
		waitRows(list, 1);
		// Measured at the origin first, so the later layOut with top 1 moves the list without a
		// new measure.
		layOut(list, 0);
		returnTo(shopFavs);
		layOut(list, 1);
		waitRows(list, 1);

		org.robolectric.android.controller.ActivityController<FavoritesActivityNew> c = Robolectric
				.buildActivity(FavoritesActivityNew.class).setup();
		AbsListView shops = (AbsListView) fragmentView(c.get(), FavoritesFragment2.class)
				.findViewById(R.id.favorites_list);
		waitRows(shops, 1);
		layOut(shops, 0);
		// a proxy that takes the requests and answers none until it closes
		java.net.ServerSocket stalled = hold();
		try {
			returnTo(c.get());
			shadowOf(Looper.getMainLooper()).idle();
			layOut(shops, 1);
			// the user leaves before the requests fail
			c.pause().stop().destroy();
		} finally {
			offline(false);
			stalled.close();
		}
		// Reset after the destroy so the count of 2 covers only the toasts from the held requests
		// failing.
		ShadowToast.reset();
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("网络连接失败，请检查网络", toast());
	}

	/**
	 * The footprint screen shows its empty hint until goods pages are opened. After goods 1 and
	 * then 5 are opened, the list holds both, with the last one viewed, 5, on top.
	 */
	@Test
	public void footprintsListTheViewedGoodsNewestFirst() throws Exception {
		login("test", "123456");
		MyCenterActivity c = myCenter();
		c.findViewById(R.id.footprint).performClick();
		Activity fp = next(c);
		assertTrue(fp instanceof FootprintActivity);
		AbsListView list = (AbsListView) fp.findViewById(R.id.listview);
		assertEquals(View.VISIBLE, fp.findViewById(R.id.noFootprint).getVisibility());
		assertEquals(View.GONE, list.getVisibility());

		goods("1");
		goods("5");
		returnTo(fp);
		assertEquals(View.GONE, fp.findViewById(R.id.noFootprint).getVisibility());
		// The count is read right after returning, so the footprints must already be loaded as the
		// screen resumes, with no wait for a reply.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(texts(row(list, 0)).contains("赣南脐橙 5kg"));
		assertTrue(texts(row(list, 1)).contains("红富士苹果 2.5kg"));
	}
}
