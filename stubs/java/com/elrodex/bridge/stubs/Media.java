/*
 * Stand-in for the device's media provider (authority "media"): the external Downloads collection
 * answers a row for each file in Device.SDCARD's Download folder, by name, with its display name
 * and path; any other URI answers nothing.
 */
package com.elrodex.bridge.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.util.Arrays;

public class Media extends ContentProvider {

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] columns, String sel, String[] args, String sort) {
        if (!uri.equals(MediaStore.Downloads.EXTERNAL_CONTENT_URI)) return null;
        MatrixCursor cursor = new MatrixCursor(columns);
        File[] files = new File(Device.SDCARD, "Download").listFiles(File::isFile);
        if (files == null) return cursor;
        Arrays.sort(files);
        for (File file : files) {
            cursor.newRow().add(MediaColumns.DISPLAY_NAME, file.getName())
                    .add(MediaColumns.DATA, file.getPath());
        }
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
}
