/*
 * End-to-end account tests that build real activities with Robolectric, type into their fields,
 * click their buttons and then check toasts, screen text and the stored user preferences. Wherever
 * a reply comes from the backend, the test waits on a condition instead of asserting at once. The
 * scenarios are logging in, registering and recovering a password by SMS code, changing the
 * password, the My Center panels and log-out, clearing cached category pictures, the help pages
 * and the update download.
 */
package com.peltaria.ipoplarec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.peltaria.ipoplarec.Service.UpdateService;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.ui.AlterPasswordActivity;
import com.peltaria.ipoplarec.ui.HelpActivity;
import com.peltaria.ipoplarec.ui.LoginActivity;
import com.peltaria.ipoplarec.ui.MainActivity;
import com.peltaria.ipoplarec.ui.MyCenterActivity;
import com.peltaria.ipoplarec.ui.RegisterActivityNew;
import com.peltaria.ipoplarec.ui.ShoppingDetailsActivity;
import com.peltaria.tutechan.R;

public class AccountTest extends AppTestBase {

	/**
	 * A successful login must finish the login screen and save the user name; My Center then shows
	 * the nickname, points and balance the backend holds for this account.
	 */
	@Test
	public void logInStoresKeyAndMyCenterShowsTheMember() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, "test", "123456");
		// The login reply arrives later, so the preference is checked only after the screen has
		// finished.
		waitFor(login::isFinishing);
		assertEquals("test", userInfo().getString("username", ""));
		MyCenterActivity c = myCenter();
		assertEquals("test", text(c, R.id.Nickname));
		assertEquals("积分：100", text(c, R.id.score));
		assertEquals("余额：50.00", text(c, R.id.balance));
	}

	/**
	 * An empty user name or an empty password is refused locally, and toast() reads the message at
	 * once. A wrong password needs the backend's answer, so that case waits for the toast. In
	 * every case the screen stays open and no key is stored.
	 */
	@Test
	public void logInRejectsEmptyFieldsAndWrongPassword() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, "", "123456");
		assertEquals("用户名或密码不能为空", toast());
		logIn(login, "test", "");
		assertEquals("用户名或密码不能为空", toast());
		logIn(login, "test", "654321");
		waitToast("用户名或密码错误");
		assertFalse(login.isFinishing());
		assertFalse(userInfo().contains("key"));
	}

	/**
	 * Registration takes three clicks of the same register button. One sends the phone and SMS
	 * code, which reveals the password field. The next sends the password, which finishes the
	 * screen and logs in as the phone number.
	 */
	@Test
	public void registerFromLoginSetsPasswordAndLogsIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.register).performClick();
		Activity reg = next(login);
		assertTrue(reg instanceof RegisterActivityNew);
		assertEquals("注册", text(reg, R.id.title));
		type(reg, R.id.phone, "13912345678");
		reg.findViewById(R.id.getYanzheng).performClick();
		waitToast("验证短信已发送，请稍等");
		// Uses the code the backend recorded for this phone, so no real SMS is needed.
		type(reg, R.id.yanZhengCode, server().lastSmsCode("13912345678"));
		reg.findViewById(R.id.register).performClick();
		// The password field turns visible only once the code is accepted, and that marks the move
		// to the second step.
		waitFor(() -> reg.findViewById(R.id.password).getVisibility() == View.VISIBLE);
		type(reg, R.id.password, "abc_123");
		reg.findViewById(R.id.register).performClick();
		waitFor(reg::isFinishing);
		assertEquals("13912345678", userInfo().getString("username", ""));
		// the new member's key is accepted by the backend
		assertEquals("积分：0", text(myCenter(), R.id.score));
	}

	/**
	 * Find-password reuses the registration screen under another title. A 10-digit phone is
	 * refused both when sending a code and when submitting, each with its own message, before an
	 * 11-digit phone goes through.
	 */
	@Test
	public void findPasswordChecksPhoneAndCodeThenSetsThePassword() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.foundPassword).performClick();
		Activity reg = next(login);
		assertEquals("找回密码", text(reg, R.id.title));
		type(reg, R.id.phone, "1380013800");
		reg.findViewById(R.id.getYanzheng).performClick();
		assertEquals("请输入正确的手机号码", toast());
		reg.findViewById(R.id.register).performClick();
		assertEquals("请输入11位手机号码", toast());

		type(reg, R.id.phone, "13800138000");
		reg.findViewById(R.id.getYanzheng).performClick();
		waitToast("验证短信已发送，请稍等");
		String code = server().lastSmsCode("13800138000");
		// Chooses a wrong code that can never equal the real one: if the backend sent 000000 it
		// types 111111, otherwise 000000.
		type(reg, R.id.yanZhengCode, code.equals("000000") ? "111111" : "000000");
		reg.findViewById(R.id.register).performClick();
		waitToast("验证码错误");
		type(reg, R.id.yanZhengCode, code);
		reg.findViewById(R.id.register).performClick();
		waitFor(() -> reg.findViewById(R.id.password).getVisibility() == View.VISIBLE);
		type(reg, R.id.password, "newpass1");
		reg.findViewById(R.id.register).performClick();
		waitFor(reg::isFinishing);
		// Resetting by this phone logs in as the account that owns it, test, and the last login
		// uses the new password.
		assertEquals("test", userInfo().getString("username", ""));
		login("test", "newpass1");
	}

	/**
	 * After the change through My Center, the stored session is wiped so the login screen starts
	 * fresh. There the old password must fail and the new one must succeed.
	 */
	@Test
	public void changePasswordFromMyCenterThenOnlyTheNewOneLogsIn() throws Exception {
		login("test", "123456");
		MyCenterActivity c = myCenter();
		c.findViewById(R.id.alterPassword).performClick();
		Activity alter = next(c);
		assertTrue(alter instanceof AlterPasswordActivity);
		type(alter, R.id.password, "123456");
		type(alter, R.id.new_password, "abc654");
		type(alter, R.id.verify_password, "abc654");
		alter.findViewById(R.id.affirm).performClick();
		waitToast("密码修改成功");
		assertTrue(alter.isFinishing());

		// Clears every saved user preference, so the next login starts without a key.
		userInfo().edit().clear().commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, "test", "123456");
		waitToast("用户名或密码错误");
		logIn(login, "test", "abc654");
		waitFor(login::isFinishing);
		assertTrue(userInfo().contains("key"));
	}

	/**
	 * Each case row is old password, new password, confirmation and the expected toast. All are
	 * refused locally, so toast() reads each message at once. The last step sends a wrong old
	 * password, which the backend refuses while the screen stays open.
	 */
	@Test
	public void changePasswordChecksFieldsAndOldPassword() throws Exception {
		String key = login("test", "123456");
		// The key from the login is passed as an intent extra, so the screen is built without
		// going through My Center.
		Activity alter = Robolectric.buildActivity(AlterPasswordActivity.class,
				new Intent().putExtra("key", key)).setup().get();
		String[][] cases = { { "", "abc654", "abc654", "请输入旧密码" }, { "123456", "", "abc654", "请输入新密码" },
				{ "123456", "abc654", "", "请输入确认密码" }, { "123456", "abc65", "abc65", "密码不能小于6位" },
				{ "123456", "abc654", "abc655", "确认密码不一致" } };
		for (String[] c : cases) {
			type(alter, R.id.password, c[0]);
			type(alter, R.id.new_password, c[1]);
			type(alter, R.id.verify_password, c[2]);
			alter.findViewById(R.id.affirm).performClick();
			assertEquals(c[3], toast());
		}
		// new_password still holds abc654 from the last case, so only the old password and the
		// confirmation are typed again.
		type(alter, R.id.password, "000000");
		type(alter, R.id.verify_password, "abc654");
		alter.findViewById(R.id.affirm).performClick();
		waitToast("原密码错误");
		assertFalse(alter.isFinishing());
	}

	/**
	 * Tab 3 of the main screen is My Center. Logged out, it shows only the logged-out panel. After
	 * a login and one goods page viewed and favourited, both counts read 1.
	 */
	@Test
	public void myCenterPanelsCountsHistoryAndLogOut() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getTabHost().setCurrentTab(3);
		Activity out = currentTab(main);
		assertTrue(out instanceof MyCenterActivity);
		assertEquals(View.VISIBLE, out.findViewById(R.id.unLogin).getVisibility());
		assertEquals(View.GONE, out.findViewById(R.id.yesLogin).getVisibility());

		login("test", "123456");
		// a goods page viewed and favourited leaves a footprint and a favourite
		final Activity goods = open(new Intent(RuntimeEnvironment.getApplication(), ShoppingDetailsActivity.class)
				.putExtra("goodsId", "8"));
		waitFor(() -> text(goods, R.id.goods_name).length() > 0);
		goods.findViewById(R.id.favorites).performClick();
		waitToast("添加收藏成功");

		MyCenterActivity c = myCenter();
		assertEquals(View.GONE, c.findViewById(R.id.unLogin).getVisibility());
		assertEquals("我的收藏：1", text(c, R.id.favorites));
		assertEquals("我的足迹：1", text(c, R.id.footprint));

		// Clearing history must reset the footprint count on this screen and again when My Center
		// is fetched anew.
		c.findViewById(R.id.clear_history).performClick();
		assertEquals("浏览历史已清除", toast());
		assertEquals("我的足迹：0", text(c, R.id.footprint));
		assertEquals("我的足迹：0", text(myCenter(), R.id.footprint));

		// Log-out asks for confirmation, then switches back to the logged-out panel and removes
		// the saved key.
		c.findViewById(R.id.exit).performClick();
		confirm("确定要退出登录？");
		assertEquals("已退出登录！", toast());
		assertEquals(View.VISIBLE, c.findViewById(R.id.unLogin).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.yesLogin).getVisibility());
		assertFalse(userInfo().contains("key"));
	}

	/**
	 * Opening the category tab downloads category pictures into a folder on external storage and
	 * caches the category JSON in the cateData preferences. Clearing pictures from My Center must
	 * remove that folder and empty the cached text.
	 */
	@Test
	public void clearPictureCacheDeletesTheCategoryPictures() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getTabHost().setCurrentTab(1);
		currentTab(main);
		final File dir = new File(Environment.getExternalStorageDirectory(), Constant.DATA_CATE_NAME);
		// Waiting for image8.jpg makes sure the downloads have run before the cache is cleared.
		waitFor(() -> new File(dir, "image8.jpg").exists());
		SharedPreferences cate = RuntimeEnvironment.getApplication().getSharedPreferences("cateData",
				Context.MODE_PRIVATE);
		assertTrue(cate.getString("cate_data", "").length() > 0);

		MyCenterActivity c = myCenter();
		c.findViewById(R.id.clear_pic).performClick();
		assertEquals("缓存图片已清除", toast());
		assertFalse(new File(dir, "image0.jpg").exists());
		assertFalse(dir.exists());
		assertEquals("", cate.getString("cate_data", ""));
	}

	/**
	 * Help and About open the same HelpActivity, told apart only by the title and the asset page
	 * its WebView loads.
	 */
	@Test
	public void helpAndAboutPagesOpenTheirAssets() throws Exception {
		MyCenterActivity c = myCenter();
		int[] buttons = { R.id.help, R.id.about };
		String[][] pages = { { "在线帮助", "help.html" }, { "关于我们", "about.html" } };
		for (int i = 0; i < 2; i++) {
			c.findViewById(buttons[i]).performClick();
			Activity help = next(c);
			assertTrue(help instanceof HelpActivity);
			assertEquals(pages[i][0], text(help, R.id.title));
			assertEquals("file:///android_asset/" + pages[i][1],
					shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
		}
	}

	/**
	 * An update is offered at start-up and again from My Center. Accepting starts UpdateService
	 * with the apk URL, which My Center also saves as download_url. Running the service then
	 * downloads the file and opens the package installer on it.
	 */
	@Test
	public void newerVersionIsOfferedAtStartAndFromMyCenterAndItsApkOpensTheInstaller() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		confirm("发现新版本，是否更新？");
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
		String url = "http://www.shop-backend.example/download/shop-1.1.apk";
		assertEquals(url, started.getStringExtra("url"));

		MyCenterActivity c = myCenter();
		c.findViewById(R.id.update).performClick();
		confirm("发现新版本，是否更新？");
		Intent update = shadowOf(c).getNextStartedService();
		assertEquals(url, update.getStringExtra("url"));
		assertEquals(url, c.getSharedPreferences(Constant.SHARE_NAME, Context.MODE_PRIVATE)
				.getString("download_url", ""));

		final UpdateService service = Robolectric.buildService(UpdateService.class, update).create().get();
		// Robolectric only records a service start from an activity, so the service is created
		// here and its start command called directly.
		service.onStartCommand(update, 0, 1);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("shop-1.1.apk", apk.getName());
		// The length check shows the whole download, 4096 bytes here, was written before the
		// installer was started.
		assertEquals(4096, apk.length());
	}
}
