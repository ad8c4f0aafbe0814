package com.brirotec.calendar_plus.utils.afilechooser.utils;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {
	// A list of all known mime types
	private Map<String, String> mMimeTypes = new HashMap<String, String>();

	/**
	 * Store a mapping entry, keyed by the extension in lowercase
	 * 
	 * @param type
	 *            The value of the entry
	 * @param extension
	 *            The key of the entry, lowercased before storing
	 */
	public void put(String type, String extension) {
		// We use lowercase everywhere for consistency
		extension = extension.toLowerCase();
		mMimeTypes.put(extension, type);
	}

	/**
	 * Get the mime type for a file
	 * 
	 * @param path
	 *            The file to check
	 * @return The mime type
	 */
	public String getMimeType(String path) {
		String mime = "*/*";

		String ext = FileUtils.getExtension(path);
		if (ext.length() > 0) {
			// Try first from the system
			MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
			// The first character is dropped for the system lookup, e.g. ".pdf" becomes "pdf".
			mime = mimeMap.getMimeTypeFromExtension(ext.substring(1));
			// See if it was there
			if (mime != null) {
				return mime;
			}
		}

		// Not found, load our ext to type mapping 
		ext = ext.toLowerCase();
		// The lookup key is the lowercased extension, as put stores it.
		mime = mMimeTypes.get(ext);
		if (mime == null) {
			mime = "*/*";
		}
		return mime;
	}
}
