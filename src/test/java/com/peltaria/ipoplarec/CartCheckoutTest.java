/*
 * Drives the cart, checkout and goods-detail buying flows the way a user does, against the backend
 * that AppTestBase serves. Each test first seeds the member's cart through api calls, then opens
 * the cart tab in MainActivity and waits for its reload. It ticks lines, changes counts or deletes
 * lines, and checks what is shown, what the backend holds and which activity is started next. The
 * checkout tests build the started OrderActivity from the cart's intent and carry on until the
 * payment request and the order detail.
 */
package com.peltaria.ipoplarec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.peltaria.ipoplarec.ui.AddressActivity;
import com.peltaria.ipoplarec.ui.LoginActivity;
import com.peltaria.ipoplarec.ui.MainActivity;
import com.peltaria.ipoplarec.ui.OrderActivity;
import com.peltaria.ipoplarec.ui.OrderViewActivity;
import com.peltaria.ipoplarec.ui.ShoppingDetailsActivity;
import com.peltaria.tutechan.R;

import payment.PaymentService;

public class CartCheckoutTest extends AppTestBase {
	/**
	 * Login key of the seeded member, set by cartWith or by a test itself; later api calls read
	 * the backend cart or add an address with it.
	 */
	private String key;
	/**
	 * The MainActivity built by the latest openCart, kept so a test can check which tab it
	 * switched to.
	 */
	private MainActivity main;

	/** Logs in as the seeded member and puts goods in the backend cart: goods id, count, ... */
	private void cartWith(String... goodsAndCounts) throws Exception {
		// The cart is per member, so the login comes before any cart_add.
		key = login("test", "123456");
		// Steps over id/count pairs: ("16","1","5","2") adds goods 16 once and goods 5 twice; an
		// odd-length argument list throws at i + 1.
		for (int i = 0; i < goodsAndCounts.length; i += 2) {
			api("member_cart&op=cart_add", "key", key, "goods_id", goodsAndCounts[i], "quantity", goodsAndCounts[i + 1]);
		}
	}

	/** Opens the cart as the user does: MainActivity's third tab; waits for the backend's reply. */
	private Activity openCart() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tab index 2 is the third tab, the cart.
		main.getTabHost().setCurrentTab(2);
		final Activity cart = currentTab(main);
		// The cart is only filled once the swipe layout stops refreshing, so tests read its rows
		// after this wait.
		waitFor(() -> !((SwipeRefreshLayout) cart.findViewById(R.id.id_swipe_ly)).isRefreshing());
		return cart;
	}

	static void assertShows(Activity a, String part) {
		// The failure message carries the whole shown text, so a mismatch can be seen without a
		// debugger.
		String all = texts(a);
		assertTrue("no \"" + part + "\" in:\n" + all, all.contains(part));
	}

	@Test
	@Config(qualifiers = "h2000dp") // every cart line drawn
	public void cartListsLinesByShopAndTicksMoveTheTotal() throws Exception {
		// 鲜榨橙汁 18.80 and 2 x 赣南脐橙 39.90 from 鲜果农庄, 东北黑木耳 29.00 from 湘味山货: the
		// backend's sum is 127.60, which the ticked lines' float sum misses by a rounding step
		cartWith("16", "1", "5", "2", "20", "1");
		Activity cart = openCart();
		ViewGroup list = cart.findViewById(R.id.shopping_cart_listview);
		// Row count includes one header per shop: 2 shops + 3 lines = 5.
		waitFor(() -> list.getChildCount() == 5);
		assertEquals("店铺名称：鲜果农庄\n鲜榨橙汁 1L\n￥18.80\n－\n1\n＋\n删除\n赣南脐橙 5kg\n￥39.90\n－\n2\n＋\n删除\n"
				+ "店铺名称：湘味山货\n东北黑木耳 250g\n￥29.00\n－\n1\n＋\n删除\n", texts(list));
		ImageView pic = row(list, "鲜榨橙汁").findViewById(R.id.pic);
		// Waits for the line's picture to become a loaded bitmap of the expected width, not just a
		// placeholder.
		waitFor(() -> pic.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 120);

		CheckBox all = cart.findViewById(R.id.allCheck);
		row(list, "鲜榨橙汁").findViewById(R.id.checkBox).performClick();
		assertEquals("￥18.80", text(cart, R.id.total_price));
		row(list, "赣南脐橙").findViewById(R.id.checkBox).performClick();
		// 18.80 + 2 × 39.90 = 98.60; one line is still unticked, so the all box stays clear.
		assertEquals("￥98.60", text(cart, R.id.total_price));
		assertFalse(all.isChecked());
		row(list, "东北黑木耳").findViewById(R.id.checkBox).performClick();
		// All three ticked: 98.60 + 29.00 = 127.60, which must show exactly.
		assertEquals("￥127.60", text(cart, R.id.total_price));
		assertTrue("ticking every line ticks all", all.isChecked());
		all.performClick();
		// Unticking all has to give exactly 0.00, and ticking all again restores the full figure.
		assertEquals("￥0.00", text(cart, R.id.total_price));
		all.performClick();
		assertEquals("￥127.60", text(cart, R.id.total_price));
	}

	@Test
	public void plusMinusAndDeleteChangeTheBackendCart() throws Exception {
		cartWith("16", "1");
		Activity cart = openCart();
		ViewGroup list = cart.findViewById(R.id.shopping_cart_listview);
		// One line in one shop: a header row and a line row.
		waitFor(() -> list.getChildCount() == 2);
		View line = row(list, "鲜榨橙汁");
		TextView count = line.findViewById(R.id.count);
		line.findViewById(R.id.checkBox).performClick();
		line.findViewById(R.id.add).performClick();
		waitFor(() -> count.getText().toString().equals("2"));
		// Only the ticked line counts: 2 × 18.80 = 37.60.
		assertEquals("￥37.60", text(cart, R.id.total_price));
		line.findViewById(R.id.minus).performClick();
		waitFor(() -> count.getText().toString().equals("1"));
		line.findViewById(R.id.minus).performClick();
		// At count 1 the minus is refused locally with a toast and the count stays 1.
		assertEquals("亲！不能再少啦", toast());
		line.findViewById(R.id.add).performClick();
		waitFor(() -> count.getText().toString().equals("2"));
		// the backend keeps the count: a reload shows it
		((SwipeRefreshLayout.OnRefreshListener) cart).onRefresh();
		waitFor(() -> !((SwipeRefreshLayout) cart.findViewById(R.id.id_swipe_ly)).isRefreshing());
		assertEquals("2", ((TextView) row(list, "鲜榨橙汁").findViewById(R.id.count)).getText().toString());

		delete(list, "鲜榨橙汁");
		waitFor(() -> "删除成功".equals(toast()));
		// With the last line gone the empty panel is shown, and the backend list must be empty
		// too.
		assertEquals(View.VISIBLE, cart.findViewById(R.id.cart_null).getVisibility());
		assertEquals(0, api("member_cart&op=cart_list", "key", key).getJSONObject("datas").getJSONArray("cart_list").length());
	}

	@Test
	@Config(qualifiers = "h2000dp")
	public void deletingAShopsOnlyLineLeavesTheOtherShopsTheirNamesAndLinks() throws Exception {
		// 鲜果农庄 (1001): 3 x 红富士苹果, 五常大米; 湘味山货 (1002): 2 x 正山小种红茶; 西域特产 (1003): 4 x 芒果干
		cartWith("1", "3", "11", "1", "8", "2", "18", "4");
		Activity cart = openCart();
		ExpandableListView list = cart.findViewById(R.id.shopping_cart_listview);
		// Three shops and four lines: 3 headers + 4 lines = 7 rows.
		waitFor(() -> list.getChildCount() == 7);
		delete(list, "正山小种红茶");
		// 正山小种红茶 is 湘味山货's only line, so its header goes too: 7 − 2 = 5.
		waitFor(() -> "删除成功".equals(toast()) && list.getChildCount() == 5);
		View shop = row(list, "店铺名称：西域特产");
		// Tapping the header of the shop that followed the removed group must open that shop's own
		// page, id 1003, not a neighbour's.
		list.performItemClick(shop, list.getPositionForView(shop), 0);
		assertEquals("1003", shadowOf(cart).getNextStartedActivity().getStringExtra("shopid"));
	}

	@Test
	@Config(qualifiers = "h2000dp")
	public void untickingOrDeletingEveryTickedLineLeavesNothingToCheckOut() throws Exception {
		// 2 x 29.90 and 4 x 19.90: taking both off the float sum, by unticks or deletions, leaves a little below zero
		cartWith("1", "2", "18", "4", "16", "1");
		Activity cart = openCart();
		ViewGroup list = cart.findViewById(R.id.shopping_cart_listview);
		// Goods 1 and 16 share 鲜果农庄 and goods 18 is in 西域特产: 2 headers + 3 lines.
		waitFor(() -> list.getChildCount() == 5);
		for (int round = 0; round < 2; round++) { // ticked, then unticked
			row(list, "红富士苹果").findViewById(R.id.checkBox).performClick();
			row(list, "芒果干").findViewById(R.id.checkBox).performClick();
		}
		// After the two lines are ticked and unticked, a remainder a little below zero must still
		// show as 0.00.
		assertEquals("￥0.00", text(cart, R.id.total_price));
		cart.findViewById(R.id.goBuy).performClick();
		// Nothing ticked, so checkout is refused with a toast and nothing is started.
		assertEquals("还没有选中任何商品", toast());

		row(list, "红富士苹果").findViewById(R.id.checkBox).performClick();
		row(list, "芒果干").findViewById(R.id.checkBox).performClick();
		delete(list, "红富士苹果");
		// Deleting a ticked line drops it from the total as well; 红富士苹果 shares its shop, so only
		// one row goes.
		waitFor(() -> list.getChildCount() == 4);
		delete(list, "芒果干");
		// 芒果干 is its shop's only line, so header and line go: 4 − 2 = 2.
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("￥0.00", text(cart, R.id.total_price));
	}

	@Test
	public void aRefusedQuantityOrDeletionLeavesTheLineAsItWas() throws Exception {
		// 30 x 西湖龙井 500g, all in stock: the backend refuses a 31st
		cartWith("7", "30");
		Activity cart = openCart();
		ViewGroup list = cart.findViewById(R.id.shopping_cart_listview);
		waitFor(() -> list.getChildCount() == 2);
		TextView count = row(list, "西湖龙井").findViewById(R.id.count);
		row(list, "西湖龙井").findViewById(R.id.add).performClick();
		// The add shows a progress dialog while the backend answers; the wait ends once the dialog
		// is closed.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		row(list, "西湖龙井").findViewById(R.id.minus).performClick();
		// One minus giving 29 shows the refused add left the count at 30.
		waitFor(() -> count.getText().toString().equals("29"));

		// a login the backend no longer knows: the line is not deleted
		server().reset();
		delete(list, "西湖龙井");
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("请登录", toast());
		// Both rows remain, so the failed deletion left the list unchanged.
		assertEquals(2, list.getChildCount());
	}

	/** Taps a cart line's delete and confirms. */
	private static void delete(ViewGroup list, String goods) {
		row(list, goods).findViewById(R.id.del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void emptyCartLeadsToCategoriesAndLoggedOutCartAsksToLogIn() throws Exception {
		// without a login the cart asks the backend nothing and shows its empty panel
		assertEquals(View.VISIBLE, openCart().findViewById(R.id.cart_null).getVisibility());
		login("test", "123456");
		Activity cart = openCart();
		assertEquals(View.VISIBLE, cart.findViewById(R.id.cart_null).getVisibility());
		cart.findViewById(R.id.stroll).performClick();
		// Lets the tab switch triggered by the stroll button run before the tab is read.
		settle();
		// The stroll button sends the user to tab 1, the categories.
		assertEquals(1, main.getTabHost().getCurrentTab());

		// a login the backend no longer knows: the prompt, and the stored login is dropped
		server().reset();
		((SwipeRefreshLayout.OnRefreshListener) cart).onRefresh();
		AlertDialog prompt = alert("您还未登录，请先登录！");
		// The stored key in user_info is already cleared while the prompt is still open.
		assertEquals("", cart.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("key", ""));
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Confirming the prompt starts LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void checkoutOpensTheConfirmationWithTheTickedLines() throws Exception {
		cartWith("16", "1", "6", "1");
		Activity cart = openCart();
		ViewGroup list = cart.findViewById(R.id.shopping_cart_listview);
		// Goods 16 and 6 come from two shops: 2 headers + 2 lines.
		waitFor(() -> list.getChildCount() == 4);
		cart.findViewById(R.id.goBuy).performClick();
		assertEquals("还没有选中任何商品", toast());
		row(list, "鲜榨橙汁").findViewById(R.id.checkBox).performClick();
		cart.findViewById(R.id.goBuy).performClick();
		waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
		Activity order = next(cart);
		assertTrue(order instanceof OrderActivity);
		assertShows(order, "鲜榨橙汁 1L");
		// Only the ticked line goes to the confirmation; the unticked one must be absent.
		assertFalse(texts(order).contains("西湖龙井"));
	}

	@Test
	public void goodsDetailAddsToCartAndBuysNow() throws Exception {
		key = login("test", "123456");
		ShoppingDetailsActivity detail = Robolectric.buildActivity(ShoppingDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShoppingDetailsActivity.class).putExtra("goodsId", "16"))
				.setup().get();
		waitFor(() -> text(detail, R.id.goods_name).equals("鲜榨橙汁 1L"));
		// Raises the detail count from 1 to 2, so the cart then holds two.
		detail.findViewById(R.id.add).performClick();
		detail.findViewById(R.id.Join_shopping_cart).performClick();
		// Joining the cart first asks for confirmation in a custom dialog; its yes button sends
		// the request.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.yes).performClick();
		waitFor(() -> "成功加入购物车".equals(toast()));
		Activity cart = openCart();
		assertShows(cart, "鲜榨橙汁 1L\n￥18.80\n－\n2\n");

		detail.findViewById(R.id.buy).performClick();
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Activity order = next(detail);
		// Buy now carries the detail's count of 2 straight to the confirmation.
		assertShows(order, "鲜榨橙汁 1L\n￥18.80\nx2\n");
	}

	@Test
	public void goodsDetailLoggedOutAsksToLogIn() throws Exception {
		ShoppingDetailsActivity detail = Robolectric.buildActivity(ShoppingDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShoppingDetailsActivity.class).putExtra("goodsId", "16"))
				.setup().get();
		waitFor(() -> text(detail, R.id.goods_name).equals("鲜榨橙汁 1L"));
		for (int id : new int[] { R.id.Join_shopping_cart, R.id.buy }) {
			detail.findViewById(id).performClick();
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("亲，您还未登录，是否立即去登录？", ((TextView) prompt.findViewById(R.id.hintContent)).getText().toString());
			prompt.findViewById(R.id.yes).performClick();
			assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		}
		// Neither button reached the backend: after a login the member's cart is still empty.
		assertEquals(0, api("member_cart&op=cart_list", "key", login("test", "123456")).getJSONObject("datas")
				.getJSONArray("cart_list").length());
	}

	/** Ticks every cart line and checks out, as the user does; the confirmation screen's controller. */
	private ActivityController<OrderActivity> checkout() throws Exception {
		Activity cart = openCart();
		cart.findViewById(R.id.allCheck).performClick();
		cart.findViewById(R.id.goBuy).performClick();
		waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
		ActivityController<OrderActivity> c = Robolectric.buildActivity(OrderActivity.class,
				shadowOf(cart).getNextStartedActivity()).setup();
		return c;
	}

	/**
	 * Uses key, so it must run after the login in cartWith.
	 */
	private void addAddress() throws Exception {
		// 浙江 (11), where 鲜果农庄 ships free and 湘味山货 charges 10.00
		api("member_address&op=address_add", "key", key, "true_name", "张三", "city_id", "11", "area_id", "11",
				"area_info", "浙江 杭州市 西湖区", "address", "龙井路1号", "mob_phone", "13800138000");
	}

	@Test
	public void checkoutShowsFreightAndTotalsAndHandsTheOrdersToPay() throws Exception {
		cartWith("16", "1", "6", "1");
		addAddress();
		ActivityController<OrderActivity> c = checkout();
		OrderActivity order = c.get();
		// The submit button gets its listener only once the order data and freight have loaded, so
		// tests wait on that.
		View submit = order.findViewById(R.id.yesyes);
		waitFor(() -> submit.hasOnClickListeners());
		assertShows(order, "姓名：张三");
		assertShows(order, "详细地址：：浙江 杭州市 西湖区 龙井路1号");
		assertShows(order, "店铺名称：鲜果农庄\n鲜榨橙汁 1L\n￥18.80\nx1\n运费：免运费\t\t\t店铺合计(含运费)：￥18.80\n");
		// 湘味山货's line plus 10.00 freight gives 138.00.
		assertShows(order, "运费：￥10.0\t\t\t店铺合计(含运费)：￥138.00\n");
		// 18.80 + 138.00 = 156.80 across both shops.
		assertEquals("合计：￥156.80", text(order, R.id.totalPrice));
		// back on the screen (e.g. from the address list) the freight is fetched again, not added again
		c.pause().resume();
		waitFor(() -> submit.hasOnClickListeners());
		assertEquals("合计：￥156.80", text(order, R.id.totalPrice));

		order.findViewById(R.id.invoice).performClick();
		RadioGroup types = order.findViewById(R.id.invoiceTypeGroup);
		// Child 2 of the invoice type group is the company type, which asks for a title.
		types.getChildAt(2).performClick();
		((EditText) order.findViewById(R.id.taitouEt)).setText("鲜果贸易公司");
		order.findViewById(R.id.yes).performClick();
		assertEquals("发票信息 (公司)鲜果贸易公司", text(order, R.id.invoice));
		((EditText) row(order.findViewById(R.id.listview), "鲜果农庄").findViewById(R.id.Message)).setText("周末送货");
		// Cleared so the request read below is the one this submit made.
		PaymentService.getRequests().clear();
		submit.performClick();
		waitFor(() -> !PaymentService.getRequests().isEmpty());
		PaymentService.Request pay = PaymentService.getRequests().get(0);
		// The amount handed to payment equals the shown total.
		assertEquals("156.80", pay.amount);
		assertEquals("test", pay.username);
		// The payment does not complete here; the toast says so and the confirmation screen
		// finishes.
		assertEquals("支付未完成", toast());
		assertTrue(order.isFinishing());

		// the first of the orders made, the one of 鲜果农庄, as the order detail shows it
		Activity view = open(new Intent(order, OrderViewActivity.class).putExtra("orderid", pay.orderId.split(",")[0]));
		waitFor(() -> text(view, R.id.info).length() > 0);
		assertEquals("待付款", text(view, R.id.status));
		assertEquals("留言：周末送货", text(view, R.id.liuYan));
		assertEquals("发票信息：公司(鲜果贸易公司)", text(view, R.id.info));
		// Two shops, so two orders.
		assertEquals(2, pay.orderId.split(",").length);
	}

	@Test
	public void checkoutWithoutAddressAsksForOneAndInvoiceChoices() throws Exception {
		cartWith("16", "1");
		OrderActivity order = checkout().get();
		View submit = order.findViewById(R.id.yesyes);
		waitFor(() -> submit.hasOnClickListeners());
		// With no address on file, the add-address entry is shown and submit is refused.
		assertEquals(View.VISIBLE, order.findViewById(R.id.addressAdd).getVisibility());
		submit.performClick();
		assertEquals("请选择收货地址", toast());
		order.findViewById(R.id.addressAdd).performClick();
		assertEquals(AddressActivity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());

		order.findViewById(R.id.invoice).performClick();
		RadioGroup types = order.findViewById(R.id.invoiceTypeGroup);
		types.getChildAt(2).performClick();
		assertEquals(View.VISIBLE, order.findViewById(R.id.taitou).getVisibility());
		order.findViewById(R.id.yes).performClick();
		// Company type with an empty title is refused, and the invoice panel stays open.
		assertEquals("请输入发票抬头", toast());
		assertEquals(View.VISIBLE, order.findViewById(R.id.invoiceInfo).getVisibility());
		// Child 1 is the personal type, which hides the title field and needs none.
		types.getChildAt(1).performClick();
		assertEquals(View.GONE, order.findViewById(R.id.taitou).getVisibility());
		order.findViewById(R.id.yes).performClick();
		assertEquals("发票信息 (个人)", text(order, R.id.invoice));
		assertEquals(View.GONE, order.findViewById(R.id.invoiceInfo).getVisibility());
	}
}
