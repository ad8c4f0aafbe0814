package com.brirotec.calendar_plus.utils.afilechooser.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class FileUtils {

	/**
	 * The extension with its dot, e.g. ".mp3", or "" when the name has none.
	 */
	public static String getExtension(String path) {
		if (path == null) {
			return "";
		}
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < path.lastIndexOf('/')) {
			return "";
		}
		return path.substring(dot);
	}

	/**
	 * The local file behind a file:// Uri, or behind a content:// Uri whose provider gives its
	 * data column; null otherwise.
	 */
	public static File getFile(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return new File(uri.getPath());
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
					return new File(cursor.getString(0));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}

	public static boolean isAudio(File file) {
		return new MimeTypes().getMimeType(file.getPath()).startsWith("audio/");
	}
}
