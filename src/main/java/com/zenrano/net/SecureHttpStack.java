package com.zenrano.net;

import android.content.Context;
import android.util.Base64;

import b.a.a.a.h.c.l;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecureHttpStack extends b.a.a.a.h.b.i {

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
  protected b.a.a.a.e.b_2 a() {
    b.a.a.a.e.c.i schemeRegistry = new b.a.a.a.e.c.i();

    b.a.a.a.e.c.d_2 plainSocketFactoryObj = b.a.a.a.e.c.d_2.a();
    schemeRegistry.a(new b.a.a.a.e.c.e("http", 80, plainSocketFactoryObj));

    try {
      b.a.a.a.e.c.e sslSocketFactoryObj = new b.a.a.a.e.c.e("https", this.port, new KeystoreSslSocketFactory(this.keystoreStream, this.keystorePassword));

      schemeRegistry.a(sslSocketFactoryObj);

      return new l(schemeRegistry);
    }
    catch (GeneralSecurityException e) {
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
      unencryptedValue = unencryptedValue.trim();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return unencryptedValue;
  }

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
