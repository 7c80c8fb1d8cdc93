/*
 * Passes each hostname check to the default HttpsURLConnection verifier captured when the object
 * was built, so later changes to that default do not affect existing instances.
 */
package com.fenvetix.updater.client.app;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HostnameVerify implements HostnameVerifier {
    private final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public boolean verify(String hostname, SSLSession session) {
        return platformVerifier.verify(hostname, session);
    }
}
