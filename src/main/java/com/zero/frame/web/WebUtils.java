/*
 * Sends HTTP requests and returns the reply body as a UTF-8 string. doGet appends the url-encoded
 * params to the url. doPost writes them as a form body, or, when any attachment is given, as
 * multipart/form-data with each file streamed after the text fields. Both go through open(), which
 * can redirect to a configured server and sets timeouts, and through readReply(), which reads the
 * body whatever the status code. Once a connection is opened, it is disconnected on every path,
 * and IO failures reach the caller as IOException.
 */
package com.zero.frame.web;

import com.zero.frame.tool.TaskTimer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * @ClassName: WebUtils
 * @Description: HTTP请求(GET / 表单POST / 带文件的multipart POST), UTF-8
 */
public class WebUtils {

	private static final String CHARSET = "UTF-8";
	/**
	 * Times are in milliseconds: 10 s to connect and 20 s per read.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	public static String doGet(String url, Map<String, String> params) throws IOException {
		String query = buildQuery(params);
		if (query.length() > 0) {
			// Uses & when the url already has a query; for example, a?x=1 with y=2 becomes
			// a?x=1&y=2.
			url += (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("GET");
		try {
			return readReply(conn);
		} finally {
			conn.disconnect();
		}
	}

	public static String doPost(String url, Map<String, String> params, Map<String, FileItem> attachments)
			throws IOException {
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try {
			// Null or empty attachments select the plain form body.
			if (attachments == null || attachments.isEmpty()) {
				byte[] body = buildQuery(params).getBytes(CHARSET);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + CHARSET);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			} else {
				// The boundary includes the current time, so it changes per request; it must not
				// occur inside any field value.
				String boundary = "----WebUtils" + System.currentTimeMillis();
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				OutputStream out = conn.getOutputStream();
				writeMultipart(out, boundary, params, attachments);
				out.close();
			}
			return readReply(conn);
		} finally {
			conn.disconnect();
		}
	}

	/** 设置了server时, 请求发往该服务器, 保留路径和参数 */
	private static HttpURLConnection open(String url) throws IOException {
		// The server value comes from TaskTimer's net config; if it is blank or missing, the url
		// is used as given.
		String server = TaskTimer.getNetConfigProperties("server");
		if (server != null && server.trim().length() > 0) {
			server = server.trim();
			if (server.endsWith("/")) {
				server = server.substring(0, server.length() - 1);
			}
			url = server + new URL(url).getFile();
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	private static String buildQuery(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// A null value is sent as the key followed by = with nothing after it.
				String value = entry.getValue() == null ? "" : entry.getValue();
				// URLEncoder uses form encoding, so a space becomes +.
				sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
						.append(URLEncoder.encode(value, CHARSET));
			}
		}
		return sb.toString();
	}

	private static void writeMultipart(OutputStream out, String boundary, Map<String, String> params,
			Map<String, FileItem> attachments) throws IOException {
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String value = entry.getValue() == null ? "" : entry.getValue();
				// Text fields go first, each as its own part with CRLF line ends, and their values
				// are written unencoded.
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"\r\n\r\n" + value + "\r\n").getBytes(CHARSET));
			}
		}
		for (Map.Entry<String, FileItem> entry : attachments.entrySet()) {
			File file = entry.getValue().getFile();
			// The content type is guessed from the file name's extension; unknown types fall back
			// to application/octet-stream.
			String type = URLConnection.guessContentTypeFromName(file.getName());
			if (type == null) {
				type = "application/octet-stream";
			}
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
					+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: " + type + "\r\n\r\n")
					.getBytes(CHARSET));
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			// CRLF ends the file's part before the next boundary line.
			out.write("\r\n".getBytes(CHARSET));
		}
		// The closing boundary ends with two extra dashes.
		out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
	}

	/** 读取返回内容, 非2xx时读错误流 */
	private static String readReply(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		// Non-2xx replies are read from the error stream, so the caller gets a body either way and
		// cannot tell success from error by the string alone.
		InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
		if (in == null) {
			// getErrorStream can be null when the reply has no body, which gives an empty string
			// here.
			return "";
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			copy(in, bytes);
		} finally {
			in.close();
		}
		return bytes.toString(CHARSET);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
