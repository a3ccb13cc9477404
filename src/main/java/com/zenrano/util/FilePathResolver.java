package com.zenrano.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * Turns a picked file's Uri into a path the app can read as a file.
 */
public class FilePathResolver {

	/**
	 * A file:// Uri gives its path; a content:// Uri the media store's _data column when it has
	 * one, else a copy of the content in the app's cache directory. Null when it can't be read.
	 */
	public static String getFilePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		ContentResolver resolver = context.getContentResolver();
		try {
			Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null) {
				String path = null;
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
				if (path != null && new File(path).canRead()) {
					return path;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
		File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + (ext == null ? "" : "." + ext));
		try {
			FileUtils.copyInputStreamToFile(resolver.openInputStream(uri), copy);
			return copy.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
