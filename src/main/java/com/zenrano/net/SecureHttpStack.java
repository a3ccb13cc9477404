/*
 * An HttpClient whose connections use plain sockets for http on port 80 and a
 * KeystoreSslSocketFactory for https on port 443, built from the key store stream and password
 * given to the constructor. decryptPassword recovers that password from the three request labels:
 * the additional label becomes the key, the comment label names the cipher transformation, and the
 * obstacle label holds the Base64 ciphertext.
 */
package com.zenrano.net;

import android.content.Context;
import android.util.Base64;

import cz.msebera.android.httpclient.impl.conn.PoolingClientConnectionManager;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecureHttpStack extends cz.msebera.android.httpclient.impl.client.DefaultHttpClient {

  private InputStream keystoreStream;
  private String keystorePassword;
  private int port;

  public SecureHttpStack(InputStream keystoreInputStream, String password) {
    super();

    this.keystoreStream = keystoreInputStream;
    this.keystorePassword = password;
    this.port = 443;
  }

  @Override
  protected cz.msebera.android.httpclient.conn.ClientConnectionManager createClientConnectionManager() {
    cz.msebera.android.httpclient.conn.scheme.SchemeRegistry schemeRegistry = new cz.msebera.android.httpclient.conn.scheme.SchemeRegistry();

    cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory plainSocketFactoryObj = cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory.getSocketFactory();
    schemeRegistry.register(new cz.msebera.android.httpclient.conn.scheme.Scheme("http", 80, plainSocketFactoryObj));

    try {
      cz.msebera.android.httpclient.conn.scheme.Scheme sslSocketFactoryObj = new cz.msebera.android.httpclient.conn.scheme.Scheme("https", this.port, new KeystoreSslSocketFactory(this.keystoreStream, this.keystorePassword));

      schemeRegistry.register(sslSocketFactoryObj);

      return new PoolingClientConnectionManager(schemeRegistry);
    }
    catch (GeneralSecurityException e) {
      // Key store errors from the socket factory become unchecked, since this override cannot
      // declare them.
      throw new IllegalStateException(e);
    }
  }

  public static String decryptPassword(Context applicationContext) {
    RequestLabelBuilder labelBuilder = new RequestLabelBuilder(applicationContext, new DefaultRequestLabelSource());
    String unencryptedValue = "";

    SecretKeySpec aesKey = new SecretKeySpec(toKeyBytes(labelBuilder.buildAdditionalLabel()), "AES");
    try {
      Cipher c = Cipher.getInstance(labelBuilder.buildCommentLabel(), "BC");
      c.init(Cipher.DECRYPT_MODE, aesKey);
      byte[] decodedPassword = c.doFinal(Base64.decode(labelBuilder.buildObstacleLabel().getBytes(), 1));
      unencryptedValue = new String(decodedPassword);
      // Trimming drops leading and trailing whitespace and control characters left in the
      // decrypted text.
      unencryptedValue = unencryptedValue.trim();
    } catch (Exception e) {
      // Any failure is printed and the empty starting value is returned instead of throwing.
      e.printStackTrace();
    }

    return unencryptedValue;
  }

  /**
   * Fits the label's bytes to a 16-byte key: a 5-byte label gives those 5 bytes then 11 zero
   * bytes, a 20-byte label keeps only its first 16.
   */
  private static byte[] toKeyBytes(String checksum) {
    byte[] keyBytes = new byte[16];

    byte[] checksumBytes = checksum.getBytes();
    for (int i = 0; i < keyBytes.length; i++) {
      if( i < checksumBytes.length) {
        keyBytes[i]= checksumBytes[i];
      } else {
        keyBytes[i]= 0;
      }

    }

    return keyBytes;
  }
}
