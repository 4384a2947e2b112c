/*
 * Covers the group-buy and article screens. For group buys: the list opened from My Center with
 * its countdowns, paging and refresh, and PromotionalAdapter on its own with made-up sales. For
 * articles: the tabs with paging, the detail view, the local copy used offline, and recovery from
 * a malformed reply and from failed requests. groupBuy, list and articles are lookups the tests
 * share. offline and hold change the network for a stretch, and each test turns the network back
 * on in finally so later tests start online.
 */
package com.peltaria.ipoplarec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Closeable;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.peltaria.ipoplarec.adapter.PromotionalAdapter;
import com.peltaria.ipoplarec.entity.PromotionalGoods;
import com.peltaria.ipoplarec.ui.ArticleActivity;
import com.peltaria.ipoplarec.ui.ArticleDetailActivity;
import com.peltaria.ipoplarec.ui.MyCenterActivity;
import com.peltaria.ipoplarec.ui.PromotionalActivity;
import com.peltaria.ipoplarec.ui.ShoppingDetailsActivity;
import com.peltaria.tutechan.R;

/** Group-buy goods and articles. */
public class PromotionArticleTest extends AppTestBase {
	/**
	 * Opens the group-buy screen as a user does, through My Center's rob view, and returns only
	 * once the list has rows.
	 */
	private static Activity groupBuy() throws Exception {
		Activity center = Robolectric.buildActivity(MyCenterActivity.class).setup().get();
		center.findViewById(R.id.rob).performClick();
		final Activity a = next(center);
		assertTrue(a instanceof PromotionalActivity);
		waitFor(() -> list(a, R.id.listview).getCount() > 0);
		return a;
	}

	private static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/** The list of the article tab for category acId. */
	private static ListView articles(FragmentActivity a, int acId) {
		// Article tabs are fragments whose "hello" argument holds the category id; the first match
		// gives that tab's list.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f.getArguments().getInt("hello") == acId) {
				return (ListView) f.getView().findViewById(R.id.fragment_listView);
			}
		}
		throw new AssertionError("no tab for category " + acId);
	}

	@Test
	public void groupBuyListsItemsWithCountdownsAndOpensGoodsWithTimeLeft() throws Exception {
		Activity a = groupBuy();
		ListView list = list(a, R.id.listview);
		// The first page shows 6 of the running sales.
		assertEquals(6, list.getCount());
		// Row 0 is read from the drawn children. Row 5 is built through the adapter's getView
		// because it need not be drawn on screen. The countdown only has to start with 01：5, which
		// leaves room for seconds passing after the load.
		String row = texts(list.getChildAt(0));
		// goods 1 at 19.90 instead of 29.90, 56 bought, two hours left
		assertTrue(row, row.contains("红富士苹果 2.5kg\n¥19.90\n¥29.90\n已抢购 56 件\n01：5"));
		// goods 13 has no buyer count
		assertTrue(texts(list.getAdapter().getView(5, null, list)).contains("湘西腊肉 500g\n¥32.00\n¥42.00\n已抢购 100 件"));

		// Clicking a sale opens its goods, where the remaining time shows in the same 01：5x：xx
		// form.
		list.performItemClick(list.getChildAt(0), 0, 0);
		final Activity goods = next(a);
		assertTrue(goods instanceof ShoppingDetailsActivity);
		waitFor(() -> ((TextView) goods.findViewById(R.id.goods_name)).length() > 0);
		assertEquals("红富士苹果 2.5kg", ((TextView) goods.findViewById(R.id.goods_name)).getText().toString());
		TextView left = (TextView) goods.findViewById(R.id.remain_time);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertTrue(left.getText().toString(), left.getText().toString().matches("01：5\\d：\\d\\d"));
	}

	@Test
	public void groupBuyPagesToTheEndAndRefreshStartsAgain() throws Exception {
		final PromotionalActivity a = (PromotionalActivity) groupBuy();
		final ListView list = list(a, R.id.listview);
		// eight running sales, six a page; a next page that failed comes with the next scroll
		offline(true);
		try {
			scrollToEnd(list);
			waitFor(() -> "网络连接失败，请检查网络".equals(toast()));
		} finally {
			offline(false);
		}
		scrollToEnd(list);
		waitFor(() -> list.getCount() == 8);
		// Goods of both the last page and the first are listed, and a further scroll only toasts.
		// The count is still 8 after settling, so no page was appended twice.
		scrollToEnd(list);
		assertTrue(texts(list).contains("土蜂蜜 500g"));
		assertTrue(texts(list).contains("红富士苹果 2.5kg"));
		assertEquals("没有更多了", toast());
		settle();
		assertEquals(8, list.getCount());

		// Refresh returns to page 1 (6 rows), and paging then works again from there.
		a.onRefresh();
		waitFor(() -> list.getCount() == 6);
		scrollToEnd(list);
		waitFor(() -> list.getCount() == 8);
	}

	@Test
	public void groupBuyRowsBuiltAgainKeepTheirTimeAndEndedSalesStayEnded() throws Exception {
		// a sale over before its row is first built, and goods 1 in two sales of one page, 5 s left
		List<PromotionalGoods> sales = Arrays.asList(sale("9", "100"), sale("1", "105"), sale("1", "105"));
		// Each row is built once first, as a list would build it. The adapter's timer is cancelled
		// at the end so it stops ticking after the test.
		PromotionalAdapter adapter = new PromotionalAdapter(RuntimeEnvironment.getApplication(), sales);
		for (int i = 0; i < 3; i++) {
			adapter.getView(i, null, null);
		}
		// Building row 0 again must still show the ended text, not a countdown.
		assertEquals("活动结束", rob(adapter.getView(0, null, null)));
		// Ten seconds on the main looper pass goods 1's 5 s; rebuilding row 1 must then show it
		// ended instead of restarting its count.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("活动结束", rob(adapter.getView(1, null, null)));
		adapter.timer.cancel();
	}

	private static PromotionalGoods sale(String goodsId, String endTime) {
		// Only goodsId and endTime vary between the sales built here.
		return new PromotionalGoods(goodsId, "1001", "", "goods " + goodsId, "1.00", "2.00", "0", endTime, "1", "100");
	}

	private static String rob(View row) {
		return ((TextView) row.findViewById(R.id.rob)).getText().toString();
	}

	@Test
	public void articleTabsListPagesAndOpenAnArticle() throws Exception {
		// The screen first fetches its categories, then one article list per tab; waiting on tabs
		// 1 and 2 makes sure both lists arrived.
		final FragmentActivity a = Robolectric.buildActivity(ArticleActivity.class).setup().get();
		waitFor(() -> articles(a, 1).getCount() == 2 && articles(a, 2).getCount() > 0);
		String tabs = texts(a.findViewById(R.id.tabStrip));
		assertEquals("购物指南\n特产资讯\n网站公告\n", tabs);

		// newest first
		ListView guide = articles(a, 1);
		String first = texts(guide.getChildAt(0));
		// A row shows the title followed by the intro.
		assertTrue(first, first.startsWith("下单与支付流程\n选好商品加入购物车"));
		guide.getChildAt(0).performClick();
		final Activity detail = next(a);
		assertTrue(detail instanceof ArticleDetailActivity);
		assertEquals("下单与支付流程", ((TextView) detail.findViewById(R.id.article_title)).getText().toString());
		String time = ((TextView) detail.findViewById(R.id.article_time)).getText().toString();
		// The detail time must be yyyy-MM-dd HH:mm:ss and equal the time shown in the list row.
		assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") && first.contains(time));
		final WebView web = (WebView) detail.findViewById(R.id.article_web);
		// The body is loaded with loadDataWithBaseURL once fetched; the shadow keeps the last such
		// call.
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("选好商品加入购物车，结算时选择收货地址"));

		// ten articles of 特产资讯, eight a page
		final ListView news = articles(a, 2);
		// 8 rows at first, 10 after one more page, then a toast at the end.
		assertEquals(8, news.getCount());
		scrollToEnd(news);
		waitFor(() -> news.getCount() == 10);
		scrollToEnd(news);
		assertEquals("没有更多了", toast());
	}

	@Test
	public void articlesShowFromSqliteWithoutTheNetwork() throws Exception {
		// The first visit, online, fills the local store. The second visit, offline, must show the
		// same tab names and the same rows for category 3.
		final FragmentActivity first = Robolectric.buildActivity(ArticleActivity.class).setup().get();
		waitFor(() -> articles(first, 3).getCount() == 2 && articles(first, 2).getCount() == 8);
		String shown = texts(articles(first, 3));

		offline(true);
		try {
			FragmentActivity again = Robolectric.buildActivity(ArticleActivity.class).setup().get();
			// settle lets the failing requests finish before what the screen shows is read.
			settle();
			assertEquals("购物指南\n特产资讯\n网站公告\n", texts(again.findViewById(R.id.tabStrip)));
			assertEquals(shown, texts(articles(again, 3)));
			// the cache keeps the first page
			assertEquals(8, articles(again, 2).getCount());
		} finally {
			offline(false);
		}
	}

	@Test
	public void articleScreensGetOverABadReplyAndFailedRequests() throws Exception {
		String noNet = "网络连接失败，请检查网络";
		try {
			// a category reply without its list: the dialog closes and says so
			try (Closeable fake = BrowseTest.serve("{\"status\":1,\"datas\":{}}")) {
				Robolectric.buildActivity(ArticleActivity.class).setup();
				waitFor(() -> "数据解析失败".equals(toast()));
				// The loading dialog must close even though parsing failed.
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
			}
			// The controller is kept so the screen can be destroyed later in the test.
			ActivityController<ArticleActivity> c = Robolectric.buildActivity(ArticleActivity.class).setup();
			final FragmentActivity a = c.get();
			waitFor(() -> a.getSupportFragmentManager().getFragments().size() == 3 && articles(a, 1).getCount() == 2
					&& articles(a, 2).getCount() == 8);
			// a next page that failed comes with the next scroll
			final ListView news = articles(a, 2);
			// The page request started by the scroll must fail while hold is open. The warning
			// then shows in the warn_tv two parents above the list.
			ServerSocket hold = hold();
			scrollToEnd(news);
			hold.close();
			waitFor(() -> text((View) news.getParent().getParent(), R.id.warn_tv).equals(noNet));
			// The failed page is asked for again by the next scroll, giving 10 rows.
			offline(false);
			scrollToEnd(news);
			waitFor(() -> news.getCount() == 10);
			// a refresh that fails after its screen has gone
			final View guide = (View) articles(a, 1).getParent().getParent();
			// The refresh listener is read by reflection from the swipe layout's mListener field
			// and called directly. The activity is then destroyed before the request fails, and
			// the tab's view must still show the warning.
			hold = hold();
			((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(guide.findViewById(R.id.id_swipe_ly),
					"mListener")).onRefresh();
			c.pause().stop().destroy();
			hold.close();
			waitFor(() -> text(guide, R.id.warn_tv).equals(noNet));
			// an article opened without a network
			Robolectric.buildActivity(ArticleDetailActivity.class, new Intent().putExtra("articleId", "1")).setup();
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			offline(false);
		}
	}
}
