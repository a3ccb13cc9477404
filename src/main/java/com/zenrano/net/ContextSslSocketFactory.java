/*
 * Routes every socket a caller asks for through the SSLContext held in sslContext, and supplies
 * CompositeTrustManager, which checks certificates against the system trust store plus any extra
 * key stores. Each factory method fetches a socket factory from that context on every call and
 * passes its arguments on unchanged, so sslContext must be set before first use or each call fails
 * with a NullPointerException. CompositeTrustManager gathers its managers once in its constructor
 * and then answers every trust question from that fixed list.
 */
package com.zenrano.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ContextSslSocketFactory extends SSLSocketFactory {

  /**
   * Source of every socket and cipher suite list this factory returns.
   */
  protected SSLContext sslContext;

  private SSLSocketFactory delegate;

  @Override
  public String[] getDefaultCipherSuites() {
    return this.sslContext.getSocketFactory().getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return this.sslContext.getSocketFactory().getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(Socket socket, String s, int i, boolean flag) throws IOException {
    return this.sslContext.getSocketFactory().createSocket(socket, s, i, flag);
  }

  @Override
  public Socket createSocket() throws IOException {
    return this.sslContext.getSocketFactory().createSocket();
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return this.sslContext.getSocketFactory().createSocket(host, port);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localhost, int localPort) throws IOException {
    return this.sslContext.getSocketFactory().createSocket(host, port, localhost, localPort);
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return this.sslContext.getSocketFactory().createSocket(host, port);
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return this.sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
  }


  public static class CompositeTrustManager implements X509TrustManager {

    protected ArrayList<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

    /**
     * Collects X509 trust managers in a fixed order: those from the system store first, then those
     * for each key store in the order passed.
     */
    protected CompositeTrustManager(KeyStore... keyStores) {

      ArrayList<TrustManagerFactory> trustManagerFactories = new ArrayList<TrustManagerFactory>();
      try {
        // first add the system key store that comes with the device
        TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory load the platform's default trusted certificates,
        // which is why this factory lands first in the list.
        defaultTrustManagerFactory.init((KeyStore) null);
        trustManagerFactories.add(defaultTrustManagerFactory);

        // and then add all the ones that were passed in with the keystore
        for (KeyStore keyStore : keyStores) {
          TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
          trustManagerFactory.init(keyStore);
          trustManagerFactories.add(trustManagerFactory);
        }
      }
      catch (Exception e) {
        // Checked exceptions from any factory are wrapped, so one bad key store aborts
        // construction of the whole manager.
        throw new RuntimeException(e);
      }

      // Only X509 managers are kept; other TrustManager kinds the factories return are dropped.
      for (TrustManagerFactory trustManagerFactory : trustManagerFactories) {
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
          if (trustManager instanceof X509TrustManager) {
            this.trustManagers.add((X509TrustManager) trustManager);
          }
        }
      }

      // Guards the get(0) in checkClientTrusted, which would otherwise fail on an empty list.
      if (this.trustManagers.size() == 0) {
        throw new RuntimeException("Couldn't find any X509TrustManagers");
      }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String s) throws CertificateException {
      // Client chains are checked only by the first collected manager, which is the system one
      // whenever the default factory yields an X509 manager; the extra key stores play no part
      // here.
      this.trustManagers.get(0).checkClientTrusted(chain, s);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String s) throws CertificateException {
      // Tries each manager in list order and stops at the first that accepts; for example, a
      // server chain rejected by the system store but issued by a CA in the first extra key store
      // passes on the second try.
      for (X509TrustManager trustManager : trustManagers) {
        try {
          trustManager.checkServerTrusted(chain, s);
          return;
        }
        catch (CertificateException e) {
          // ignore
        }
      }

      // Reached only when every manager rejected the chain; the individual rejection reasons are
      // discarded.
      throw new CertificateException();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
      for (X509TrustManager trustManager : this.trustManagers) {
        // Issuers of all managers are concatenated in list order.
        list.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
      }

      return list.toArray(new X509Certificate[list.size()]);
    }
  }
}
