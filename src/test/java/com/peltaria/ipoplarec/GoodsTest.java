/*
 * Checks the goods detail page and the shop page against the backend that AppTestBase serves. The
 * detail tests cover the shown goods data, picture dots, spec switching, count limits, the
 * group-buy countdown and the visited-goods record kept through FinalDb. They also follow the
 * links to reviews, body text, shop and recommended goods. The shop tests cover paging of its
 * goods, dialling, routing from a location given by system properties, and favouriting with and
 * without a login.
 */
package com.peltaria.ipoplarec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.ipoplarec.ui.CommentViewActivity;
import com.peltaria.ipoplarec.ui.LoginActivity;
import com.peltaria.ipoplarec.ui.ShopActivity;
import com.peltaria.ipoplarec.ui.ShoppingDetailActivity;
import com.peltaria.ipoplarec.ui.ShoppingDetailsActivity;
import com.peltaria.tutechan.R;

/** The goods detail page and the shop page. */
public class GoodsTest extends AppTestBase {
	@After
	public void clearLocation() {
		System.clearProperty("location.latitude");
		System.clearProperty("location.longitude");
	}

	/**
	 * A null remainTime puts no remain_time extra on the intent; a value goes in as a long. The
	 * wait ends on a shown name or on a toast, so unknown goods return too.
	 */
	private static Activity detail(String goodsId, Long remainTime) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShoppingDetailsActivity.class).putExtra("goodsId", goodsId);
		if (remainTime != null) {
			i.putExtra("remain_time", (long) remainTime);
		}
		final Activity a = open(i);
		waitFor(() -> text(a, R.id.goods_name).length() > 0 || toast() != null);
		return a;
	}

	private static Activity shop(String shopId) throws Exception {
		final Activity a = open(new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class).putExtra("shopid", shopId));
		// Waits for both the shop's name and at least one of its goods, which arrive separately.
		waitFor(() -> text(a, R.id.shop_name).length() > 0 && list(a).getCount() > 0);
		return a;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.shop_listView);
	}

	private static Intent started(Activity a) {
		// Takes the next started intent off the shadow's queue, so a second call sees the one
		// after it, or null.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void detailShowsGoodsPicksSpecCountsAndKeepsTheVisit() throws Exception {
		Activity a = detail("1", null);
		assertEquals("红富士苹果 2.5kg", text(a, R.id.goods_name));
		assertEquals("￥29.90", text(a, R.id.price));
		assertEquals("原价：￥39.90", text(a, R.id.original_price));
		assertEquals("(已售320件)", text(a, R.id.sold));
		assertEquals("库存：200", text(a, R.id.stock));
		assertEquals(View.GONE, a.findViewById(R.id.remain_time).getVisibility());
		// two pictures, one dot each; the shown picture's dot is lit
		ViewGroup dots = (ViewGroup) a.findViewById(R.id.yuanDianLayout);
		assertEquals(2, dots.getChildCount());
		((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1);
		// After paging to picture 1, dot 0 is drawn unlit and dot 1 lit.
		assertEquals(R.drawable.yuandian, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.yuandian1, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());

		// 品种 嘎啦 with 重量 2.5kg is goods 3
		find(a.findViewById(R.id.spec), "嘎啦").performClick();
		assertEquals("嘎啦苹果 2.5kg", text(a, R.id.goods_name));
		assertEquals("￥25.90", text(a, R.id.price));

		a.findViewById(R.id.add).performClick();
		a.findViewById(R.id.add).performClick();
		a.findViewById(R.id.minus).performClick();
		// Starting from 1: +1 +1 −1 = 2.
		assertEquals("2", text(a, R.id.count));

		// Exactly one visited goods is stored, the one opened (id 1), even though the spec then
		// switched the page to goods 3.
		List<Goods> footprints = FinalDb.create(a).findAll(Goods.class);
		assertEquals(1, footprints.size());
		assertEquals("1", footprints.get(0).getId());
		assertEquals("红富士苹果 2.5kg", footprints.get(0).getName());
		assertTrue(footprints.get(0).getPicurl().endsWith("/img/g1.png"));
	}

	@Test
	public void detailOpensReviewsBodyShopAndRecommendedGoods() throws Exception {
		Activity a = detail("1", null);

		a.findViewById(R.id.viewComment).performClick();
		// Each link on the page opens a new activity; next reads the one just started.
		Activity comments = next(a);
		assertTrue(comments instanceof CommentViewActivity);
		String shown = texts(comments);
		assertTrue(shown, shown.contains("alice") && shown.contains("很甜，包装也好。"));
		assertTrue(shown, shown.contains("匿名") && shown.contains("个头均匀。"));

		a.findViewById(R.id.shopDetail).performClick();
		final Activity body = next(a);
		assertTrue(body instanceof ShoppingDetailActivity);
		final WebView web = (WebView) body.findViewById(R.id.goods_web);
		// The body text is loaded into the WebView as data with a base URL; the wait ends once
		// that load has happened.
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("烟台红富士，脆甜多汁。"));

		a.findViewById(R.id.shopIv).performClick();
		Activity shop = next(a);
		assertTrue(shop instanceof ShopActivity);
		final Activity s = shop;
		waitFor(() -> text(s, R.id.shop_name).length() > 0);
		assertEquals("鲜果农庄", text(s, R.id.shop_name));

		AdapterView<?> like = (AdapterView<?>) a.findViewById(R.id.goods_commend);
		String likedName = ((TextView) like.getChildAt(0).findViewById(R.id.name)).getText().toString();
		// The recommended goods opened must be the one whose name the list showed.
		like.performItemClick(like.getChildAt(0), 0, 0);
		Activity liked = next(a);
		waitFor(() -> text(liked, R.id.goods_name).length() > 0);
		assertEquals(likedName, text(liked, R.id.goods_name));
	}

	@Test
	public void specStillPicksThisGoodsAfterARecommendedOneWasOpened() throws Exception {
		ActivityController<ShoppingDetailsActivity> c = Robolectric.buildActivity(ShoppingDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShoppingDetailsActivity.class).putExtra("goodsId", "1")).setup();
		final Activity a = c.get();
		waitFor(() -> text(a, R.id.goods_name).length() > 0);
		AdapterView<?> like = (AdapterView<?>) a.findViewById(R.id.goods_commend);
		like.performItemClick(like.getChildAt(0), 0, 0);
		// Paused as it would be when the recommended page comes to the front.
		c.pause();
		ActivityController<ShoppingDetailsActivity> l = Robolectric.buildActivity(ShoppingDetailsActivity.class,
				shadowOf(a).getNextStartedActivity()).setup();
		final ShoppingDetailsActivity liked = l.get();
		waitFor(() -> text(liked, R.id.goods_name).length() > 0);
		c.resume();
		// Back on the first page, the spec still switches within goods 1's own specs.
		find(a.findViewById(R.id.spec), "嘎啦").performClick();
		assertEquals("嘎啦苹果 2.5kg", text(a, R.id.goods_name));
		assertEquals("￥25.90", text(a, R.id.price));

		// the recommended page is left while its reload is under way, and its reply comes after
		c.pause();
		liked.onRefresh();
		l.pause();
		c.resume();
		// The recommended page's reply lands while the first page is in front again; the spec pick
		// after it must still act on goods 1.
		waitFor(() -> !((SwipeRefreshLayout) liked.findViewById(R.id.swipe_ly)).isRefreshing());
		find(a.findViewById(R.id.spec), "红富士").performClick();
		assertEquals("红富士苹果 2.5kg", text(a, R.id.goods_name));
	}

	@Test
	public void countStaysWithinOneTo99AndGroupBuyTimeCountsDown() throws Exception {
		// 3725000 ms = 1 h 2 min 5 s, so the countdown shows 01：02：05 or a second or so less.
		Activity a = detail("5", 3725000L);
		assertEquals(View.VISIBLE, a.findViewById(R.id.remain_time).getVisibility());
		assertTrue(text(a, R.id.remain_time), text(a, R.id.remain_time).matches("01：02：0\\d"));
		a.findViewById(R.id.minus).performClick();
		// The count never goes below 1.
		assertEquals("1", text(a, R.id.count));
		for (int i = 0; i < 100; i++) {
			a.findViewById(R.id.add).performClick();
		}
		// A hundred adds from 1 stop at 99.
		assertEquals("99", text(a, R.id.count));

		Activity ended = detail("5", 0L);
		// A remain time of 0 shows the ended text instead of a countdown.
		assertEquals("活动结束", text(ended, R.id.remain_time));
	}

	@Test
	public void unknownGoodsShowsTheBackendError() throws Exception {
		Activity a = detail("999", null);
		assertEquals("商品不存在", toast());
		assertEquals("", text(a, R.id.goods_name));
		// A failed load records no visited goods.
		assertEquals(0, FinalDb.create(a).findAll(Goods.class).size());
	}

	@Test
	public void shopShowsDetailsPagesItsGoodsDialsAndNavigates() throws Exception {
		System.setProperty("location.latitude", "30.2741");
		System.setProperty("location.longitude", "120.1551");
		final Activity a = shop("1001");
		assertEquals("鲜果农庄", text(a, R.id.shop_name));
		// 4.8 on a bar of half stars
		assertEquals(4.8f, ((RatingBar) a.findViewById(R.id.shop_score)).getRating(), 0.25f);
		assertEquals("浙江 杭州市 西湖区 龙井路18号", text(a, R.id.address));

		// nine goods, eight a page; another shop of one page shown meanwhile does not end them
		assertEquals(8, list(a).getCount());
		// Opening shop 1003, one page long, must not end the paging of shop 1001.
		shop("1003");
		scrollToEnd(list(a));
		// Scrolling to the end fetches the second page: 8 + 1 = 9.
		waitFor(() -> list(a).getCount() == 9);
		scrollToEnd(list(a));
		// A further scroll finds no more pages, says so, and adds nothing.
		assertEquals("没有更多了", toast());
		settle();
		assertEquals(9, list(a).getCount());

		a.findViewById(R.id.phone_call).performClick();
		Intent dial = started(a);
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		// Dialling opens the shop's number as a tel: URI with ACTION_VIEW.
		assertEquals("tel:0571-88880001", dial.getDataString());

		a.findViewById(R.id.location).performClick();
		String route = started(a).getDataString();
		// The route's origin comes from the location system properties set above, its destination
		// from the shop.
		assertTrue(route, route.contains("origin=latlng:30.2741,120.1551"));
		assertTrue(route, route.contains("destination=latlng:30.233,120.123"));
	}

	@Test
	public void shopWithoutPhoneOrPlaceSaysSo() throws Exception {
		Activity a = shop("1003");
		a.findViewById(R.id.phone_call).performClick();
		assertEquals("该商家没有留下电话", toast());
		a.findViewById(R.id.location).performClick();
		assertEquals("没有目的地", toast());
		// Neither tap started anything.
		assertNull(started(a));
	}

	@Test
	public void favouritingTheShopNeedsLoginThenMarksItOnce() throws Exception {
		final Activity a = shop("1002");
		a.findViewById(R.id.favorites).performClick();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("您还未登录，请先登录！", ((TextView) prompt.findViewById(R.id.hintContent)).getText().toString());
		prompt.findViewById(R.id.yes).performClick();
		// Without a login, the prompt's yes button starts LoginActivity.
		assertEquals(LoginActivity.class.getName(), started(a).getComponent().getClassName());

		login("test", "123456");
		a.findViewById(R.id.favorites).performClick();
		waitFor(() -> "已收藏".equals(text(a, R.id.favorites)));
		assertEquals("添加收藏成功", toast());
		a.findViewById(R.id.favorites).performClick();
		// A second tap is answered on the page itself, with a different toast from the backend's.
		assertEquals("该商家已收藏", toast());

		// a new visit does not know it, the backend says so
		final Activity again = shop("1002");
		again.findViewById(R.id.favorites).performClick();
		waitFor(() -> "已收藏".equals(text(again, R.id.favorites)));
		// A fresh page does not know of the earlier favourite; the backend refuses the repeat, and
		// the button still ends up marked.
		assertEquals("您已经收藏了该商品", toast());
	}
}
