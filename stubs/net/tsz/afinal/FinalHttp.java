// Stand-in for afinal's FinalHttp: asynchronous HTTP over HttpURLConnection, callbacks on the main thread.
package net.tsz.afinal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class FinalHttp {
	private static final int TIMEOUT = 10000;
	private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

	public void get(String url, AjaxCallBack<? extends Object> callBack) {
		send(url, "GET", null, null, callBack);
	}

	public void post(String url, AjaxCallBack<? extends Object> callBack) {
		send(url, "POST", new AjaxParams(), null, callBack);
	}

	public void post(String url, AjaxParams params, AjaxCallBack<? extends Object> callBack) {
		send(url, "POST", params == null ? new AjaxParams() : params, null, callBack);
	}

	/** Writes the body to exactly target (parent folders created) and hands that File to onSuccess. */
	public void download(String url, String target, AjaxCallBack<File> callBack) {
		send(url, "GET", null, new File(target), callBack);
	}

	@SuppressWarnings("unchecked")
	private void send(final String url, final String method, final AjaxParams params,
			final File target, AjaxCallBack<? extends Object> callBack) {
		final AjaxCallBack<Object> cb = (AjaxCallBack<Object>) callBack;
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(new Runnable() {
			public void run() {
				cb.onStart();
			}
		});
		WORKERS.execute(new Runnable() {
			public void run() {
				Object result;
				int status = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					try {
						conn.setConnectTimeout(TIMEOUT);
						conn.setReadTimeout(TIMEOUT);
						conn.setRequestMethod(method);
						if (params != null) {
							byte[] body = params.toString().getBytes("UTF-8");
							conn.setDoOutput(true);
							conn.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded; charset=UTF-8");
							conn.setFixedLengthStreamingMode(body.length);
							OutputStream out = conn.getOutputStream();
							out.write(body);
							out.close();
						}
						status = conn.getResponseCode();
						if (status >= 300) {
							throw new IOException(("HTTP " + status + " "
									+ (conn.getResponseMessage() == null ? "" : conn.getResponseMessage())).trim());
						}
						InputStream in = conn.getInputStream();
						try {
							result = target == null ? readString(in, conn.getContentType()) : save(in, target);
						} finally {
							in.close();
						}
					} finally {
						conn.disconnect();
					}
				} catch (final Exception e) {
					final int errorNo = status;
					final String msg = status >= 300 ? e.getMessage() : e.getClass().getSimpleName()
							+ (e.getMessage() == null ? "" : ": " + e.getMessage());
					main.post(new Runnable() {
						public void run() {
							cb.onFailure(e, errorNo, msg);
						}
					});
					return;
				}
				final Object body = result;
				main.post(new Runnable() {
					public void run() {
						cb.onSuccess(body);
					}
				});
			}
		});
	}

	private static String readString(InputStream in, String contentType) throws IOException {
		String charset = "UTF-8";
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					charset = part.substring(8).replace("\"", "").trim();
				}
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		copy(in, bytes);
		return new String(bytes.toByteArray(), charset);
	}

	private static File save(InputStream in, File target) throws IOException {
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		File part = new File(target.getPath() + ".part");
		OutputStream out = new FileOutputStream(part);
		try {
			copy(in, out);
		} finally {
			out.close();
		}
		if (target.exists()) {
			target.delete();
		}
		if (!part.renameTo(target)) {
			part.delete();
			throw new IOException("cannot write " + target);
		}
		return target;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
