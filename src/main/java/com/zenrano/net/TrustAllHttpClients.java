/*
 * Builds an HttpClient and an SSLContext for https: createTrustAllClient registers an https scheme
 * on port 443 backed by createTrustAllSslContext and a browser-compatible host name check, then
 * wraps the given client's connection manager and parameters in a new client. In that context
 * server chains are checked by the platform's default X509 trust manager, which
 * defaultTrustManager looks up anew on every check, while client chains are accepted without a
 * check. Both builders print failures and return null.
 */
package com.zenrano.net;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllHttpClients {

    public static cz.msebera.android.httpclient.client.HttpClient createTrustAllClient(cz.msebera.android.httpclient.client.HttpClient client) {
        cz.msebera.android.httpclient.client.HttpClient newClient = null;
        try {
            // Each of the four verify overloads forwards to the browser-compatible verifier
            // unchanged.
            final cz.msebera.android.httpclient.conn.ssl.X509HostnameVerifier hostnameVerifier = new cz.msebera.android.httpclient.conn.ssl.X509HostnameVerifier() {
                @Override
                public void verify(String host, SSLSocket socket) throws IOException {
                    cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, socket);
                }

                @Override
                public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
                    cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cns, subjectAlts);
                }

                @Override
                public boolean verify(String host, SSLSession session) {
                    return cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, session);
                }

                @Override
                public void verify(String host, X509Certificate cert) throws SSLException {
                    cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cert);
                }
            };
            SSLContext sslContext = createTrustAllSslContext();
            final cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory sf = new cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory(sslContext);

            sf.setHostnameVerifier(hostnameVerifier);

            // The given client's manager is reused, so registering the scheme below also changes
            // https handling for that original client.
            cz.msebera.android.httpclient.conn.ClientConnectionManager conn = client.getConnectionManager();

            conn.getSchemeRegistry().register(new cz.msebera.android.httpclient.conn.scheme.Scheme( "https", sf, 443));

            // The new client shares that connection manager and the original parameters.
            newClient = new cz.msebera.android.httpclient.impl.client.DefaultHttpClient(conn, client.getParams());
        } catch (Exception e) {
            // On any failure the caller gets null rather than an exception.
            e.printStackTrace();
        }
        return newClient;
    }

    public static SSLContext createTrustAllSslContext() {
        SSLContext sslCtx = null;
        try {
            sslCtx = SSLContext.getInstance("TLS");
            sslCtx.init(null, new TrustManager[]{new X509TrustManager() {

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // Throws CertificateException either when the chain is rejected or when no
                    // default trust manager can be built.
                    defaultTrustManager().checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

            }}, null);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // Null when getting or initialising the TLS context fails.
        return sslCtx;
    }

    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the platform's default trusted certificates.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    // The first X509 manager found is used; later ones are ignored.
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        } catch (KeyStoreException e) {
            throw new CertificateException(e);
        }
        // Reached only when the default factory returns no X509 manager.
        throw new CertificateException("No default X509TrustManager");
    }
}
