/*
 * Stand-in for the device's external-storage documents provider
 * (com.android.externalstorage.documents): lists and opens the files of primary storage's folders
 * by document id ("primary:Download/photo.jpg"), from Device.SDCARD.
 */
package com.elrodex.bridge.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

public class Documents extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    static File file(String docId) throws FileNotFoundException {
        if (docId == null || !docId.startsWith("primary:") || docId.contains("..")) {
            throw new FileNotFoundException(docId);
        }
        return new File(Device.SDCARD, docId.substring("primary:".length()));
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] columns, String sel, String[] args, String sort) {
        String docId = DocumentsContract.getDocumentId(uri);
        if (columns == null) columns = new String[] { Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE };
        MatrixCursor cursor = new MatrixCursor(columns);
        try {
            File file = file(docId);
            if (uri.getLastPathSegment().equals("children")) {
                String[] names = file.list();
                if (names == null) return null;
                Arrays.sort(names);
                for (String name : names) row(cursor, docId + "/" + name, new File(file, name));
            } else if (file.exists()) {
                row(cursor, docId, file);
            }
        } catch (FileNotFoundException e) {
            return null;
        }
        return cursor;
    }

    static void row(MatrixCursor cursor, String docId, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, docId);
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_SIZE, file.length());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * This stub answers null for every URI, where a documents provider returns the document's MIME
     * type, such as Document.MIME_TYPE_DIR for a folder.
     */
    @Override public String getType(Uri uri) { return null; }
    /**
     * Insert, delete and update return null or zero here, where DocumentsProvider throws
     * UnsupportedOperationException for each of them.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
}
