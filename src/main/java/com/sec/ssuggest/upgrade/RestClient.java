package com.sec.ssuggest.upgrade;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request to the store hub or a download URL. The request goes through HttpURLConnection
 * and the answer is handed back as an org.apache.http.HttpResponse, whose entity streams the body.
 */
public class RestClient {

	public enum RequestMethod {
		GET, POST
	}

	private static final int TIMEOUT = 10000;

	private String mUrl;
	private String mXml = null;

	public RestClient(String _url) {
		mUrl = _url;
	}

	/** The XML becomes the body of a POST, sent as text/xml in UTF-8. */
	public void AddParamXMLtype(String _xml) {
		mXml = _xml;
	}

	/**
	 * Connect and read timeouts throw java.net.SocketTimeoutException. The body stays open for the
	 * caller to read through getEntity().getContent(); an error status carries the error body.
	 */
	public HttpResponse Execute(RequestMethod _method) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(mUrl).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		con.setRequestMethod(_method.name());

		if (_method == RequestMethod.POST && mXml != null) {
			byte[] body = mXml.getBytes("UTF-8");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			con.setFixedLengthStreamingMode(body.length);
			OutputStream os = con.getOutputStream();
			try {
				os.write(body);
			} finally {
				os.close();
			}
		}

		int status = con.getResponseCode();
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, con.getResponseMessage());
		for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet()) {
			// The status line is listed under a null key.
			if (header.getKey() == null) {
				continue;
			}
			for (String value : header.getValue()) {
				response.addHeader(header.getKey(), value);
			}
		}

		InputStream content = (status >= 400) ? con.getErrorStream() : con.getInputStream();
		if (content != null) {
			BasicHttpEntity entity = new BasicHttpEntity();
			entity.setContent(content);
			entity.setContentLength(con.getContentLength());
			entity.setContentType(con.getContentType());
			response.setEntity(entity);
		}
		return response;
	}
}
