package com.zenrano.net;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TrustAllHttpClients {

    public static b.a.a.a.c.j createTrustAllClient(b.a.a.a.c.j client) {
        b.a.a.a.c.j newClient = null;
        try {
            final b.a.a.a.e.d.i hostnameVerifier = new b.a.a.a.e.d.i() {
                @Override
                public void a(String host, SSLSocket socket) {
                }

                @Override
                public void a(String host, String[] cns, String[] subjectAlts) {
                }

                @Override
                public boolean verify(String host, SSLSession session) {
                    return true;
                }
            };
            SSLContext sslContext = createTrustAllSslContext();
            final b.a.a.a.e.d.e sf = new b.a.a.a.e.d.e(sslContext);

            sf.a(hostnameVerifier);

            b.a.a.a.e.b_2 conn = client.c();

            conn.a().a(new b.a.a.a.e.c.e( "https", sf, 443));

            newClient = new b.a.a.a.h.b.i(conn, client.b());
        } catch (Exception e) {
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
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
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
        return sslCtx;
    }
}
