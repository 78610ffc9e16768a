/*
 * Opens a new connection per execute call, writes a form body for a POST, reads the whole response
 * into memory and returns it as an HttpResponse, disconnecting in every case.
 */
package com.netease.urs.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request over HttpURLConnection, so the JVM's and the device's proxy settings apply. A
 * POST sends its body as a form.
 */
public class HttpRequest {

	public enum Type {
		GET,
		POST
	}

	private final Type type;
	private final String url;
	private final String body;

	public HttpRequest(Type type, String url, String body) {
		this.type = type;
		this.url = url;
		this.body = body;
	}

	public Type getType() {
		return type;
	}

	public HttpResponse execute() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// 15 seconds each to connect and for every read; a timeout throws out of execute.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod(type.name());
			// A GET, or a POST with a null body, sends nothing; otherwise the body goes out as
			// UTF-8.
			if (type == Type.POST && body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("utf-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			// Statuses 400 and up are read from the error stream, which can be null and then gives
			// an empty body.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					content.write(buffer, 0, n);
				}
				in.close();
			}
			// Only the body is returned; the status merely chose which stream to read.
			return new HttpResponse(content.toByteArray());
		} finally {
			conn.disconnect();
		}
	}
}
