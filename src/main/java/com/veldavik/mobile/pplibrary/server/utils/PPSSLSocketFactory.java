package com.veldavik.mobile.pplibrary.server.utils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Socket factory for https requests: a TLS context that trusts the platform's certificate
 * authorities. The trust store is handed over as a KeyStore, the one constructor every Apache
 * HttpClient version offers.
 */
public class PPSSLSocketFactory extends SSLSocketFactory {

    public PPSSLSocketFactory() throws GeneralSecurityException, IOException {
        super(platformTrustStore());
    }

    private static KeyStore platformTrustStore() throws GeneralSecurityException, IOException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                for (X509Certificate certificate : ((X509TrustManager) trustManager).getAcceptedIssuers()) {
                    trustStore.setCertificateEntry(certificate.getSubjectX500Principal().getName() + ":" + certificate.getSerialNumber(), certificate);
                }
            }
        }
        return trustStore;
    }
}
