/*
 * Hooks for adding API-specific headers to an outgoing HTTP request and for supplying a user-agent
 * string.
 */
package com.sec.android.sCloudBackupApp.ServiceManager;

import org.apache.http.client.methods.HttpUriRequest;

public interface IPDMServiceApiHelper {

    public void addHeaderForApi(HttpUriRequest request);

    public String getUserAgent();

}
