/*
 * Issues HTTP GET and POST requests for the backup service and turns each reply into a
 * NetworkResponse. Each request gets a random ID, is registered in mThreadMap and runs on an
 * HttpClientThread, while the calling thread blocks on that thread's lock until onResponse or
 * close() marks it notified. A success leaves the map entry for the caller to collect;
 * cancellation, I/O failure and close() remove it, so the caller returns null. One HttpClient is
 * built lazily and dropped after an I/O failure, and one NetworkResponse instance is cleared and
 * refilled for each completed request. setServiceApiHelper must be called before any request,
 * since the headers and user agent come from it.
 */
package com.sec.android.sCloudBackupApp.Network;

import android.os.Message;

import com.sec.android.sCloudBackupApp.ServiceManager.IPDMServiceApiHelper;
import com.sec.android.sCloudBackupApp.Util.LOG;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class NetworkClient implements HttpClientResponseListener {
	private static final String TAG = "NetworkClient";

	/**
	 * Stored lowercased because they are matched with contains() against the lowercased
	 * Content-Type header text.
	 */
	private static final String OCTET_STREAM = "application/octet-stream".toLowerCase();
    private static final String JSON_CONTENT = "application/json;charset=utf-8".toLowerCase();


	private static final int DEFAULT_PORT = 80;
	private static final int SECURE_PORT = 443;
	/**
	 * 512 KiB socket buffer.
	 */
	private static final int SOCKET_BUFFER_SIZE = 524288;

	/**
	 * 60 seconds, used both for connecting and for each socket read.
	 */
	private static final int CONNECTION_TIMEOUT_DURATION = 60000;
	/**
	 * Shared result object: each completed request clears and refills it, so a caller must read it
	 * before the next request.
	 */
	private NetworkResponse mNetworkResponse = new NetworkResponse();

	private IPDMServiceApiHelper mServiceApiHelper;

	private HttpClient mHttpClient = null;
    /**
     * In-flight requests by ID; an entry still present after the wait means the request completed
     * normally.
     */
    private ConcurrentHashMap<String, HttpClientThread> mThreadMap = new ConcurrentHashMap<String, HttpClientThread>();
	public NetworkClient() {

	}

	@Override
	public void onResponse(Message msg) {

		HttpClientThread httpClientThread = (HttpClientThread) msg.obj;

		LOG.f(TAG, "handleMessage - reason = " + msg.arg1);
		// Failed or cancelled requests are removed so the waiting caller finds no entry and
		// returns null; OK entries stay so the caller can read the response.
		if (msg.arg1 == HttpClientThread.RESPONSE.CANCELLED || msg.arg1 == HttpClientThread.RESPONSE.IO_EXCEPTION) {
			mThreadMap.remove(httpClientThread.getRequestID());



		}
		// After an I/O failure the connection manager is shut down and the client dropped, so the
		// next getHttpClient() call builds a fresh one.
		if (msg.arg1 == HttpClientThread.RESPONSE.IO_EXCEPTION) {
			if (mHttpClient != null) {
				ClientConnectionManager ccm = mHttpClient.getConnectionManager();
				if (ccm != null) {
					ccm.shutdown();
				}
				mHttpClient = null;
			}

		}

		// The flag is set before notify() under the lock, so a caller that has not yet started
		// waiting still sees it and does not block.
		Object threadLock = httpClientThread.getThreadLock();
		synchronized (threadLock) {
			httpClientThread.setNotified();
			threadLock.notify();
		}
	}



	/**
	 * Cancels every in-flight request: each thread is marked closed, interrupted if still running,
	 * removed from the map, and its waiter woken. ConcurrentHashMap iterators tolerate the
	 * removals made during the walk.
	 */
	public void close() {
		Set<String> HttpClientThreadRequests = mThreadMap.keySet();
		Iterator<String> iter = HttpClientThreadRequests.iterator();
		while (iter.hasNext()) {
			String reqId = iter.next();
			HttpClientThread httpClientThread = mThreadMap.get(reqId);
			if (httpClientThread != null) {
				httpClientThread.close();
				if (httpClientThread.isAlive()) {
					httpClientThread.interrupt();

				}
				mThreadMap.remove(reqId);
				Object threadLock = httpClientThread.getThreadLock();
				synchronized (threadLock) {
					httpClientThread.setNotified();
					threadLock.notify();
				}
			}
		}
	}



	/**
	 * Returns the cached client or builds one with HTTP/1.1, UTF-8, the helper's user agent, 60 s
	 * timeouts, no redirects, no stale check and no Expect: 100-Continue, over a thread-safe
	 * pooled connection manager with http on 80 and https on 443. Any exception while building,
	 * such as a missing helper, falls back to a DefaultHttpClient with default settings.
	 */
	private HttpClient getHttpClient() {

		if (mHttpClient != null) {
			return mHttpClient;
		}

		try {
			final HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpProtocolParams.setUserAgent(params, mServiceApiHelper.getUserAgent());

			// Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_DURATION);
			HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT_DURATION);
			// Set the default socket buffer size
			HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
			// Disable stale connection check
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			// Disable redirects
			HttpClientParams.setRedirecting(params, false);

			// Don't send "Expect: 100-Continue"
			params.setParameter("http.protocol.expect-continue", false);

			final SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), DEFAULT_PORT));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), SECURE_PORT));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
			mHttpClient = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			mHttpClient = new DefaultHttpClient();
		}

		return mHttpClient;
	}

	/**
	 * Sets the util of ServiceApiHelper required to add service specific
	 * headers.
	 * 
	 * @param networkHelper
	 *            util
	 */

	public void setServiceApiHelper(final IPDMServiceApiHelper networkHelper) {
		mServiceApiHelper = networkHelper;
	}

	/**
	 * @param Url
	 *            for HTTP GET Operation
	 * @return {@link NetworkResponse}
	 * @throws IOException
	 */
	public NetworkResponse get(final String Url) throws IOException {
		HttpUriRequest request = new HttpGet(encodeURL(Url));
		return execute(request);
	}

	/**
	 * @param Url
	 *            for HTTP POST Operation
	 * @param Body
	 * @return {@link NetworkResponse}
	 * @throws IOException
	 */
	public NetworkResponse post(final String Url, final String Body) throws IOException {
		// A null body sends the POST without an entity; otherwise the text goes as UTF-8 with a
		// JSON content type.
		HttpPost request = new HttpPost(encodeURL(Url));
		if (Body != null) {
			StringEntity contentObject = new StringEntity(Body,"UTF-8");
			contentObject.setContentType(new BasicHeader("Content-Type","Application/JSON;charset=UTF-8"));
			request.setEntity(contentObject);
		}
		return execute(request);
	}

	/**
	 * Fills networkResponse from the reply: the status always, then either the open content stream
	 * for octet-stream bodies or the whole text for JSON bodies. Any other or missing Content-Type
	 * drains the body and throws IOException.
	 */
	private void handleResponse(HttpResponse httpResponse, NetworkResponse networkResponse) throws IOException {

		final int status = httpResponse.getStatusLine().getStatusCode();
		final HttpEntity httpEntity = httpResponse.getEntity();

		// Clear last values of NetworkResponse
		networkResponse.clear();
		networkResponse.setStatus(status);

		// Get the header. If this is NULL, we don't know if the body is from a string or file
		final Header header = httpResponse.getFirstHeader(HTTP.CONTENT_TYPE);

		if (header == null) {
			LOG.f(TAG, "Status : " + status + ", Header is Empty");
			// The body is consumed, so the pooled connection is released.
			EntityUtils.consume(httpEntity);
			throw new IOException("Header is Empty");
		}

		final String headerString = header.toString().toLowerCase();

		// An octet stream is handed over unread; the caller must read or close it to release the
		// pooled connection.
		if (headerString.contains(OCTET_STREAM)) {
			LOG.f(TAG, "Status : " + status + ", OCTET_STREAM");
			networkResponse.setFileInStream(httpEntity.getContent());
		} else if (headerString.contains(JSON_CONTENT)) {
			try {
				LOG.f(TAG, "Status : " + status + ", SIZE :" + httpEntity.getContentLength());

				String body = EntityUtils.toString(httpEntity);
				networkResponse.setBody(body);

			} catch (OutOfMemoryError e) {
				LOG.f(TAG, "Status : " + status + ", Converting HTTPEntity to String returns out of Memory");

				throw new IOException("Converting HTTPEntity to String returns out of Memory");
			}
		} else {
			// Neither a file stream nor JSON
			LOG.f(TAG, "Status : " + status + ", Incorrect Header");
			EntityUtils.consume(httpEntity);
			throw new IOException("Incorrect Header" + header.toString());
		}

		// Consume the EntityContents on 404
		if (httpEntity != null && status == HttpURLConnection.HTTP_NOT_FOUND) {
			httpEntity.consumeContent();
		}
	}

	/*
	 * Executes the request and returns the response.
	 * 
	 * @param request
	 * 
	 * @return response
	 * 
	 * @throws IOException
	 */
	private NetworkResponse execute(final HttpUriRequest request) throws IOException {
		// Adds the service headers, registers and starts the worker, then blocks until it is
		// notified. Returns null if the entry was removed (cancelled, I/O failure or close()) or
		// if the caller is interrupted, which closes every request; throws IOException if no
		// response was stored; otherwise returns the shared mNetworkResponse.
		mServiceApiHelper.addHeaderForApi(request);

		LOG.i(TAG, "RequestId: " + request.hashCode() + ", " + request.getURI() + "");
		String requestID = UUID.randomUUID().toString();

		HttpClientThread httpClientThread = new HttpClientThread(request, getHttpClient(), this, requestID);
		try {

			mThreadMap.put(requestID, httpClientThread);
			httpClientThread.start();

			Object threadLock = httpClientThread.getThreadLock();
			synchronized (threadLock) {
				// The loop exits only once onResponse or close() has marked this request notified, so
				// spurious wakeups are ignored and an answer that came back before the wait is not lost.
				while (!httpClientThread.isNotified()) {
					threadLock.wait();
				}

			}
			// A missing entry means onResponse or close() removed it, so there is no response to
			// read.
			httpClientThread = mThreadMap.get(requestID);
			if (httpClientThread == null) {
				return null;
			}
			final HttpResponse httpResponse = httpClientThread.getHttpResponse();
			// Removed here on success, so the map holds only requests still waiting.
			mThreadMap.remove(requestID);

			if (httpResponse == null) {
				throw new IOException("Response is NULL.");
			}

			LOG.i(TAG, "Request Id: " + request.hashCode() + ", response : " + httpResponse.getStatusLine());
			handleResponse(httpResponse, mNetworkResponse);
		} catch (InterruptedException e) {
			this.close();
			return null;
		}

		// A close() that lands after the entry was read still yields null.
		return (httpClientThread.isClosed()) ? null : mNetworkResponse;
	}

	/**
	 * @param Url
	 * @return {@link NetworkResponse}
	 * @throws IOException
	 */
	public NetworkResponse getFile(final String Url) throws IOException {
		HttpUriRequest request = new HttpGet(encodeURL(Url));
		return requestFile(request);
	}

	/**
	 * Follows the same register, wait and collect steps as execute(), with its own log lines.
	 */
	private NetworkResponse requestFile(final HttpUriRequest request) throws IOException {
		mServiceApiHelper.addHeaderForApi(request);

		LOG.i(TAG, "RequestforBinaryFile : " + request.getURI() + "");
		String requestID = UUID.randomUUID().toString();
		HttpClientThread httpClientThread = new HttpClientThread(request, getHttpClient(), this, requestID);
		try {

			mThreadMap.put(requestID, httpClientThread);
			httpClientThread.start();

			Object threadLock = httpClientThread.getThreadLock();
			synchronized (threadLock) {
				while (!httpClientThread.isNotified()) {
					threadLock.wait();
				}

			}
			httpClientThread = mThreadMap.get(requestID);
			if (httpClientThread == null) {
				return null;
			}
			final HttpResponse httpResponse = httpClientThread.getHttpResponse();
			mThreadMap.remove(requestID);

			if (httpResponse == null) {
				throw new IOException("Response is NULL.");
			}
			LOG.i(TAG, "RequestforBinaryFile : DONE");

			handleResponse(httpResponse, mNetworkResponse);
		} catch (InterruptedException e) {
			this.close();
			return null;
		}

		return (httpClientThread.isClosed()) ? null : mNetworkResponse;
	}

	/**
	 * @param Url
	 * @param headerKey
	 * @param headerValue
	 * @return {@link NetworkResponse}
	 * @throws IOException
	 */
	public NetworkResponse getWithHeader(final String Url, final String headerKey, final String headerValue)
			throws IOException {

		HttpGet request = new HttpGet(encodeURL(Url));

		mServiceApiHelper.addHeaderForApi(request);
		// The extra header is added after the service headers and goes in alongside them.
		request.addHeader(headerKey, headerValue);
		return execute(request);
	}

	/**
	 * @param Url
	 * @return {@link NetworkResponse}
	 * @throws IOException
	 */
	public NetworkResponse postMultiPart(final String Url, MultipartEntity requestContent) throws IOException {
		HttpPost request = new HttpPost(encodeURL(Url));
		// The multipart entity supplies its own content type, so no JSON header is added.
		request.setEntity(requestContent);
		return execute(request);
	}

	/**
	 * Percent-encodes only space and $ + , ; @ [ ]; every other character, including % and /, is
	 * copied as is. For example, a space (32) gives 32/16 = 2 and 32%16 = 0, so "%20", and '$'
	 * (36) gives "%24".
	 */
	public String encodeURL(String url) {
		StringBuilder encodedUrl = new StringBuilder();
		for (char ch : url.toCharArray()) {
			if (isUnsafe(ch)) {
				encodedUrl.append('%');
				encodedUrl.append(toHex(ch / 16));
				encodedUrl.append(toHex(ch % 16));
			} else
				encodedUrl.append(ch);
		}
		return encodedUrl.toString();
	}

	private boolean isUnsafe(char ch) {
		// Letters and digits are settled first so the common case skips the set lookup.
		if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z')
			return false;
		if ((" $+,;@[]").indexOf(ch) >= 0)
			return true;
		return false;
	}

	private char toHex(int ch) {
		// Maps 0 to 15 onto one uppercase hex digit, for example 11 gives 'A' + 1 = 'B'.
		return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
	}
}
