/*
 * Maps content URIs of exactly two path segments, a directory and a file name, onto files under
 * ROOT and serves them read-only. uriFor builds such URIs for DropActivity. fileFor turns them
 * back into files after checking that the canonical path stays inside ROOT. openFile and query
 * both go through fileFor, so neither reaches a file it rejects. typeOf derives the type from the
 * extension, for the shares and for getType.
 */
package com.elrodex.bridge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Serves the dropped files under ROOT to the apps they are shared with:
 *
 *   content://com.elrodex.bridge.drop/<dir>/<name>
 *
 * Read-only, and a path that climbs out of the directory answers with
 * "not found".
 */
public class DropProvider extends ContentProvider {
    static final String AUTHORITY = "com.elrodex.bridge.drop";

    /** Where the dropped files live. */
    static final File ROOT =
            new File("/data/local/tmp/elrodex-drop");

    /**
     * appendPath encodes each part, so a name with a space stays one segment, and getPathSegments
     * decodes it back.
     */
    static Uri uriFor(String dir, String name) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(dir).appendPath(name).build();
    }

    static File fileFor(Uri uri) throws FileNotFoundException {
        List<String> parts = uri.getPathSegments();
        // Anything but dir/name, deeper or shallower, is not found.
        if (parts.size() != 2) throw new FileNotFoundException(uri.toString());
        File file = new File(new File(ROOT, parts.get(0)), parts.get(1));
        try {
            // Anything that resolves outside ROOT - through "..", or a
            // symlink - is not found.
            if (!file.getCanonicalPath().startsWith(
                    ROOT.getCanonicalPath() + "/")) {
                throw new FileNotFoundException(uri.toString());
            }
        } catch (IOException e) {
            // A path whose canonical form cannot be worked out is also not found.
            throw new FileNotFoundException(uri.toString());
        }
        // Directories and missing files are refused last, after the containment test.
        if (!file.isFile()) throw new FileNotFoundException(uri.toString());
        return file;
    }

    /** The mime type follows the name's extension. */
    static String typeOf(String name) {
        int dot = name.lastIndexOf('.');
        // The extension is lowercased, so Photo.JPG looks up jpg. A name with no dot, or with an
        // unknown extension, gets application/octet-stream.
        String type = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type == null ? "application/octet-stream" : type;
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        List<String> parts = uri.getPathSegments();
        // Answers from the last segment's name alone, without checking that the file exists.
        return parts.isEmpty() ? null : typeOf(parts.get(parts.size() - 1));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact mode "r" is served; "w", "rw" and every other mode throw.
        if (!"r".equals(mode)) throw new SecurityException("read-only: " + uri);
        return ParcelFileDescriptor.open(fileFor(uri),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Answers the OpenableColumns: display name and size. */
    @Override
    public Cursor query(Uri uri, String[] columns, String sel,
            String[] selArgs, String sort) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            // A URI that fileFor rejects gets a null cursor instead of an exception.
            return null;
        }
        if (columns == null) {
            // When no projection is asked for, both columns are returned.
            columns = new String[] { "_display_name", "_size" };
        }
        // One row, since the URI names a single file; selection and sort are ignored.
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // Any other column is left null.
            if ("_display_name".equals(columns[i])) row[i] = file.getName();
            else if ("_size".equals(columns[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri u, ContentValues v) {
        // Writes of any kind throw, which keeps the provider read-only.
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri u, String s, String[] a) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) {
        throw new UnsupportedOperationException();
    }
}
