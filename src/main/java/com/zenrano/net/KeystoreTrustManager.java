/*
 * Loads a BKS key store from the stream and password, then hands it to CompositeTrustManager. Any
 * I/O or security failure is rethrown as KeyStoreException, so the constructor declares only that
 * one checked exception.
 */
package com.zenrano.net;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Trusts the certificates of the given (BKS) key store besides the device's own.
 */
public class KeystoreTrustManager extends ContextSslSocketFactory.CompositeTrustManager {

  public KeystoreTrustManager(InputStream keystoreStream, String keystorePassword) throws KeyStoreException {
    super(loadKeyStore(keystoreStream, keystorePassword));
  }

  /**
   * This is static because it must run inside the super(...) call, before the instance exists.
   */
  private static KeyStore loadKeyStore(InputStream keystoreStream, String keystorePassword) throws KeyStoreException {
    KeyStore keyStore = KeyStore.getInstance("BKS");
    try {
      keyStore.load(keystoreStream, keystorePassword.toCharArray());
    }
    catch (IOException | GeneralSecurityException e) {
      throw new KeyStoreException(e);
    }
    return keyStore;
  }
}
