/*
 * Downloads a URL's bytes into a file named by the constructor's path argument, and removes that
 * file if the transfer fails. run() tries an HTTPS connection using an SSL context from
 * RequestQueues, falls back to a plain connection for non-HTTPS URLs, and streams the response to
 * disk. Errors only set the failed flag, which finish() reads from the finally block to decide
 * whether deletePartialFile() removes the output.
 */
package com.zenrano.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.zenrano.config.AppConstants;
import com.zenrano.helpers.Placeholder;
import com.zenrano.net.RequestQueues;
import com.zenrano.sync.RetryableTask;
import com.zenrano.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Downloads an image into the app's images directory.
 */
public class ImageDownloadTask extends RetryableTask {

    private URL url;
    private String filePath;
    private Context context;
    private Bitmap bitmap;
    private String fileName;
    /**
     * Set by run() on an IO error, an interruption or an empty result; nothing in this class
     * resets it.
     */
    private boolean failed = false;

    /**
     * The third argument is stored as fileName; filePath is only assigned in run(), from the
     * images directory constant plus this name.
     */
    public ImageDownloadTask(Context context,
                             URL url, String filePath) {

        this.context = context;
        this.url = url;
        this.fileName = filePath;
    }

    @Override
    public void run() {

        AppUtils.clearCache(context);
        InputStream is;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        HttpsURLConnection urlConn = null;

        try {
            // If this setup throws, the exception is printed and urlConn stays null, which the
            // next block treats as the non-HTTPS case.
            SSLContext sslContext = RequestQueues.createBksSslContext(context);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                SSLContext.setDefault(sslContext);
            }
            // For an http URL this cast throws ClassCastException, leaving urlConn null so the
            // plain-connection branch is taken.
            urlConn = (HttpsURLConnection) url
                    .openConnection();

            urlConn.setSSLSocketFactory(sslContext.getSocketFactory());
            urlConn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Non-HTTPS URLs are opened with a plain connection
            if (urlConn == null) {

                // A null connection for an https URL means setup failed, so it becomes an
                // IOException instead of falling back to a plain connection.
                if ("https".equalsIgnoreCase(url.getProtocol())) {
                    throw new IOException("Could not set up HTTPS connection");
                }
                is = url.openConnection().getInputStream();
                bis = new BufferedInputStream(is, 16 * 1024);
            } else {
                is = urlConn.getInputStream();
                bis = new BufferedInputStream(is, 16 * 1024);
            }

            File tempFile, savedImgDir;
            File imagesDir;
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {

                imagesDir = context.getExternalFilesDir(null);
            } else {
                imagesDir = context.getFilesDir();
            }

            savedImgDir = new File(imagesDir, "Images");

            if (!savedImgDir.exists()) {

                savedImgDir.mkdir();
            }

            // An existing file with the same name is replaced
            filePath = AppConstants.appDataImagesDir + fileName;
            tempFile = new File(filePath);
            if (tempFile.exists()) {
                tempFile.delete();
            }

            tempFile.createNewFile();
            fos = new FileOutputStream(tempFile);

            // Each read returns at most 16384 bytes, so a 40000-byte image takes at least three
            // reads.
            byte[] data = new byte[16384];

            int current;
            try {
                while ((current = bis.read(data)) != -1) {

                    // Interruption is raised as an OutOfMemoryError so the inner catch marks the
                    // download failed.
                    if (Thread.currentThread().isInterrupted()) {

                        throw new OutOfMemoryError("Thread isInterrupted");
                    }
                    fos.write(data, 0, current);
                }

                fos.flush();

                // A zero-length result, such as an empty response body, counts as a failure, so
                // the empty file gets deleted.
                if (tempFile.length() < 1) {

                    failed = true;
                }
            } catch (OutOfMemoryError e) {

                e.printStackTrace();
                // Marked as failed so the partial file gets deleted
                failed = true;
            }

        } catch (IOException e) {

            e.printStackTrace();
            failed = true;
        } finally {
            // Runs on every outcome, so finish() is called once per
            // run, even after a failure.
            finish();
            // A close error is only printed and does not change the failed flag.
            try {

                if (bis != null) {

                    bis.close();
                }
                if (fos != null) {

                    fos.close();
                }

            } catch(IOException ioe) {

                ioe.printStackTrace();
            }
            AppUtils.clearCache(context);
        }
    }

    /**
     * On failure it deletes the output file, otherwise it releases the bitmap if one is held;
     * either way it then calls Placeholder.placeholder().
     */
    private void finish() {

        if (failed) {

            deletePartialFile();

        } else if (bitmap != null) {

            bitmap.recycle();
            bitmap = null;
        }

        Placeholder.placeholder();
    }

    private void deletePartialFile() {

        // filePath is still null if run() failed before building the output path, so nothing is
        // deleted then.
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
