/*
 * Builds an HttpClient SSL socket factory whose TLS context trusts whatever KeystoreTrustManager
 * accepts for the given key store stream and password, and checks host names with the strict
 * verifier.
 */
package com.zenrano.net;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class KeystoreSslSocketFactory extends cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory {

  public KeystoreSslSocketFactory(InputStream keystoreStream, String keystorePassword) throws KeyStoreException {
    super(createSslContext(keystoreStream, keystorePassword), STRICT_HOSTNAME_VERIFIER);
  }

  private static SSLContext createSslContext(InputStream keystoreStream, String keystorePassword) throws KeyStoreException {

    try {
      SSLContext context = SSLContext.getInstance("TLS");
      // No key managers and no random source are given, so no client certificate is offered and
      // the default random source is used.
      context.init(null, new TrustManager[] {
        new KeystoreTrustManager(keystoreStream, keystorePassword)}, null);
      return context;
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("Failure initializing default SSL context", e);
    }
    catch (KeyManagementException e) {
      throw new IllegalStateException("Failure initializing default SSL context", e);
    }
  }
}
