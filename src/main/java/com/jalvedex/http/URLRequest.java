/*
 * Builds one HTTP call and carries its answer. The caller sets url and options and adds post
 * params, then start queues the request on the engine's dispatcher, whose worker calls perform.
 * perform adds the session key, writes any post body, reads a 200 body into data (and into
 * saveFile) and reports through the delegate. cancel can stop it at any point before the delegate
 * runs, and the same object can be started again, since start clears canceled.
 */
package com.jalvedex.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.jalvedex.base.EngineManager;
import com.jalvedex.base.GameConstants;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * An HTTP request run by the {@link WebDispatcher}: GET, or POST when post params were added
 * (form-urlencoded; multipart/form-data when a param is binary). With requireSid the session key
 * goes along as the "sid" query parameter. A dispatchable request calls its delegate on the UI
 * thread, any other on the worker thread. A failure reports the HTTP status (not 200), or
 * STATUS_IO_ERROR.
 */
public class URLRequest {
	/** The failure status when no answer came, or it could not be read or saved. */
	public static final int STATUS_IO_ERROR = -1;

	public URL url;
	/**
	 * The answer body after a 200. setData also records its length for toString.
	 */
	public byte[] data;
	/**
	 * When set, a 200 body is also written to this file, and a failed write makes the request
	 * fail.
	 */
	public File saveFile;
	public boolean requireSid = true;
	public boolean dispatchable = false;
	public int connectTimeout = GameConstants.K_HTTP_CONNECTION_TIMEOUT;
	public int readTimeout = GameConstants.K_HTTP_CONNECTION_TIMEOUT;

	/**
	 * Passed to setUseCaches, so the default false bypasses the HTTP cache.
	 */
	private boolean cacheable = false;
	private int dataLength;
	private RequestDelegate delegate;
	/**
	 * volatile because cancel runs on the caller's thread, while perform and callDelegate read the
	 * flag on a worker or the UI thread.
	 */
	private volatile boolean canceled = false;
	private WebDispatcher dispatcher;
	private final ArrayList<PostParam> params = new ArrayList<PostParam>(4);

	public URLRequest() {
	}

	public URLRequest(URL url, boolean cacheable) {
		this.url = url;
		this.cacheable = cacheable;
	}

	public void setDelegate(RequestDelegate delegate) {
		this.delegate = delegate;
	}

	public void setRequireSid(boolean requireSid) {
		this.requireSid = requireSid;
	}

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}

	public void setDispatchable(boolean dispatchable) {
		this.dispatchable = dispatchable;
	}

	public URL getUrl() {
		return url;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] bytes) {
		data = bytes;
		setDataLength(bytes == null ? 0 : bytes.length);
	}

	public void setDataLength(int length) {
		dataLength = length;
	}

	public Bitmap getBitmap() {
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public void addPostParam(String name, Object value) {
		addPostParam(name, value, 0);
	}

	/** type 0 is a text field; any other type (or a byte[] value) is sent as a binary part. */
	public void addPostParam(String name, Object value, int type) {
		params.add(new PostParam(name, value, type));
	}

	/** Queues the request; an urgent one goes ahead of the requests already waiting. */
	public void start(boolean urgent) {
		// Resets canceled, so a request cancelled earlier can be queued again. The dispatcher
		// ignores a request that is already waiting.
		canceled = false;
		dispatcher = EngineManager.getDispatcher();
		dispatcher.dispatch(this, urgent);
	}

	public void cancel() {
		// Once the request is running, this flag makes perform drop the body and skip the
		// delegate; while it still waits, remove takes it out of the queue.
		canceled = true;
		if (dispatcher != null)
			dispatcher.remove(this);
	}

	/** Runs on a worker thread of the dispatcher. */
	void perform() {
		// A request cancelled between queueing and running does no network work.
		if (canceled)
			return;
		// Stays STATUS_IO_ERROR unless a response code is read. A non-200 code, such as 404, is
		// reported as it is.
		int status = STATUS_IO_ERROR;
		boolean ok = false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) connectionUrl().openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setUseCaches(cacheable);
			// Any post param makes the request a POST; with none it stays a GET.
			if (!params.isEmpty())
				writePost(conn);
			status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				byte[] body = IOUtils.dataFromStream(conn.getInputStream());
				// Checked again after the read, so a cancel during the download drops the result
				// without calling the delegate.
				if (canceled)
					return;
				setData(body);
				// A 200 still fails when the body is null, or when saveFile is set and the write
				// fails. The body stays in data either way.
				if (body == null || saveFile != null && !IOUtils.writeBytesToFile(saveFile, body))
					status = STATUS_IO_ERROR;
				else
					ok = true;
			}
		} catch (Exception e) {
			status = STATUS_IO_ERROR;
			LogUtils.w(e, "Failed to load %s", url);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		if (!ok && LogUtils.D)
			LogUtils.d("request failed %d: %s", status, url);
		notifyDelegate(ok, status);
	}

	private void notifyDelegate(final boolean ok, final int status) {
		if (canceled || delegate == null)
			return;
		// The delegate is posted to the UI thread only when dispatchable and the engine is up.
		// Otherwise it runs on the worker thread, where Android forbids touching views.
		if (dispatchable && EngineManager.isInitialized()) {
			EngineManager.runOnUIThread(new Runnable() {
				public void run() {
					callDelegate(ok, status);
				}
			});
		} else {
			callDelegate(ok, status);
		}
	}

	private void callDelegate(boolean ok, int status) {
		// Reads the delegate into a local and checks canceled again, because a posted runnable may
		// run after the request was cancelled or its delegate cleared.
		RequestDelegate d = delegate;
		if (canceled || d == null)
			return;
		if (ok)
			d.requestFinished(this);
		else
			d.requestFailed(this, status);
	}

	private URL connectionUrl() throws IOException {
		String sid = requireSid ? EngineManager.getGameSession().getSessionKey() : null;
		if (LangUtils.isEmpty(sid))
			return url;
		String s = url.toString();
		return new URL(s + (s.indexOf('?') < 0 ? '?' : '&') + "sid=" + Uri.encode(sid));
	}

	private void writePost(HttpURLConnection conn) throws IOException {
		// One binary param makes the whole body multipart; the text params then go as plain
		// form-data parts.
		boolean multipart = false;
		for (PostParam p : params)
			multipart |= p.isBinary();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String contentType;
		if (multipart) {
			// The boundary has a nanoTime hex suffix, so it differs from call to call.
			String boundary = "----JalvedexBoundary" + Long.toHexString(System.nanoTime());
			for (PostParam p : params) {
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.name + "\"";
				// Binary parts get a filename equal to the param name and an octet-stream type;
				// text parts only name the field.
				if (p.isBinary())
					head += "; filename=\"" + p.name + "\"\r\nContent-Type: application/octet-stream";
				body.write(utf8(head + "\r\n\r\n"));
				body.write(p.bytes());
				body.write(utf8("\r\n"));
			}
			body.write(utf8("--" + boundary + "--\r\n"));
			contentType = "multipart/form-data; boundary=" + boundary;
		} else {
			// Form encoding: for example, params a=1 and b="x y" give a=1&b=x%20y.
			StringBuilder sb = new StringBuilder();
			for (PostParam p : params) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(Uri.encode(p.name)).append('=').append(Uri.encode(p.text()));
			}
			body.write(utf8(sb.toString()));
			contentType = "application/x-www-form-urlencoded; charset=UTF-8";
		}
		// The whole body is built in memory first, so its exact length can set the fixed
		// Content-Length.
		byte[] bytes = body.toByteArray();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", contentType);
		conn.setFixedLengthStreamingMode(bytes.length);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return dataLength > 0 ? url + " (" + dataLength + " bytes)" : String.valueOf(url);
	}

	private static class PostParam {
		final String name;
		final Object value;
		final int type;

		PostParam(String name, Object value, int type) {
			this.name = name;
			this.value = value;
			this.type = type;
		}

		boolean isBinary() {
			// A byte[] value is binary even with type 0.
			return type != 0 || value instanceof byte[];
		}

		String text() {
			// A null value is sent as an empty string.
			return value == null ? "" : value.toString();
		}

		byte[] bytes() {
			return value instanceof byte[] ? (byte[]) value : utf8(text());
		}
	}

	/**
	 * For each run that isn't cancelled and has a delegate, exactly one of the two is called.
	 * requestFailed gets the HTTP status or STATUS_IO_ERROR.
	 */
	public interface RequestDelegate {
		void requestFailed(URLRequest request, int statusCode);

		void requestFinished(URLRequest request);
	}
}
