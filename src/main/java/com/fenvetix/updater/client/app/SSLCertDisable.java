/*
 * Registers commons-httpclient's SSLProtocolSocketFactory as the "https" protocol on port 443 in
 * httpclient's shared registry. It also sets java.protocol.handler.pkgs so that java.net.URL looks
 * for handlers under javax.net.ssl.
 */
package com.fenvetix.updater.client.app;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;

public class SSLCertDisable {
    public static void disableSecurity() {
        SSLProtocolSocketFactory fac = new SSLProtocolSocketFactory();
        Protocol.registerProtocol("https", new Protocol("https", fac, 443));
        System.setProperty("java.protocol.handler.pkgs", "javax.net.ssl");
    }
}
