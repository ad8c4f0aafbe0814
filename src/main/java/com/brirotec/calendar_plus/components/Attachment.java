/*
 * Holds one attachment's database id, file name and file path, and moves its content between a
 * file and a byte array. toByteArray reads the whole file at path into memory. getFromBytes writes
 * bytes into a new time-stamped file in a CalendarPlus folder on external storage and then points
 * path and filename at it, so bytes read by one method can be stored again by the other.
 */
package com.brirotec.calendar_plus.components;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class Attachment implements Serializable {

    public static final String CALENDAR_FOLDER_NAME = "CalendarPlus";

    public long id;
    public String filename;
    public String path;

    public Attachment() {
        // An id of -1 marks an attachment with no database row; Event.getAttachmentsString leaves
        // out negative ids.
        this.id = -1;
    }

    public byte[] toByteArray() {
        byte[] data;
        File file = new File(path);
        // Returns null when path is not an existing regular file or when reading throws; otherwise
        // the array is as long as the file and filled by one read call.
        if (file.exists() && file.isFile()) {
            data = new byte[(int) file.length()];
            try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
                buf.read(data, 0, data.length);
            } catch (IOException e) {
                e.printStackTrace();
                data = null;
            }
        } else {
            data = null;
        }
        return data;
    }

    public boolean getFromBytes(byte[] data) {
        File dirRoot = new File(Environment.getExternalStorageDirectory(), CALENDAR_FOLDER_NAME);
        if (!dirRoot.exists()) {
            dirRoot.mkdir();
        }
        // The name is "attachment" followed by the current time in milliseconds, which keeps names
        // apart for calls made in different milliseconds.
        File attachment = new File(dirRoot, "attachment" + System.currentTimeMillis());
        if (attachment.exists()) {
            attachment.delete();
        }
        try {
            attachment.createNewFile();
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(attachment))) {
                bos.write(data);
                bos.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // path and filename change only after the write succeeds; on failure the method returns
        // false and keeps the old values.
        path = attachment.getAbsolutePath();
        filename = attachment.getName();
        return true;
    }
}
