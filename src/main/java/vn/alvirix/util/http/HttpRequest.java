/*
 * Wraps an Apache DefaultHttpClient for one URL: callers add parameters and headers, then post()
 * or request(method) go through sendRequest and execute, which store the status code and body in
 * fields. GET sends params in the query string built by buildUrl, while POST sends them as a UTF-8
 * form body to the bare url. The constructor's response interceptor swaps gzip-encoded entities
 * for GzipEntity, so readStream always reads plain text. close() shuts down the connection manager
 * and nulls the client, so the instance cannot send further requests.
 */
package vn.alvirix.util.http;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

import vn.alvirix.util.Utils;

public class HttpRequest {
	public static enum HttpMethod {
		POST, GET
	}

	private String url;

	/**
	 * Status of the last executed request; 0 until one completes.
	 */
	private int statusCode;
	/**
	 * Body of the last response, or null before any request; post and request return it trimmed.
	 */
	private String response;

	/**
	 * Protected so subclasses can edit them; params become the GET query or the POST form body,
	 * and headers are added to both kinds of request.
	 */
	protected ArrayList<NameValuePair> params;
	protected ArrayList<NameValuePair> headers;

	private DefaultHttpClient client;

	public HttpRequest(String url) {
		this.url = url;

		client = new DefaultHttpClient();
		// The value is copied at construction, so a later change to Utils.USER_AGENT does not
		// reach this client.
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Utils.USER_AGENT);

		params = new ArrayList<NameValuePair>();
		headers = new ArrayList<NameValuePair>();

		// Runs on each response before execute reads it; only a Content-Encoding element named
		// gzip, in any case, wraps the entity, and other encodings pass through.
		client.addResponseInterceptor(new HttpResponseInterceptor() {
			@Override
			public void process(final HttpResponse response, final HttpContext context) throws HttpException,
					IOException {
				HttpEntity entity = response.getEntity();
				Header encodingHeader = entity != null ? entity.getContentEncoding() : null;
				if (encodingHeader != null) {
					HeaderElement[] codecs = encodingHeader.getElements();
					for (int i = 0; i < codecs.length; i++) {
						if (codecs[i].getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipEntity(entity));
							return;
						}
					}
				}
			}

		});
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getResponse() {
		return response;
	}

	public void addParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	public String getParam(String name) {
		for (NameValuePair nvp : params) {
			// Only the first matching name is returned, although addParam allows duplicates.
			if (nvp.getName() != null && nvp.getName().equals(name)) {
				return nvp.getValue();
			}
		}

		return null;
	}

	public void clearParams() {
		params.clear();
	}

	/**
	 * Values are URL-encoded as UTF-8 but names are not, and a null value gives "name=". Example:
	 * url "base" with a=1 and b="x y" gives "base?a=1&b=x+y".
	 */
	public String buildUrl() throws UnsupportedEncodingException {
		String query = "";
		if (!params.isEmpty()) {
			query += "?";
			for (NameValuePair nvp : params) {
				String pair =
						nvp.getValue() != null ? nvp.getName() + "="
								+ URLEncoder.encode(nvp.getValue(), HTTP.UTF_8) : nvp.getName() + "=";
				// A length above 1 means a pair already follows "?", so each later pair is
				// prefixed with "&".
				if (query.length() > 1) {
					query += "&" + pair;
				} else {
					query += pair;
				}
			}
		}

		return url + query;
	}

	/**
	 * Empty hook that sendRequest runs first; overriding it lets a subclass change params or
	 * headers before they are read.
	 */
	public void beforeRequest(HttpMethod method) {

	}

	private void sendRequest(HttpMethod method) throws Exception {

		beforeRequest(method);
		switch (method) {
			case POST:
				HttpPost postRequest = new HttpPost(url);

				// add headers
				for (NameValuePair nvp : headers) {
					postRequest.addHeader(nvp.getName(), nvp.getValue());
				}

				if (!params.isEmpty()) {
					// With no params, no entity is set and the POST is sent without a body.
					postRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				}

				execute(postRequest);
				break;

			case GET:
				HttpGet getRequest = new HttpGet(buildUrl());

				for (NameValuePair nvp : headers) {
					getRequest.addHeader(nvp.getName(), nvp.getValue());
				}

				execute(getRequest);
				break;
		}
	}

	private void execute(HttpUriRequest request) throws Exception {
		// Logs buildUrl even for POST, so the logged line shows params as a query string although
		// they travel in the body.
		Log.i("AdKitLib", " Request:" + buildUrl());

		try {
			HttpResponse httpResponse = client.execute(request);
			// A response with no entity gives an empty body.
			statusCode = httpResponse.getStatusLine().getStatusCode();
			HttpEntity entity = httpResponse.getEntity();
			response = "";
			if (entity != null) {
				InputStream instream = entity.getContent();
				response = readStream(instream);
				Log.i("AdKitLib", "response:" + response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after printing, so callers of post and request still receive the failure.
			throw e;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Nulling client makes a second call, such as finalize after an explicit close, do nothing.
	 */
	public void close() {
		if (client != null) {
			client.getConnectionManager().shutdown();
			client = null;
		}
	}

	public String post() throws Exception {
		sendRequest(HttpMethod.POST);
		// trim also drops the trailing newline readStream adds after the last line.
		return getResponse().trim();
	}

	public String request(final HttpMethod method) throws Exception {
		sendRequest(method);
		return getResponse().trim();
	}

	/**
	 * Each getContent call wraps a fresh stream from the wrapped entity in a GZIPInputStream.
	 */
	public static class GzipEntity extends HttpEntityWrapper {

		public GzipEntity(final HttpEntity wrapped) {
			super(wrapped);
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			InputStream wrappedin = wrappedEntity.getContent();
			return new GZIPInputStream(wrappedin);
		}

		@Override
		public long getContentLength() {
			// -1 means unknown length, since the wrapped length counts compressed bytes.
			return -1;
		}
	}

	private static String readStream(InputStream is) throws IOException {
		// InputStreamReader without a charset decodes using the platform default.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are rejoined with "\n", so CR/LF endings become "\n" and the text always
				// ends with a newline. An IOException is passed on, so a cut-off body is never
				// returned.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				// The stream is closed whether reading succeeded or failed.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}
}
