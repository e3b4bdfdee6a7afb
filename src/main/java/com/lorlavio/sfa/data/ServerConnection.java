/*
 * Wraps HttpURLConnection for calls to the get and set endpoints whose URLs App supplies. get puts
 * the function, user id and session into the query and sends no body. post puts only the function
 * into the query and sends the caller's form body. Both go through call, which returns the whole
 * answer as UTF-8 text or throws.
 */
package com.lorlavio.sfa.data;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.datadefs.ResponseContainer;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * get.php and set.php calls of the workers other than DataLoader: the user id and the session go
 * with every call, and an {"error":...} answer is thrown as a ServerException.
 */
final class ServerConnection {

	/**
	 * Carries the server's numeric error code beside the message, so a caller catching IOException
	 * can still read it.
	 */
	static class ServerException extends IOException {
		final int code;

		ServerException(int code, String text) {
			super("Serwer zwrocil error " + code + ": " + text);
			this.code = code;
		}
	}

	private ServerConnection() {
	}

	static String encode(String value) {
		try {
			// A null value is sent as an empty parameter; UTF-8 is always supported in Java, so
			// the catch does not run in practice.
			return URLEncoder.encode(value != null ? value : "", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The user and session parameters.
	 */
	static String credentials() {
		return "user_id=" + App.getLoginUser().id + "&session_id=" + encode(App.getSessionId());
	}

	/**
	 * params is appended as it is, so it must begin with & and hold values that are already
	 * encoded.
	 */
	static String get(String function, String params) throws IOException {
		return call(App.getUrlGet() + "?f=" + function + "&ph=" + App.getLoginUser().id + "&session_id="
				+ encode(App.getSessionId()) + params, null);
	}

	/**
	 * Posts a form body (name=value&...) to set.php.
	 */
	static String post(String function, String body) throws IOException {
		return call(App.getUrlSet() + "?f=" + function, body);
	}

	private static String call(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(DataLoader.CONN_TIMEOUT_MILLIS);
			conn.setReadTimeout(DataLoader.CONN_TIMEOUT_MILLIS);
			conn.setUseCaches(false);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200 throws before the body is read.
			int rc = conn.getResponseCode();
			if (rc != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP response code: " + rc);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0)
				page.write(buf, 0, len);
			in.close();
			String text = page.toString("UTF-8");
			// Only an answer longer than ten characters whose first ten hold the error marker is
			// parsed as an error; any other answer is returned unchanged.
			if (text.length() > 10 && text.substring(0, 10).contains(DataLoader.ERROR)) {
				ResponseContainer container = new Gson().fromJson(text, ResponseContainer.class);
				throw new ServerException(container.error.code, container.error.text);
			}
			return text;
		} finally {
			// Runs on success and on every throw, and releases the connection.
			conn.disconnect();
		}
	}
}
