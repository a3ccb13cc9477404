/*
 * Copies a user-chosen video into the app's video folder under a new timestamped name, shows a
 * blocking progress dialog while it works, and reports the new path or an error to a
 * ResultCallback. The constructor resolves the URI to a file path. doInBackground checks the MIME
 * type and size and then streams the bytes across. finishUpload dismisses the dialog and calls the
 * listener. Every branch that returns false stores an UploadException in error first, so each
 * failure reaches onError.
 */
package com.zenrano.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zenrano.callbacks.ResultCallback;
import com.zenrano.config.AppConstants;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VideoUploadTask extends AsyncTask<Void, Void, Boolean> {
    private String fileName;
    private String sourcePath;
    private Context context;
    private Uri uri;
    private Exception error;
    private ResultCallback listener;
    public boolean keepOriginalExtension = false;
    private File outputFile;
    private ProgressDialog progressDialog;

    public VideoUploadTask(Context context, Uri uri, ResultCallback listener) {
        this.context = context;
        this.uri = uri;
        this.listener = listener;
        // The path is resolved on the caller's thread. A null or empty result sends doInBackground
        // into its error branches.
        sourcePath = FilePathResolver.getFilePath(this.context, this.uri);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is indeterminate and cannot be cancelled, so the user waits until
        // finishUpload dismisses it.
        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.msg_processing_video_please_wait), true, false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (!TextUtils.isEmpty(sourcePath)) {

            // The URI is replaced with a file URI so that the MIME lookup works from the resolved
            // path rather than from the original URI.
            uri = Uri.fromFile(new File(sourcePath));

            String mimeType = AppUtils.getMimeTypeFromUri(context, uri);
            if (mimeType != null) {
                if (mimeType.toLowerCase().contains("video")) {
                    try {
                        File srcFile = new File(sourcePath);
                        if (srcFile.length() == 0) {
                            error = new UploadException(context.getString(R.string.media_file_corrupted));
                            return false;
                        }
                        // The size is divided in whole megabytes: a 299.9 MB file gives 299 and
                        // passes, while 300 MB or more is rejected.
                        if (srcFile.length() / (1024 * 1024) >= 300) {
                            error = new UploadException(context.getString(R.string.file_size_exceeded));
                            return false;
                        }
                        String ext;
                        Calendar calender = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                        PrefsStore prefsStore=new PrefsStore(context);
                        String stadiumId=prefsStore.getStadiumId();
                        // The new name joins the stadium id, "_ims_" and the current time
                        // formatted down to the second.
                        String pNewFileName = stadiumId+"_ims_"+sdf.format(calender.getTime());
                        if (keepOriginalExtension) {
                            // With keepOriginalExtension set, the text after the last dot is kept;
                            // for example, clip.mov gives .mov. A path with no dot has lastIndexOf
                            // -1, so the whole path becomes the extension.
                            ext = "." + sourcePath.substring(sourcePath.lastIndexOf(".") + 1, sourcePath.length());
                        } else {
                            ext = ".mp4";
                        }
                        // fileName keeps the source's original name, which onSuccess receives
                        // alongside the new path.
                        fileName = srcFile.getName();

                        String outPath = AppConstants.videosDir + pNewFileName + ext;

                        // Nothing here creates the target folder. If the folder is missing,
                        // FileOutputStream throws and the catch reports the file-not-found-locally
                        // message.
                        outputFile = new File(outPath);
                        FileInputStream fin = new FileInputStream(srcFile);
                        try {
                            FileOutputStream fos = new FileOutputStream(outputFile);
                            try {
                                int n = 0;
                                byte[] buffer = new byte[32768];
                                // read returns -1 at the end of the stream, and the > 0 test also
                                // stops the loop on a zero-byte read.
                                while ((n = fin.read(buffer)) > 0) {
                                    fos.write(buffer, 0, n);
                                }
                                fos.flush();
                            } finally {
                                fos.close();
                            }
                        } finally {
                            fin.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        error = new UploadException(context.getString(R.string.file_not_found_locally));
                        return false;
                    }
                    return true;
                } else {
                    if (mimeType.toLowerCase().contains("image")) {
                        error = new UploadException(context.getString(R.string.mime_type_mismatch_for_video));
                        return false;
                    } else if (mimeType.toLowerCase().contains("audio")) {
                        error = new UploadException(context.getString(R.string.mime_type_mismatch_video_if_selected_audio));
                        return false;
                    } else {
                        error = new UploadException(context.getString(R.string.mime_type_mismatch_for_video_found_document));
                        return false;
                    }
                }
            } else {
                error = new UploadException(context.getString(R.string.media_file_corrupted));
                return false;
            }
        } else if (!TextUtils.isEmpty(uri.toString()) && uri.toString().contains("google")) {
            error = new UploadException(context.getString(R.string.file_not_found));
            return false;
        } else {
            error = new UploadException(context.getString(R.string.media_file_corrupted));
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finishUpload(result);
    }

    protected void finishUpload(Boolean result) {
        super.onPostExecute(result);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // error is checked before result. On the success path, true is returned without error
        // being set, so error is null there.
        if (error != null) {
            listener.onError(error);
        } else if (result) {
            listener.onSuccess(outputFile.getAbsolutePath(), fileName);
        }
    }

    /**
     * The message is kept in its own field and read through getErrorMessage. The Exception
     * superclass is constructed without a message, so getMessage returns null.
     */
    public class UploadException extends Exception {
        private String message;

        public UploadException(String error) {
            this.message = error;
        }

        public String getErrorMessage() {
            return message;
        }
    }
}
