/*
 * Drives the order screens end to end. A member logs in, orders are placed through the API or
 * taken from the seed, and the list is opened from My Center. Each status tab is then checked for
 * its rows, amounts, paging and row buttons: pay, cancel, remind, receive, delete, track and
 * review. The helpers share the login key and the opened OrderListActivity1, so login must come
 * before place, and openOrders before tab or fragment. Payments go to PaymentService, whose
 * recorded requests the tests read back.
 */
package com.peltaria.ipoplarec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.peltaria.ipoplarec.ui.MyCenterActivity;
import com.peltaria.ipoplarec.ui.OrderCommentActivity;
import com.peltaria.ipoplarec.ui.OrderList0Fragment;
import com.peltaria.ipoplarec.ui.OrderListActivity1;
import com.peltaria.ipoplarec.ui.ShoppingDetailsActivity;
import com.peltaria.tutechan.R;

import payment.PaymentService;

public class OrderTest extends AppTestBase {
	/**
	 * Tab views by index as the tests use them: 0 lists every order (cancelled ones too), 1
	 * awaiting payment, 2 awaiting delivery, 3 awaiting receipt, 4 awaiting review.
	 */
	private static final int[] TABS = { R.id.tv_tab1, R.id.tv_tab2, R.id.tv_tab3, R.id.tv_tab4, R.id.tv_tab5 };
	// the seeded orders of member test: 101 awaiting receipt (湘味山货), 102 awaiting review (西域特产),
	// 103 awaiting delivery (鲜果农庄)
	private String key;
	/**
	 * Set by openOrders; fragment and tab read the fragments through it, so calling them earlier
	 * fails on null.
	 */
	private OrderListActivity1 orders;

	/** Places orders straight from goods ("id|count,..."), one per shop, to an address in 浙江; their ids. */
	private String[] place(String lines) throws Exception {
		// A new address is added on each call and its id is used at once for buy_step2; the
		// shipping fees later asserted for placed orders (8.00, 10.00) are those charged to this
		// address.
		String address = api("member_address&op=address_add", "key", key, "true_name", "李四", "city_id", "11",
				"area_id", "11", "area_info", "浙江 杭州市 西湖区", "address", "龙井路2号", "mob_phone", "13900139000")
				.getJSONObject("datas").getString("address_id");
		// ifcart 0 makes each "id|count" pair name goods rather than cart lines. order_list comes
		// back comma-separated, one id per shop, so "16|1,6|1,9|1" yields three ids.
		return api("member_buy&op=buy_step2", "key", key, "cart_id", lines, "ifcart", "0", "address_id", address,
				"pay_message", "[]", "inv_type", "0").getJSONObject("datas").getString("order_list").split(",");
	}

	/** Opens the orders as the user does: My Center, 我的订单. */
	private void openOrders() {
		Activity center = Robolectric.buildActivity(MyCenterActivity.class).setup().get();
		// The cast expects the click on the order entry to have started OrderListActivity1.
		center.findViewById(R.id.order).performClick();
		orders = (OrderListActivity1) next(center);
	}

	private OrderList0Fragment fragment(int tab) {
		for (Fragment f : orders.getSupportFragmentManager().getFragments()) {
			// Fragments without a view are skipped because tab() reads the view at once; the
			// "hello" argument is matched against the tab index, and no match fails the test.
			if (f instanceof OrderList0Fragment && f.getView() != null && f.getArguments().getInt("hello") == tab) {
				return (OrderList0Fragment) f;
			}
		}
		throw new AssertionError("no order tab " + tab);
	}

	/** Picks a status tab and returns its list once the backend's orders are shown. */
	private ListView tab(int tab) throws Exception {
		// The click makes the tab's fragment load. Its list is read only after the swipe layout
		// stops refreshing, so the counts reflect the backend's answer and not an empty first
		// draw.
		orders.findViewById(TABS[tab]).performClick();
		View v = fragment(tab).getView();
		waitFor(() -> !((SwipeRefreshLayout) v.findViewById(R.id.id_swipe_ly)).isRefreshing());
		return v.findViewById(R.id.order_listView);
	}

	private static void assertShows(View v, String part) {
		// The failure message carries every text of the view, so a mismatch shows what was
		// actually drawn.
		assertTrue("no \"" + part + "\" in:\n" + texts(v), texts(v).contains(part));
	}

	private static void confirm(int button) throws Exception {
		// settle lets any request started by the button run before the caller's next assertion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	/**
	 * True while a ProgressDialog shows; used to prove that cancelling sends nothing until it is
	 * confirmed.
	 */
	private static boolean spinnerShown() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void tabsListOrdersWithTheirGoodsPageByPage() throws Exception {
		key = login("test", "123456");
		// Three placements of three goods each add nine unpaid orders on top of the seeded ones.
		for (int i = 0; i < 3; i++) {
			place("16|1,6|1,9|1");
		}
		openOrders();
		View line = orders.findViewById(R.id.iv_bottom_line);
		assertEquals("the tab line keeps to its strip", ((View) line.getParent()).getHeight(), line.getHeight());
		// Tab 2 holds only seed order 103: 39.90 of goods plus 8.00 shipping gives the 47.90 shop
		// total and amount paid.
		ListView paid = tab(2);
		assertEquals(1, paid.getCount());
		assertShows(paid, "鲜果农庄\n待发货\n");
		assertShows(paid, "赣南脐橙 5kg\n￥39.90\nx1\n");
		assertShows(paid, "运费:￥8.00\n店铺合计（含运费）：￥47.90\n实付：￥47.90\n提醒卖家发货\n");
		assertShows(tab(3), "湘西腊肉 500g\n￥42.00\nx1\n东北黑木耳 250g\n￥29.00\nx2\n");
		assertShows(tab(4), "新疆薄皮核桃 1kg\n￥45.00\nx2\n");

		// 9 awaiting payment, 8 a page
		ListView unpaid = tab(1);
		// Page 1 holds 8 rows. One scroll loads page 2 with the ninth order; a further scroll
		// finds no more pages and only toasts.
		assertEquals(8, unpaid.getCount());
		scrollToEnd(unpaid);
		waitFor(() -> unpaid.getCount() == 9);
		scrollToEnd(unpaid);
		assertEquals("没有更多了", toast());
		// A refresh must go back to page 1 (8 rows) and reset paging, so the next scroll brings
		// the ninth order again.
		fragment(1).onRefresh();
		waitFor(() -> unpaid.getCount() == 8);
		scrollToEnd(unpaid);
		waitFor(() -> unpaid.getCount() == 9);
	}

	@Test
	public void awaitingPaymentPaysAndCancelsOnlyAfterConfirmation() throws Exception {
		key = login("test", "123456");
		// One unit of goods 6 gives a single order: 128.00 of goods plus 10.00 shipping is the
		// 138.00 shown on the row and sent to payment.
		String id = place("6|1")[0];
		openOrders();
		ListView unpaid = tab(1);
		View row = unpaid.getChildAt(0);
		assertShows(row, "运费:￥10.00\n店铺合计（含运费）：￥138.00\n实付：￥138.00\n");
		// Cleared so that get(0) is the request this click sends.
		PaymentService.getRequests().clear();
		row.findViewById(R.id.submit).performClick();
		assertEquals(id, PaymentService.getRequests().get(0).orderId);
		assertEquals("138.00", PaymentService.getRequests().get(0).amount);
		// The payment reports itself unfinished, so the order stays unpaid and the same row is
		// used for cancelling.
		assertEquals("支付未完成", toast());

		row.findViewById(R.id.cancel).performClick();
		assertEquals("确认取消这笔订单？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Cancel only asks. No progress dialog may appear before an answer, and the negative
		// button must leave the row in place.
		assertFalse("no spinner before the confirmation", spinnerShown());
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(spinnerShown());
		assertEquals(1, unpaid.getCount());
		row.findViewById(R.id.cancel).performClick();
		// The positive button cancels: the row leaves the unpaid tab, and under tab 0 the shop's
		// order shows as cancelled.
		confirm(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "取消成功！".equals(toast()) && unpaid.getCount() == 0);
		assertShows(row(tab(0), "湘味山货"), "已取消");
	}

	@Test
	public void awaitingDeliveryRemindsAndReceiptConfirmsAndReviewedDeletes() throws Exception {
		key = login("test", "123456");
		openOrders();
		ListView paid = tab(2);
		// On a row awaiting delivery the cancel view is relabelled as a reminder to the seller;
		// clicking it only toasts.
		TextView remind = paid.getChildAt(0).findViewById(R.id.cancel);
		assertEquals("提醒卖家发货", remind.getText().toString());
		remind.performClick();
		assertEquals("已经成功提醒卖家发货！", toast());

		ListView shipped = tab(3);
		TextView receive = shipped.getChildAt(0).findViewById(R.id.submit);
		assertEquals("确认收货", receive.getText().toString());
		// Confirming receipt moves order 101 from tab 3 to tab 4, which then holds it and 102,
		// while tab 3 empties.
		receive.performClick();
		waitFor(() -> "操作成功！".equals(toast()));
		ListView received = tab(4);
		waitFor(() -> received.getCount() == 2 && shipped.getCount() == 0);

		// Deleting 102 after confirmation leaves one row in tab 4; tab 0 then holds 101 and 103.
		TextView delete = row(received, "新疆薄皮核桃").findViewById(R.id.cancel);
		assertEquals("删除订单", delete.getText().toString());
		delete.performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "删除成功！".equals(toast()) && received.getCount() == 1);
		assertEquals(2, tab(0).getCount());
	}

	@Test
	public void orderDetailShowsAmountsAddressGoodsAndParcelSteps() throws Exception {
		key = login("test", "123456");
		openOrders();
		// On a row awaiting receipt the cancel view opens the order detail with its parcel steps.
		TextView tracking = tab(3).getChildAt(0).findViewById(R.id.cancel);
		assertEquals("查看物流", tracking.getText().toString());
		tracking.performClick();
		Activity view = next(orders);
		ListView steps = view.findViewById(R.id.logistics);
		// The seed gives order 101 five parcel steps. The list fills only after its request
		// answers, so the count is awaited before any check.
		waitFor(() -> steps.getChildCount() == 5);
		assertEquals("待收货", text(view, R.id.status));
		// 42.00 + 2 x 29.00 and 10.00 shipping: 110.00 paid, as the list and Pay have it
		assertEquals("订单金额(含运费)：￥110.00", text(view, R.id.orderPrice));
		assertEquals("运费金额：￥10.00", text(view, R.id.yunfei));
		assertEquals(" 湘味山货", text(view, R.id.shopName));
		assertEquals("北京 北京市 朝阳区 建国路1号", text(view, R.id.address));
		assertEquals("留言：请尽快发货", text(view, R.id.liuYan));
		assertEquals("发票信息：不需要发票", text(view, R.id.info));
		assertShows(view.findViewById(R.id.listview), "湘西腊肉 500g\n￥42.00\nx1\n东北黑木耳 250g\n￥29.00\nx2\n");
		assertShows(steps.getChildAt(0), "[北京市] 派件员正在派件");
		assertShows(steps.getChildAt(4), "[长沙市] 卖家已发货，快件已揽收");

		// a login the backend no longer knows: the prompt, and the stored login is dropped
		server().reset();
		// A new detail screen for order 101 is opened from an intent, so its first request goes
		// out with the key the reset made unknown.
		Activity again = open(new Intent(orders, view.getClass()).putExtra("orderid", "101"));
		alert("您还未登录，请先登录！");
		assertEquals("", again.getSharedPreferences("user_info", 0).getString("key", ""));
	}

	@Test
	@Config(qualifiers = "h2000dp") // every order row drawn
	public void reviewSendsScoresTextAndShopRatingsAndShowsOnTheGoods() throws Exception {
		key = login("test", "123456");
		// Order 101 is marked received through the API, so tab 4 holds 101 and 102.
		api("member_order&op=order_receive", "key", key, "order_id", "101");
		openOrders();
		ListView received = tab(4);
		assertEquals(2, received.getCount());
		// 102 is drawn first, 101 last: the review gets the goods of its own order
		waitFor(() -> received.getChildCount() == 2);
		// The walnut row belongs to order 102; its submit view opens the review screen.
		row(received, "新疆薄皮核桃").findViewById(R.id.submit).performClick();
		OrderCommentActivity review = (OrderCommentActivity) next(orders);
		ViewGroup goods = review.findViewById(R.id.listview);
		// Only the walnuts appear in the review form, proving it lists order 102's goods and not
		// 101's.
		assertEquals("新疆薄皮核桃 1kg\n￥45.00\n添加图片\n", texts(goods));
		((RatingBar) goods.getChildAt(0).findViewById(R.id.ratingBar1)).setRating(4);
		((EditText) goods.getChildAt(0).findViewById(R.id.text)).setText("果仁饱满");
		// The shop-rating rows share a parent with the isLiMing view. Each row's second child is
		// its RatingBar, set to 1, 2 and 3 in label order.
		ViewGroup form = (ViewGroup) review.findViewById(R.id.isLiMing).getParent();
		String[] labels = { "服务态度", "描述相符", "发货速度" };
		for (int i = 0; i < 3; i++) {
			((RatingBar) ((ViewGroup) row(form, labels[i])).getChildAt(1)).setRating(i + 1);
		}
		// After isLiMing is clicked, the review later shows 匿名 as its author.
		review.findViewById(R.id.isLiMing).performClick();
		review.findViewById(R.id.ping).performClick();
		waitFor(() -> "评价成功".equals(toast()));
		assertTrue(review.isFinishing());
		// The stored order is description/service/delivery. So the 1, 2, 3 given to 服务态度, 描述相符,
		// 发货速度 read back as 2.0/1.0/3.0.
		assertEquals("2.0/1.0/3.0", server().storeRatings("102"));

		// Goods 9 are the walnuts; their comment list must start with the new review, its text and
		// its 4-star rating.
		ShoppingDetailsActivity detail = Robolectric.buildActivity(ShoppingDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShoppingDetailsActivity.class).putExtra("goodsId", "9"))
				.setup().get();
		waitFor(() -> text(detail, R.id.goods_name).length() > 0);
		detail.findViewById(R.id.viewComment).performClick();
		Activity comments = next(detail);
		ListView list = comments.findViewById(R.id.comment_list);
		waitFor(() -> list.getChildCount() > 0);
		assertShows(list.getChildAt(0), "匿名\n果仁饱满\n");
		assertEquals(4f, ((RatingBar) list.getChildAt(0).findViewById(R.id.ratingBar1)).getRating(), 0f);
	}
}
