/*
 * Base class for service managers that talk to the cloud server through a NetworkClient, which it
 * creates in its constructor and shares with subclasses. Subclasses call a handleRequest overload
 * with a request-type number, a URL and an AbstractJSON to fill. The full overload sends the
 * request and checks the HTTP status while holding the client's lock, and then parses the body
 * into that object. Failures surface as a SyncException with a numeric code, and transport errors,
 * missing responses, rejected statuses and unparseable bodies each map to their own code.
 */
package com.sec.android.sCloudBackupApp.ServiceManager;

import android.content.Context;

import com.sec.android.sCloudBackupApp.Network.NetworkClient;
import com.sec.android.sCloudBackupApp.Network.NetworkResponse;
import com.sec.android.sCloudBackupApp.Record.AbstractJSON;
import com.sec.android.sCloudBackupApp.Util.LOG;
import com.sec.android.sCloudBackupApp.Util.SyncException;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractServiceManager {

    private static final String TAG = "AbstractServiceManager";
    private static final String RCODE = "rcode";

    protected Context mContext;
    protected String mCid = null;
    protected NetworkClient mNetClient = null;
    protected ICloudServiceManager mCloudServiceManager;

    /**
     * Only the four-argument constructor sets this; otherwise it stays null.
     */
    protected String mClientDeviceId = null;

    public AbstractServiceManager(Context context, String cid, ICloudServiceManager cloud) {
        mCid = cid;
        this.mNetClient = new NetworkClient();
        this.mContext = context;
        this.mCloudServiceManager = cloud;
    }

    public AbstractServiceManager(Context context, String cid, String clientDeviceId,
            ICloudServiceManager cloud) {
        mCid = cid;
        this.mNetClient = new NetworkClient();
        this.mClientDeviceId = clientDeviceId;
        this.mContext = context;
        this.mCloudServiceManager = cloud;
    }

    public void close() {
        this.mNetClient.close();
    }

    /**
     * Clears metaResponse first, so a reused object never keeps fields from an earlier response,
     * and a null body leaves it cleared. JSON errors map to code 2, and an OutOfMemoryError while
     * parsing maps to code 4, the same code a transport IOException gets.
     */
    private void createMetaResponse(NetworkResponse networkResponse, AbstractJSON metaResponse)
            throws SyncException {

        metaResponse.clear();

        try {

            if (networkResponse.getBody() != null) {
                metaResponse.fromJSON(networkResponse.getBody());
            }

        } catch (JSONException e) {
            LOG.f(TAG, "JSON PARSER Exception");
            throw new SyncException(2);

        } catch (OutOfMemoryError e) {
            throw new SyncException(4);
        }
    }

    /**
     * These three overloads fill the unused payload arguments with null: this one sends multipart
     * with no JSON, the next sends JSON with no multipart, and the third sends neither.
     */
    protected NetworkResponse handleRequest(int requestType, String URL,
            AbstractJSON responseMeta, MultipartEntity multipart) throws SyncException {

        return handleRequest(requestType, URL, responseMeta, null, multipart);
    }

    protected NetworkResponse handleRequest(int requestType, String URL,
            AbstractJSON responseMeta, String Json) throws SyncException {

        return handleRequest(requestType, URL, responseMeta, Json, null);
    }

    protected NetworkResponse handleRequest(int requestType, String URL,
            AbstractJSON responseMeta) throws SyncException {

        return handleRequest(requestType, URL, responseMeta, null, null);
    }

    /**
     * responseMeta must be non-null for any response that passes the status check, since
     * createMetaResponse calls clear() on it.
     */
    protected NetworkResponse handleRequest(int requestType, String URL,
            AbstractJSON responseMeta, String Json, MultipartEntity multipart) throws SyncException {
        NetworkResponse networkResponse = null;

        String body;
        int status;
        // synchronize Network Manager to allow only one thread using
        // Manager.
        LOG.i(TAG, "URL : " + URL);
        // The lock covers sending and status checking only, so two callers sharing this manager
        // never use the client at the same time; parsing at the end runs after the lock is
        // released.
        synchronized (mNetClient) {
            try {

                // The type number selects the client call: 1 calls get, 4 calls getFile, 0 calls
                // post with the Json string (which may be null), 2 calls postMultiPart, and 5
                // calls getWithHeader with Accept: application/json; any other number throws code
                // 6.
                switch (requestType) {
                    case 1:
                        networkResponse = mNetClient.get(URL);
                        break;

                    case 4:
                        networkResponse = mNetClient.getFile(URL);
                        break;
                    case 0:
                        if (Json != null) {
                            LOG.i(TAG, "Getting Headers : " + Json);
                        }
                        networkResponse = mNetClient.post(URL, Json);
                        break;
                    case 2:
                        networkResponse = mNetClient.postMultiPart(URL, multipart);
                        break;
                    case 5:
                        networkResponse = mNetClient.getWithHeader(URL, ORSConstants.METADATA_HEADER_NAME, ORSConstants.METADATA_HEADER_VALUE);
                        break;
                    default:
                        LOG.f(TAG, "Wrong Request.");
                        // A SyncException is not an IOException, so this one passes straight
                        // through the catch below.
                        throw new SyncException(6);
                }

            } catch (IOException e) {
                LOG.f(TAG, "IOException occured while Http Request, caused by : " + e.getMessage());
                // The original IOException is kept as the cause.
                throw new SyncException(4, e);
            }
            // Code 9 means the client returned no response object at all, as opposed to an error
            // status.
            if (networkResponse == null) {
                LOG.f(TAG, "There is no Network Response.");
                throw new SyncException(9);
            }

            // The body may be null here; it is logged in full before any status check.
            body = networkResponse.getBody();

            LOG.i(TAG, "Response : " + body);

            status = networkResponse.getStatus();

            switch (status) {
                // Only exactly 200 counts as success, so a 201 or 204 falls to the default case
                // and throws code 1.
                case HttpURLConnection.HTTP_OK: {
                    break;
                }
                // A 400 is not a failure by itself. Only BAD_ACCESS_TOKEN throws code 7; otherwise the
                // body is parsed into responseMeta like a success. A non-JSON 400 body throws code
                // 2.
                case HttpURLConnection.HTTP_BAD_REQUEST: {
                    if (body != null) {
                        try {
                            JSONObject json = new JSONObject(body);
                            if (json.has(RCODE)) {
                                int rcode = json.getInt(RCODE);
                                // server asks for a full reload
                                if (ServerCommonConstants.BAD_ACCESS_TOKEN == rcode) {
                                    throw new SyncException(7);
                                }
                            }
                        } catch (JSONException e) {
                            LOG.f(TAG, "JSON PARSER Exception");
                            throw new SyncException(2);
                        }
                    }
                    break;
                }
                // Every other status throws code 1. The rcode is only logged, and a body that is
                // not JSON is also just logged, so it still ends in code 1 rather than 2; for
                // example, status 500 with body {"rcode":N} logs N and then throws 1.
                default:
                {
                    LOG.f(TAG, "HTTPEXCEPTION : " + status);

                    if (body != null) {
                        try {
                            JSONObject json = new JSONObject(body);
                            if (json.has(RCODE)) {
                                int rcode = json.getInt(RCODE);
                                LOG.f(TAG, "HTTPEXCEPTION, rcode is " + rcode);
                            }
                        } catch (JSONException e) {
                            LOG.f(TAG, "JSON PARSER Exception");
                        }
                    }
                    throw new SyncException(1);
                }
            }

        }
        // parse the response body into the meta response.
        createMetaResponse(networkResponse, responseMeta);

        return networkResponse;

    }
}
