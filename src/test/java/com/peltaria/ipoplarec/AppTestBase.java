/*
 * Gives the Robolectric UI tests one shared ShopServer that the app reaches through JVM proxy
 * properties, plus helpers that pump the main looper, start activities from intents, log in and
 * read text out of view trees. server() starts the server once per JVM and sets the proxy and
 * trust-store properties. offline and hold change only the proxy port, so they rely on server()
 * having set the rest. The waiting helpers (waitFor, settle, alert, confirm, waitToast) idle the
 * main looper over and over, because the app's HTTP replies are delivered there.
 */
package com.peltaria.ipoplarec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.ShopServer;

/**
 * Runs the app under Robolectric against the backend stand-in, which the JVM's proxy setting puts
 * in front of every http:// and https:// URL the app builds (its certificate trusted). Each test
 * starts from the seeded data, logged out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Static, so one server serves every test class in the JVM. It stays null until the first
	 * server() call.
	 */
	private static ShopServer server;

	protected static ShopServer server() {
		if (server == null) {
			server = ShopServer.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			// An empty list overrides the JDK default, which skips the proxy for localhost and
			// 127.*, so every host the app names goes through the server.
			System.setProperty("http.nonProxyHosts", "");
			System.setProperty("https.proxyHost", "127.0.0.1");
			proxyPort(server.port());
			// Lets HTTPS connections made through the proxy accept the certificate the server
			// presents.
			System.setProperty("javax.net.ssl.trustStore", server.trustStore());
			System.setProperty("javax.net.ssl.trustStorePassword", ShopServer.STORE_PASS);
		}
		return server;
	}

	/** Sends the app's http:// and https:// requests to the proxy on this port of 127.0.0.1. */
	protected static void proxyPort(int port) {
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyPort", String.valueOf(port));
	}

	/** Sends the app's requests to a closed port (as with no network), or back to the backend. */
	protected static void offline(boolean off) throws Exception {
		int port = server().port();
		if (off) {
			// Binding to port 0 takes a free port, and closing it at once leaves nothing listening
			// there. Connections are then refused, as with no network.
			java.net.ServerSocket s = new java.net.ServerSocket(0);
			port = s.getLocalPort();
			s.close();
		}
		proxyPort(port);
	}

	/** Sends the app's requests to a port that takes them and answers none; closing it fails them. */
	protected static java.net.ServerSocket hold() throws Exception {
		// The socket is bound and listening but never accepts, so requests wait unanswered. The
		// caller must close it, which makes them fail.
		java.net.ServerSocket s = new java.net.ServerSocket(0);
		proxyPort(s.getLocalPort());
		return s;
	}

	@Before
	public void resetBackend() {
		server().reset();
	}

	/** Runs the main looper until the condition holds (the app's HTTP replies arrive on it). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 30 s, and the condition is polled every 20 ms.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idle comes before the check, so callbacks that HTTP threads posted since the last
			// round run before the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 30 s");
			}
			Thread.sleep(20);
		}
	}

	/** Lets pending replies arrive for a while, for checks that something did not happen. */
	protected static void settle() throws Exception {
		// 25 rounds of idle plus 20 ms sleep give pending replies about half a second to arrive.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Robolectric's TabHost keeps the tab specs but starts none of their activities; this starts
	 * the current tab's activity from the intent MainActivity gave it, as the real TabHost would.
	 */
	protected static Activity currentTab(android.app.TabActivity main) {
		TabHost.TabSpec spec = shadowOf(main.getTabHost()).getCurrentTabSpec();
		return open(shadowOf(spec).getContentAsIntent());
	}

	/** Starts the activity an explicit intent names, as the system would. */
	protected static Activity open(Intent intent) {
		try {
			// An intent without a component fails here with an exception. setup() takes the
			// activity through create, start and resume, so it is ready to show.
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity that the given one asked for last; fails if it asked for none. */
	protected static Activity next(Activity from) {
		// Reading the intent takes it off the queue, so calling next twice needs two starts.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
		}
		return open(intent);
	}

	/**
	 * Scrolls a list to its end as a user does: lays it out on a screen tall enough to show its
	 * last row, then tells the app's scroll listener that scrolling stopped.
	 */
	protected static void scrollToEnd(AbsListView list) {
		// The 480 by 100000 px exact size makes room for every row, so the last one is laid out
		// when the listener asks what is visible.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 100000);
		// Reads AbsListView's private listener field by reflection. It is null if the app set no
		// listener.
		AbsListView.OnScrollListener l = org.robolectric.util.ReflectionHelpers.getField(list, "mOnScrollListener");
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Brings a started activity back to the front, as when the user returns to it: onPause, then onResume. */
	protected static void returnTo(Activity a) {
		android.app.Instrumentation i = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		i.callActivityOnPause(a);
		i.callActivityOnResume(a);
	}

	/** The text of the last toast shown, or null. */
	protected static String toast() {
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	/** Stores a login as LoginActivity does, with a key the backend stand-in gave. */
	protected static String login(String username, String password) throws Exception {
		// The key comes from datas.key of the login reply. commit() writes synchronously, so an
		// activity built next sees the login.
		String key = api("login", "username", username, "password", password).getJSONObject("datas").getString("key");
		userInfo().edit().putString("key", key).putString("username", username).commit();
		return key;
	}

	/** Opens My Center; with a stored login, waits for the member's data. */
	protected static com.peltaria.ipoplarec.ui.MyCenterActivity myCenter() throws Exception {
		final com.peltaria.ipoplarec.ui.MyCenterActivity c = Robolectric.buildActivity(
				com.peltaria.ipoplarec.ui.MyCenterActivity.class).setup().get();
		// The helper waits only when a key is stored. The score label gaining its prefix shows
		// that the member's reply has been applied.
		if (userInfo().contains("key")) {
			waitFor(() -> text(c, com.peltaria.tutechan.R.id.score).startsWith("积分："));
		}
		return c;
	}

	/** Types a name and password into LoginActivity and taps the login button. */
	protected static void logIn(Activity login, String user, String pass) {
		type(login, com.peltaria.tutechan.R.id.username, user);
		type(login, com.peltaria.tutechan.R.id.password, pass);
		login.findViewById(com.peltaria.tutechan.R.id.login).performClick();
	}

	/** The app's stored login. */
	protected static android.content.SharedPreferences userInfo() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}

	protected static void type(Activity a, int id, String text) {
		((android.widget.EditText) a.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Waits until the latest alert dialog shows the message, and returns it. */
	protected static android.app.AlertDialog alert(final String message) throws Exception {
		// String.valueOf turns a missing message into "null", so a dialog without a message never
		// matches.
		waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(String.valueOf(
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the app's own confirm dialog (MyCenterActivity.myDialog) showing text, and taps its "yes". */
	protected static void confirm(final String text) throws Exception {
		waitFor(() -> {
			android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			// Checking isShowing and that hintContent exists skips closed dialogs and dialogs of
			// other layouts.
			return d != null && d.isShowing() && d.findViewById(com.peltaria.tutechan.R.id.hintContent) != null
					&& text.equals(((TextView) d.findViewById(com.peltaria.tutechan.R.id.hintContent)).getText().toString());
		});
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.peltaria.tutechan.R.id.yes).performClick();
	}

	protected static void waitToast(final String text) throws Exception {
		waitFor(() -> text.equals(toast()));
	}

	/** The TextView under v whose text is the given one, or null. */
	protected static View find(View v, String text) {
		// Depth-first in child order, so the first match wins. A node is checked before its
		// children, and hidden views are searched too.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** The row of a list that shows the text. */
	protected static View row(ViewGroup list, String text) {
		// Only rows attached to the list are searched, so rows scrolled out of view cannot match.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row with " + text + " in:\n" + texts(list));
	}

	/** The texts of the shown TextViews (buttons included) under a view, joined by newlines. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	protected static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	private static void collect(View v, StringBuilder sb) {
		// Hidden or gone views are skipped with their whole subtree. Each non-empty text ends in a
		// newline, so a row showing one name gives "name\n".
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				sb.append(t).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/**
	 * Posts one act/op call with the given form fields (name, value, ...) to the backend stand-in,
	 * as the app would, to set up state a test starts from; returns the reply.
	 */
	protected static org.json.JSONObject api(String actOp, String... fields) throws Exception {
		StringBuilder body = new StringBuilder("client=android");
		// Names go in as given, and values are URL-encoded as UTF-8. A trailing name without a
		// value is dropped by the i + 1 bound. For example, fields "kw","a b" give
		// "client=android&kw=a+b".
		for (int i = 0; i + 1 < fields.length; i += 2) {
			body.append('&').append(fields[i]).append('=').append(java.net.URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		// actOp is appended to URL_ROOT as it stands, so it may carry more query text, such as
		// "goods&op=goods_list". The request goes through the same proxy the app uses.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				com.peltaria.ipoplarec.entity.Constant.URL_ROOT + actOp).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		// The \A delimiter reads the whole reply as one token, so an empty body throws instead of
		// returning.
		return new org.json.JSONObject(new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}
}
