package com.zenrano.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.format.Formatter;

import com.zenrano.config.AppConstants;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AAttachments;
import com.zenrano.entity.ARequestAttachment;
import com.zenrano.prefs.PrefsStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Media helpers: file paths in the app's media folders, content URIs for them, capture intents,
 * sampled bitmap decoding, the audio recorder, opening media, and the media rows cleared after an
 * upload.
 */
public class MediaUtils {

	/**
	 * Images go to the images directory, anything else to the videos directory. The name is the
	 * stadium id, "_ims_" and the current time to the second, without an extension.
	 */
	public static String createMediaFilePath(boolean isImage, Context context) {
		String name = new PrefsStore(context).getStadiumId() + "_ims_" + timestamp();
		String dir = isImage ? AppConstants.imagesDir : AppConstants.videosDir;
		ensureDir(dir);
		return dir + name;
	}

	public static String createAudioFilePath(Context context) {
		String name = new PrefsStore(context).getStadiumId() + "_ims_" + timestamp() + ".m4a";
		ensureDir(AppConstants.audioDir);
		return AppConstants.audioDir + name;
	}

	public static String createSignatureFilePath(String tag) {
		return new File(getMediaDirectory(), tag + "_" + timestamp() + ".png").getAbsolutePath();
	}

	// The signature directory, created when missing
	public static File getMediaDirectory() {
		ensureDir(AppConstants.signatureDir);
		return new File(AppConstants.signatureDir);
	}

	public static Uri getFileUri(Context context, String path) {
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
	}

	public static Intent createImageCaptureIntent(Uri output) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		return intent;
	}

	public static Intent createVideoCaptureIntent(boolean highQuality) {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, highQuality ? 1 : 0);
		return intent;
	}

	// An AAC recorder from the microphone into path, ready for prepare()
	public static MediaRecorder createAudioRecorder(String path) {
		MediaRecorder recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setOutputFile(path);
		return recorder;
	}

	public static Bitmap decodeSampledPath(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap decodeSampledFile(File file, int reqWidth, int reqHeight) {
		return decodeSampledPath(file.getAbsolutePath(), reqWidth, reqHeight);
	}

	public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
		return decodeSampledPath(file.getAbsolutePath(), reqWidth, reqHeight);
	}

	public static Bitmap decodeSampledResource(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * The largest power of two that keeps both sides at least the requested size.
	 */
	static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int sample = 1;
		while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		return sample;
	}

	public static String formatFileSize(Context context, long bytes) {
		return Formatter.formatFileSize(context, bytes);
	}

	/**
	 * Option 1 opens a URL, option 2 a local file; the same as AttachmentHandler.openAudio.
	 */
	public static void openMedia(Context context, int option, String path) {
		AttachmentHandler.openAudio(context, option, path);
	}

	public static void playAudio(Context context, int option, String path) {
		AttachmentHandler.openAudio(context, option, path);
	}

	public static void openVideo(Context context, String path) {
		AttachmentHandler.openVideo(context, path);
	}

	public static void playVideo(Context context, String path) {
		AttachmentHandler.openVideo(context, path);
	}

	// Fetches a video from the server in the background and then opens it
	public static void openVideoInBackground(Context context, String url) {
		new MediaOpenTask(context, "video", url).execute();
	}

	public static void streamVideo(Context context, String url) {
		new MediaOpenTask(context, "video", url).execute();
	}

	// Tasks still marked unread (read_status 1)
	public static int countUnreadTasks(Context context) {
		int count = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			Cursor cursor = db.rawQuery("select count(*) from tasks where read_status=1", null);
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return count;
	}

	/**
	 * After the server accepted the media list of an incident, its rows are no longer pending.
	 */
	public static void clearIncidentMedia(Context context, AAttachments attachment) {
		ContentValues values = new ContentValues();
		values.put("is_updated", 0);
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			db.update("incidentMedia", values, "incident_no=? AND is_updated=1", new String[]{attachment.getIncident_id()});
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	public static void clearRequestMedia(Context context, ARequestAttachment attachment) {
		ContentValues values = new ContentValues();
		values.put("is_updated", 0);
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			db.update("request_media", values, "request_id=? AND is_updated=1", new String[]{attachment.getRequest_id()});
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	private static String timestamp() {
		return new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime());
	}

	private static void ensureDir(String dir) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}
}
