/*
 * Launches the camera, the audio recorder and the system pickers for fragments that attach media,
 * each with its own request code: 11002 photo, 11003 video capture, 11004 audio, 11005 image pick
 * and 11006 video pick. Only the two pick codes are handled here: a picked image is checked by
 * MIME type and copied under a new name, and a picked video goes through VideoUploadTask.
 * capturedFilePath is the shared state, set by takePhoto, recordAudio and the image copy. The
 * choice dialogs route the camera item to the capture methods and the gallery item to the pickers.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenrano.activities.AudioRecorder;
import com.zenrano.adapters.IconArrayAdapter;
import com.zenrano.callbacks.ResultCallback;
import com.zenrano.config.AppConstants;
import com.zenrano.imsapp.R;
import com.zenrano.items.MessageDialog2;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.FilePathResolver;
import com.zenrano.util.MediaUtils;
import com.zenrano.util.VideoUploadTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/*
* Base for fragments that collect photos, videos and audio from the camera,
* the audio recorder or the device storage.
* Images and videos picked from the device are handed to the subclass
* through onImageReady() and onVideoReady().
* */
public abstract class MediaAttachFragment extends BaseFragment {

    /**
     * Latest path from takePhoto, recordAudio or an image copy; recordVideo and pickVideo leave it
     * unchanged.
     */
    protected String capturedFilePath;

    /*
    * Starts the camera to take a photo, unless the flash light is on.
    * The path of the new photo file is kept in capturedFilePath.
    * */
    protected void takePhoto(Context context) {
        // The flag is compared with "TRUE" ignoring case; when it matches, only a message is
        // posted and no camera is started.
        PrefsStore prefsStore=new PrefsStore(context);
        if (prefsStore.getString("IS_FLASH_ON").equalsIgnoreCase("TRUE")){
            AppUtils.postItem(context,context.getResources().getString(R.string.app_name),context.getString(R.string.msg_turn_off_flash_light));
        }else{
            // The path is set before the intent is built, so the camera gets it as the output
            // target; it stays set even when no camera app is found.
            capturedFilePath = MediaUtils.createMediaFilePath(true,context);
            Intent takePictureIntent;
            // Up to Lollipop a file Uri is passed; later versions get the Uri from
            // MediaUtils.getFileUri.
            if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP) {
                takePictureIntent = MediaUtils.createImageCaptureIntent(Uri.fromFile(new File(capturedFilePath)));
            }else {
               takePictureIntent = MediaUtils.createImageCaptureIntent(MediaUtils.getFileUri(context, capturedFilePath));
            }
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null ) {

                // Result code 11002 is not handled in this class's onActivityResult.
                startActivityForResult(takePictureIntent, 11002);
            } else {
                Toast.makeText(getActivity(), getString(R.string.camera_not_available_photo), Toast.LENGTH_LONG).show();
            }
        }

    }

    /*
    * Lets the user pick an image from the device.
    * The result is handled in onActivityResult().
    * */
    protected void pickImage() {
        Intent photoPickIntent;
        // From KitKat on, the document picker is limited to openable, local images; older versions
        // use ACTION_PICK on the external image store.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            photoPickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            photoPickIntent.setType("image/*");
            photoPickIntent.addCategory(Intent.CATEGORY_OPENABLE);
            photoPickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        } else {
            photoPickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }

        if (photoPickIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            String title = context.getString(R.string.select_image_from_choice_message);
            // The chooser returns with code 11005, which onActivityResult copies into a new media
            // file.
            startActivityForResult(Intent.createChooser(photoPickIntent, title), 11005);
        } else {
            Toast.makeText(getActivity(), getString(R.string.application_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /*
    * Launches the audio recorder with a new audio file path and returns that path.
    * */
    protected String recordAudio(Context context) {
        // The new path goes to the recorder as the "AUDIO_FILE_PATH" extra and is also returned;
        // the explicit intent needs no resolveActivity check.
        capturedFilePath = MediaUtils.createAudioFilePath(context);
        Intent intent = new Intent(context, AudioRecorder.class);
        intent.putExtra("AUDIO_FILE_PATH", capturedFilePath);
        startActivityForResult(intent, 11004);
        return capturedFilePath;
    }

    /*
    * Starts the camera to record a video.
    * Returns false if the flash light is on and nothing was started.
    * */
    protected boolean recordVideo(Context context) {
        // Same flash check as takePhoto, but reported through the return value.
        PrefsStore prefsStore=new PrefsStore(context);
        if (prefsStore.getString("IS_FLASH_ON").equalsIgnoreCase("TRUE")){
            AppUtils.postItem(context,context.getResources().getString(R.string.app_name),context.getString(R.string.msg_turn_off_flash_light));
            return false;
        }else {
            // true here means only that the flash did not block; it is also returned when no
            // camera app was found and only a toast was shown.
            Intent takeVideoIntent = MediaUtils.createVideoCaptureIntent(true);
            if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(takeVideoIntent, 11003);
            } else {
                Toast.makeText(getActivity(), getString(R.string.camera_not_available_video), Toast.LENGTH_LONG).show();
            }
            return true;
        }
    }

    /*
    * Lets the user pick a video from the device.
    * The result is handled in onActivityResult().
    * */
    protected void pickVideo() {
        Intent intent;
        // From KitKat on the document picker is used, otherwise ACTION_GET_CONTENT; both are
        // limited to openable, local videos.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType("video/*");
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            String title = context.getString(R.string.select_video_from_choice_message);
            startActivityForResult(Intent.createChooser(intent, title), 11006);
        } else {
            Toast.makeText(getActivity(), getString(R.string.application_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Item order matches the selections and icons arrays: index 0 takes a photo, index 1 picks an
     * image.
     */
    protected void showImageChoiceDialog(final Context context) {
        final String[] selections = {getString(R.string.select_from_camera), getString(R.string.select_from_gallery)};
        Integer[] icons = {R.drawable.ic_camera_black_36dp, R.drawable.ic_gallery_36dp};
        IconArrayAdapter adapter = new IconArrayAdapter(getActivity(), selections, icons);
        new AlertDialog.Builder(getActivity()).setTitle(R.string.select_image_from_choice_message).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    takePhoto(context);
                } else if (which == 1) {
                    pickImage();
                }
            }
        }).show();
    }

    /**
     * Index 0 records a video, index 1 picks one from the device.
     */
    protected void showVideoChoiceDialog(final Context context) {
        final String[] selections = {getString(R.string.select_from_camera), getString(R.string.select_from_gallery)};
        Integer[] icons = {R.drawable.ic_camera_black_36dp, R.drawable.ic_gallery_36dp};
        IconArrayAdapter adapter = new IconArrayAdapter(getActivity(), selections, icons);
        new AlertDialog.Builder(getActivity()).setTitle(R.string.select_video_from_choice_message).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    recordVideo(context);
                } else if (which == 1) {
                    pickVideo();
                }
            }
        }).show();
    }

    /*
    * Builds a new media file path (without extension) from the stadium id and
    * the current time, in the images or the videos directory.
    * */
    protected static String createMediaFilePath(boolean isImage,Context context) {
        // The name is the stadium id, then "_ims_", then the time formatted as
        // yyyy_MM_dd_HH_mm_ss.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

        PrefsStore prefsStore = new PrefsStore(context);
        String stadiumId= prefsStore.getStadiumId();
        stadiumId = stadiumId + "_ims_";
        String imagName = stadiumId + df.format(c.getTime());
        // No extension is added; onActivityResult appends the picked file's own extension.
        return (isImage ? AppConstants.imagesDir + imagName : AppConstants.videosDir + imagName);
    }

    /*
    * A picked image is copied to a new media file; a picked video is
    * processed in the background before it is handed on.
    * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A pick result is checked in stages: an empty path or a zero-length file is reported as
        // corrupted, a null MIME type as not found locally, and a video, audio or other type as a
        // mismatch with its own message.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11005 && resultCode == Activity.RESULT_OK) {

            String path = FilePathResolver.getFilePath(context, data.getData());
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.length() != 0) {
                    Uri originalUri = Uri.fromFile(file);

                    String mimeType = AppUtils.getMimeTypeFromUri(context, originalUri);
                    if (mimeType != null) {
                        if (mimeType.toLowerCase().contains("image")) {
                            String name = file.getName();
                            int dot = name.lastIndexOf(".");
                            // The extension is taken after the last dot, keeping its case:
                            // "scan.JPG" gives "JPG" and a new path ending ".JPG", while a name
                            // with no dot gives no extension.
                            String ext = dot >= 0 ? name.substring(dot + 1) : "";
                            String outputFilePath = createMediaFilePath(true,context) + (ext.isEmpty() ? "" : "." + ext);
                            // Set before the copy, so it holds the new path even when copying
                            // fails.
                            this.capturedFilePath = outputFilePath;
                            File outFile = new File(outputFilePath);
                            try {
                                org.apache.commons.io.FileUtils.copyFile(file, outFile);
                                // Gets the path of the copy and the original file name, not the
                                // name of the copy.
                                onImageReady(outputFilePath, name);
                            } catch (IOException e) {
                                e.printStackTrace();
                                new MessageDialog2(context, context.getString(R.string.file_not_found_locally), context.getString(R.string.app_name));
                            }
                        } else if (mimeType.toLowerCase().contains("video")) {
                            new MessageDialog2(context, context.getString(R.string.mime_type_mismatch_for_image),  context.getString(R.string.app_name));
                        } else if (mimeType.toLowerCase().contains("audio")) {
                            new MessageDialog2(context, context.getString(R.string.mime_type_mismatch_image_if_found_audio),  context.getString(R.string.app_name));
                        } else {
                            new MessageDialog2(context, context.getString(R.string.mime_type_mismatch_for_image_found_document),  context.getString(R.string.app_name));
                        }
                    } else {
                        new MessageDialog2(context, context.getString(R.string.file_not_found_locally),  context.getString(R.string.app_name));
                    }
                } else {
                    new MessageDialog2(context, context.getString(R.string.media_file_corrupted),  context.getString(R.string.app_name));
                }

            } else {
                new MessageDialog2(context, context.getString(R.string.media_file_corrupted),  context.getString(R.string.app_name));
            }
        }

        // onError shows a message only for an UploadException; onSuccess hands on only a non-empty
        // path.
        if (requestCode == 11006 && resultCode == Activity.RESULT_OK) {
            try {

                VideoUploadTask videoUploadTask = new VideoUploadTask(getActivity(), data.getData(), new ResultCallback() {
                    @Override
                    public void onError(Exception error) {
                        if (error instanceof VideoUploadTask.UploadException) {
                            VideoUploadTask.UploadException ex=(VideoUploadTask.UploadException) error;
                            new MessageDialog2(MediaAttachFragment.this.context, ex.getErrorMessage(), MediaAttachFragment.this.context.getString(R.string.app_name));
                        }
                    }

                    @Override
                    public void onSuccess(String filePath, String fileName) {
                        if(!TextUtils.isEmpty(filePath)) {
                            onVideoReady(filePath,fileName);
                        }
                    }
                });
                // Set before execute so the task sees it when it runs.
                videoUploadTask.keepOriginalExtension = true;
                videoUploadTask.execute();
            } catch (Exception ex) {
                // Catches failures from building or starting the task; nothing is shown to the
                // user.
                ex.printStackTrace();
            }
        }
    }

    /*
    * Receives the path of the copied image and the name of the picked file.
    * */
    protected abstract void onImageReady(String filePath, String fileName);

    /*
    * Receives the path of the processed video and its file name.
    * */
    protected abstract void onVideoReady(String filePath, String fileName);

}
