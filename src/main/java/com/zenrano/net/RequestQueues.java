/*
 * Holds one app-wide Volley RequestQueue and builds TLS settings from an optional BKS key store
 * file in the app's files directory. When that file exists, the queue goes through HttpClientStack
 * over SecureHttpStack with the decrypted key store password; otherwise it is Volley's default
 * queue. reset drops the cached queue so the next getRequestQueue call decides again.
 */
package com.zenrano.net;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class RequestQueues {

  private static RequestQueue instance = null;

  public static RequestQueue getRequestQueue(Context context) {
    // Once built, the queue is returned as is, even if the key store file has since appeared or
    // vanished.
    if (instance != null) {
      return instance;
    }

    InputStream keystore = RequestQueues.openKeystoreFile(context);
    if (keystore == null) {
      instance = Volley.newRequestQueue(context.getApplicationContext());
      return instance;
    } else {
      String password = SecureHttpStack.decryptPassword(context);
      // The open key store stream is handed to SecureHttpStack, which passes it on to its https
      // socket factory.
      instance = Volley.newRequestQueue(context.getApplicationContext(), new HttpClientStack(new SecureHttpStack(keystore, password)));
      return instance;
    }
  }

  public static SSLContext createBksSslContext(Context context) {
    try {
      KeyStore trustStore = KeyStore.getInstance("BKS");

      InputStream bksInputStream = RequestQueues.openKeystoreFile(context);
      if (bksInputStream == null) {
        return null;
      }

      try {
        trustStore.load(bksInputStream, SecureHttpStack.decryptPassword(context).toCharArray());
      }
      catch (NullPointerException exception) {
      }
      finally {
        // The stream is closed whether or not loading succeeded.
        bksInputStream.close();
      }

      TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).init(trustStore);

      SSLContext sslContext = SSLContext.getInstance("TLS");

      // The composite manager accepts a server chain trusted by either the system store or this
      // BKS store.
      sslContext.init(null, new TrustManager[]{new ContextSslSocketFactory.CompositeTrustManager(trustStore)}, null);

      return sslContext;
    }
    catch (KeyStoreException exception) {
      // Each checked failure is printed and the method falls through to return null, as with a
      // missing file.
      exception.printStackTrace();
    }
    catch (FileNotFoundException exception) {
      exception.printStackTrace();
    }
    catch (IOException exception) {
      exception.printStackTrace();
    }
    catch (CertificateException exception) {
      exception.printStackTrace();
    }
    catch (NoSuchAlgorithmException exception) {
      exception.printStackTrace();
    }
    catch (KeyManagementException exception) {
      exception.printStackTrace();
    }

    return null;
  }

  public static void reset() {
    instance = null;
  }

  public static InputStream openKeystoreFile(Context context) {
    File filesDir = context.getFilesDir();
    if (filesDir == null) {
      return null;
    }

    File keystoreFile = new File(filesDir.getAbsolutePath() +"/isscommand.bks");

    try {
      return new FileInputStream(keystoreFile);
    } catch (FileNotFoundException e) {
      // A missing file yields null instead of an exception, so callers treat the key store as
      // optional.
      return null;
    }
  }
}
