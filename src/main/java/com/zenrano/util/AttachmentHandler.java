/*
 * Opens incident attachments that live either on the device or on the incident server.
 * openAttachment, playAudio and playVideo each first look for the file at the attachment's local
 * path and use it directly. Otherwise, when the network is up, a RemoteFileChecker probes a server
 * URL built from the url_server string, the stadium id and the attachment name, and only a
 * reachable result goes on to download, preview or streaming. Image downloads pass through
 * promptDownloadOrPreview, downloadFile and FileDownloader, whose callbacks end in
 * showImagePreview.
 */
package com.zenrano.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.Toast;

import com.zenrano.entity.AttachmentEntity;
import com.zenrano.imsapp.R;
import com.zenrano.items.ConfirmDialog2;
import com.zenrano.items.ImageOpener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds no attachment state of its own; each call works from the AttachmentEntity it is given plus
 * the stored Context, which also supplies resources, dialogs and activity launches.
 */
public class AttachmentHandler {

    private Context context;
    /**
     * Receives preview and delete notifications and is called without a null check, so setListener
     * has to be called before a preview completes or a delete is confirmed.
     */
    private AttachmentListener listener;

    /**
     * The caller decides what to do with these events: this class never deletes anything itself,
     * and onPreviewed fires only after the preview has been shown.
     */
    public interface AttachmentListener {
        void onPreviewed(AttachmentEntity attachment);

        void onDeleteRequested(AttachmentEntity attachment);
    }

    public AttachmentHandler(Context context) {
        this.context = context;
    }

    public void setListener(AttachmentListener listener) {
        this.listener = listener;
    }

    /**
     * There are three outcomes: a local file is shown at once, a file found on the server is
     * offered for download or preview, or an error message is posted. Any exception, including one
     * from a null path, is printed and swallowed.
     */
    public void openAttachment(AttachmentEntity attachment) {
        try {
            String attachmentPath = attachment.getPath();
            File file = new File(attachmentPath);
            if (file.exists()) {
                showImagePreview(attachmentPath, null, 2);
            } else {
                if (AppUtils.isNetworkConnected(context)) {
                    String server = context.getResources().getString(R.string.url_server);
                    // For an attachment named a.jpg the address ends in /Ims/Incident/Image/a.jpg.
                    // promptDownloadOrPreview builds the same string again, so the probe and the
                    // later download use the same address.
                    String url = "https://api.incidents.example" + server + AppUtils.getStadiumId(context) + "/Ims/Incident/Image/" + attachment.getName();
                    RemoteFileChecker.FileCheckCallback callback = new RemoteFileChecker.FileCheckCallback() {
                        @Override
                        public void onResult(boolean reachable) {
                            // Runs when the check task finishes, on the main thread, so opening a
                            // dialog from here is allowed.
                            if (reachable) {
                                try {
                                    promptDownloadOrPreview(attachment);
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // The file name is joined directly to the not-found text, with no
                                // separator added here.
                                AppUtils.postItem(context, context.getString(R.string.error_label_file_not_found), attachment.getName() + context.getString(R.string.error_label_not_found_at_server));
                            }
                        }
                    };
                    RemoteFileChecker checker = new RemoteFileChecker(context, url, callback);
                    // The check runs asynchronously, so openAttachment returns before the result
                    // arrives.
                    checker.execute();
                } else {
                    AppUtils.postItem(context, context.getString(R.string.error_label_no_connection), context.getString(R.string.error_label_internet_connection_not_found));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ImageOpener does the display. In this class, type 2 is passed for an existing local file or
     * a preview-ready download, and type 1 for a finished download. The finish callback does
     * nothing.
     */
    public void showImagePreview(String attachmentPath, Bitmap bitmap, int type) {
        new ImageOpener(context, attachmentPath, type, new ImageOpener.FinishListener() {
            public void onFinished() {
            }
        });
    }

    /**
     * Throws MalformedURLException if the assembled string cannot be parsed as a URL.
     */
    public void promptDownloadOrPreview(final AttachmentEntity attachment) throws MalformedURLException {
        String server = context.getResources().getString(R.string.url_server);
        String url = "https://api.incidents.example" + server + AppUtils.getStadiumId(context) + "/Ims/Incident/Image/" + attachment.getName();
        final URL imageUrl = new URL(url);
        // The dialog position is 0. The positive choice calls downloadFile with preview true and
        // the negative choice with preview false; FileDownloader turns that flag into the saved
        // file name and decides which callback to fire.
        new ConfirmDialog2(context, context.getString(R.string.label_btn_download), context.getString(R.string.label_btn_preview), context.getString(R.string.msg_download_or_preview), 0, new ConfirmDialog2.ConfirmListener() {
            public void onPositive() {
                downloadFile(imageUrl, attachment, true);
            }

            public void onNegative() {
                downloadFile(imageUrl, attachment, false);
            }
        });
    }

    public void downloadFile(final URL imageUrl, final AttachmentEntity attachment, final boolean preview) {
        try {
            // Proceeds only when external storage reports MEDIA_MOUNTED; otherwise a no-storage
            // message is posted and nothing is fetched.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                FileDownloader.DownloadCallback downloadCallback = new FileDownloader.DownloadCallback() {
                    @Override
                    public void onDownloaded(String filePath) {
                        showImagePreview(filePath, null, 1);
                    }

                    @Override
                    public void onPreviewReady(String filePath) {
                        showImagePreview(filePath, null, 2);
                        listener.onPreviewed(attachment);
                    }

                    @Override
                    public void onFailed() {
                        AppUtils.postItem(context, context.getResources().getString(R.string.app_name), context.getResources().getString(R.string.media_preview_failed));
                    }
                };
                new FileDownloader(context, imageUrl, attachment.getName(), preview, downloadCallback).execute();
            } else {
                AppUtils.postItem(context, context.getString(R.string.error_label_no_storage), context.getString(R.string.error_label_sd_card_not_found));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the attachment type equals audio, in any letter case. A local file opens
     * in an external player (option 2); a remote file is probed first and then streamed by URL
     * (option 1).
     */
    public void playAudio(AttachmentEntity attachment) {
        try {
            if (attachment.getType().equalsIgnoreCase("audio")) {
                String server = context.getResources().getString(R.string.url_server);
                final String url = "https://api.incidents.example" + server + AppUtils.getStadiumId(context) + "/Ims/Incident/Audio/" + attachment.getName();
                File file = new File(attachment.getPath());
                if (file.exists()) {
                    openAudio(context, 2, attachment.getPath());
                } else {
                    if (AppUtils.isNetworkConnected(context)) {
                        RemoteFileChecker.FileCheckCallback callback = new RemoteFileChecker.FileCheckCallback() {
                            @Override
                            public void onResult(boolean reachable) {
                                if (reachable) {
                                    openAudio(context, 1, url);
                                } else {
                                    AppUtils.postItem(context, context.getString(R.string.error_label_file_not_found), attachment.getName() + context.getString(R.string.error_label_not_found_at_server));
                                }
                            }
                        };
                        RemoteFileChecker checker = new RemoteFileChecker(context, url, callback);
                        checker.execute();
                    } else {
                        AppUtils.postItem(context, context.getString(R.string.error_label_no_connection), context.getString(R.string.error_label_internet_connection_not_found));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Option 1 hands the URL to MediaOpenTask. Option 2 treats url as a local path and converts it
     * with MediaUtils.getFileUri. Any other value does nothing.
     */
    public static void openAudio(Context context, int option, String url) {
        try {
            if (option == 1) {
                new MediaOpenTask(context, "audio", url).execute();
            } else if (option == 2) {
                Intent intent = new Intent();
                // Lets the app that handles the intent read the URI it receives.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(MediaUtils.getFileUri(context, url), "audio/*");
                // Checking resolveActivity first avoids the ActivityNotFoundException that
                // startActivity throws when no installed app handles the type; a toast is shown
                // instead.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, context.getString(R.string.application_not_found), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same structure as playAudio, but for type video, and a remote file goes to
     * MediaUtils.openVideoInBackground.
     */
    public void playVideo(AttachmentEntity attachment) {
        try {
            if (attachment.getType().equalsIgnoreCase("video")) {
                String server = context.getResources().getString(R.string.url_server);
                final String url = "https://api.incidents.example" + server + AppUtils.getStadiumId(context) + "/Ims/Incident/Video/" + attachment.getName();
                File file = new File(attachment.getPath());
                if (file.exists()) {
                    openVideo(context, attachment.getPath());
                } else {
                    if (AppUtils.isNetworkConnected(context)) {
                        RemoteFileChecker.FileCheckCallback callback = new RemoteFileChecker.FileCheckCallback() {
                            @Override
                            public void onResult(boolean reachable) {
                                if (reachable) {
                                    MediaUtils.openVideoInBackground(context, url);
                                } else {
                                    AppUtils.postItem(context, context.getString(R.string.error_label_file_not_found), attachment.getName() + context.getString(R.string.error_label_not_found_at_server));
                                }
                            }
                        };
                        RemoteFileChecker checker = new RemoteFileChecker(context, url, callback);
                        checker.execute();
                    } else {
                        AppUtils.postItem(context, context.getString(R.string.error_label_no_connection), context.getString(R.string.error_label_internet_connection_not_found));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike openAudio, this has no try block, so an exception from getFileUri or startActivity
     * reaches the caller; playVideo catches it.
     */
    public static void openVideo(Context context, String url) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(MediaUtils.getFileUri(context, url), "video/*");
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, context.getString(R.string.application_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The position is forwarded unchanged. Only the positive choice reaches the listener, which is
     * left to act on the request.
     */
    public void confirmDelete(final AttachmentEntity attachment, int position) {
        new ConfirmDialog2(context,  context.getString(R.string.delete), context.getString(R.string.cancel_btn), context.getString(R.string.msg_are_you_sure_to_delete_attachment), position, new ConfirmDialog2.ConfirmListener() {
            public void onPositive() {
                listener.onDeleteRequested(attachment);
            }

            public void onNegative() {
                // No action needed
            }
        });
    }
}
