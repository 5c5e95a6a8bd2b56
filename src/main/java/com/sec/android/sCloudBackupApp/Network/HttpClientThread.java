/*
 * Runs one HTTP request on its own thread and reports the outcome to a listener as a Message whose
 * arg1 holds a RESPONSE code and whose obj is the thread itself. The caller waits on
 * getThreadLock() until isNotified() turns true, then reads getHttpResponse(). close() sets a flag
 * so that a response arriving afterwards is reported as cancelled, and an interrupt during the
 * short pause after the response also cancels it. Each caught exception and the interrupt abort
 * the request before reporting.
 */
package com.sec.android.sCloudBackupApp.Network;

import android.os.Message;

import com.sec.android.sCloudBackupApp.Util.LOG;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpClientThread extends Thread {
    private HttpClientResponseListener mHttpClientResponseListener = null;
    private HttpUriRequest mHttpUriRequest = null;
    private HttpClient mHttpClient = null;
    private String mRequestID = null;
    private HttpResponse mHttpResponse = null;
    /**
     * Set by close() and checked once the response has arrived.
     */
    private boolean mbClosed = false;
    /** Set under getThreadLock() when the listener or a close has answered this request. */
    private boolean mbNotified = false;
    /**
     * Monitor shared with the waiting caller; the notified flag and notify() are paired under it.
     */
    private Object mThreadLock = new Object();
    private static final String TAG = "HttpClientThread";

    public HttpClientThread(HttpUriRequest httpUriRequest, HttpClient httpClient, HttpClientResponseListener listener, String requestID) {
        super();
        this.mHttpClientResponseListener = listener;
        this.mHttpUriRequest = httpUriRequest;
        this.mHttpClient = httpClient;
        this.mRequestID = requestID;
    }

    public String getRequestID() {
        return mRequestID;
    }

    public HttpResponse getHttpResponse() {
        return mHttpResponse;
    }

    @Override
    public void run() {
        // With no request or client, nothing is run and nothing is reported to the listener.
        if (mHttpUriRequest == null || mHttpClient == null) {
            return;
        }

        try {
            LOG.i(TAG, "mHttpUriRequest : " + mHttpUriRequest);
            mHttpResponse = mHttpClient.execute(mHttpUriRequest);
            LOG.i(TAG, "Response : " + mHttpResponse.getStatusLine());

            try {
                // The brief pause lets an interrupt sent by NetworkClient.close() be seen here, so
                // the request is aborted and reported as cancelled instead of OK.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                mHttpUriRequest.abort();
                removeThis(RESPONSE.CANCELLED);
                return;
            }

            if (!mbClosed) {
                responseOK();
            } else {
                removeThis(RESPONSE.CANCELLED);
            }
        } catch (ClientProtocolException e) {
            mHttpUriRequest.abort();
            LOG.f(TAG, "This request is cancelled because of ClientProtocolException");
            removeThis(RESPONSE.IO_EXCEPTION);
        } catch (IOException e) {
            mHttpUriRequest.abort();
            LOG.f(TAG, "This request is cancelled because of IOException");
            removeThis(RESPONSE.IO_EXCEPTION);
        } catch (IllegalStateException e) {
            mHttpUriRequest.abort();
            LOG.f(TAG, "This request is cancelled because of IllegalStateException");
            removeThis(RESPONSE.IO_EXCEPTION);
        }
    }

    private void removeThis(int reason) {
        if (mHttpClientResponseListener != null) {
            // The listener is called directly on this worker thread, not through a Handler, so
            // onResponse runs before run() returns.
            Message msg = Message.obtain();
            msg.arg1 = reason;
            msg.obj = this;
            mHttpClientResponseListener.onResponse(msg);
        }
    }

    private void responseOK() {
        if (mHttpClientResponseListener != null) {
            Message msg = Message.obtain();
            msg.arg1 = RESPONSE.OK;
            msg.obj = this;
            mHttpClientResponseListener.onResponse(msg);
        }
    }

    /**
     * Outcome codes carried in Message.arg1.
     */
    public static final class RESPONSE {
        public static final int OK = 1;
        public static final int CANCELLED = 2;
        public static final int IO_EXCEPTION = 3;
    }

    public void close() {
        mbClosed = true;
    }

    public boolean isClosed() {
        return mbClosed;
    }

    public Object getThreadLock() {
        return mThreadLock;
    }

    public void setNotified() {
        mbNotified = true;
    }

    public boolean isNotified() {
        return mbNotified;
    }
}
