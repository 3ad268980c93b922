package com.elrodex.bridge;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Share target that sends what it is given to the Mac.
 *
 * The shared files (from EXTRA_STREAM, or else from the ClipData) are
 * copied into a fresh directory under the cache, and the text, if any,
 * is taken as a URL or as plain text. The whole batch then goes as one
 * message over the abstract local socket {@code elrodex-display}:
 * {@code share begin}, one {@code share file}, {@code share url} or
 * {@code share text} line per item with Base64 fields, and
 * {@code share end}. The activity finishes once the sending is done.
 *
 * A file the content resolver will not open is, for a handle of the
 * {@code com.android.externalstorage.documents} provider on primary
 * storage, read directly from {@code /storage/emulated/0/<path in the id>}.
 * A file that cannot be read at all is left out of the batch.
 */
public class ShareToMac extends Activity {

    static final String TAG = "ElrodexShare";

    /** Directory under the cache where the shared files are copied to. */
    static final String OUTBOX = "share-to-mac";

    /** Age after which a share directory is removed. */
    private static final long ONE_HOUR = 60 * 60 * 1000L;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent intent = getIntent();
        // The sending reads files and a socket, so it runs off the main
        // thread; the activity is finished on the main thread afterwards.
        new Thread(() -> {
            try {
                send(intent);
            } catch (Throwable t) {
                Log.w(TAG, "could not send to the Mac", t);
            }
            runOnUiThread(this::finish);
        }, "ShareToMac").start();
    }

    void send(Intent intent) throws IOException {
        // The handles come from EXTRA_STREAM; the ClipData is only used
        // when that gave none.
        List<Uri> handles = new ArrayList<>();
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) handles.add(u);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> us = intent.getParcelableArrayListExtra(
                    Intent.EXTRA_STREAM);
            if (us != null) for (Uri u : us) if (u != null) handles.add(u);
        }
        ClipData clip = intent.getClipData();
        if (handles.isEmpty() && clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null)
                    handles.add(clip.getItemAt(i).getUri());
            }
        }
        CharSequence text =
                intent.getCharSequenceExtra(Intent.EXTRA_TEXT);

        // Copy everything into one new directory, after clearing out
        // old ones.
        File outbox = new File(getCacheDir(), OUTBOX);
        removeOld(outbox);
        File dir = new File(outbox, String.valueOf(System.currentTimeMillis()));
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot make " + dir);
        }

        StringBuilder message = new StringBuilder("share begin\n");
        int files = 0;
        for (Uri uri : handles) {
            String name = displayName(uri);
            String type = getContentResolver().getType(uri);
            if (type == null) {
                type = intent.getType() != null
                        ? intent.getType() : "application/octet-stream";
            }
            File target = unique(dir, name);
            long bytes;
            try {
                bytes = copy(open(uri), target);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "could not read " + uri, e);
                target.delete();
                continue;
            }
            message.append("share file ")
                    .append(b64(target.getCanonicalPath())).append(' ')
                    .append(b64(target.getName())).append(' ')
                    .append(b64(type)).append('\n');
            files++;
            Log.i(TAG, "file " + target.getName()
                    + " (" + type + ", " + bytes + " bytes)");
        }
        if (text != null && text.length() > 0) {
            // Text that is a single http(s) URL is sent, trimmed, as a URL.
            String trimmed = text.toString().trim();
            boolean url = trimmed.matches("(?i)https?://\\S+");
            message.append(url ? "share url " : "share text ")
                    .append(b64(url ? trimmed : text.toString()))
                    .append('\n');
            Log.i(TAG, (url ? "url" : "text") + " ("
                    + text.length() + " characters)");
        }

        if (files == 0 && (text == null || text.length() == 0)) {
            Log.w(TAG, "nothing to send (" + action + ", "
                    + intent.getType() + ")");
            dir.delete();
            return;
        }
        message.append("share end\n");

        LocalSocket socket = new LocalSocket();
        try {
            socket.connect(new LocalSocketAddress("elrodex-display",
                    LocalSocketAddress.Namespace.ABSTRACT));
            // Only a system process gets the batch, never an installed app that took the name.
            int peer = socket.getPeerCredentials().getUid();
            if (peer >= Process.FIRST_APPLICATION_UID) {
                throw new IOException("elrodex-display is held by uid " + peer);
            }
            socket.getOutputStream().write(
                    message.toString().getBytes(StandardCharsets.US_ASCII));
        } finally {
            socket.close();
        }
        Log.i(TAG, "sent to the Mac: " + files + " file(s)"
                + (text != null && text.length() > 0 ? " and text" : ""));
    }

    /** Opens the handle through the content resolver, falling back to
     *  the file on primary storage for an external-storage document. */
    InputStream open(Uri uri) throws IOException {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in != null) return in;
            throw new IOException("no stream for " + uri);
        } catch (IOException | RuntimeException e) {
            File file = externalStorageFile(uri);
            if (file != null && file.isFile()) {
                Log.i(TAG, "read " + file + " itself (" + e + ")");
                return new FileInputStream(file);
            }
            throw e;
        }
    }

    /** The file behind a documents-provider handle on primary shared
     *  storage, found by the path the handle's id carries; null for
     *  anything else. */
    static File externalStorageFile(Uri uri) {
        if (!"com.android.externalstorage.documents"
                .equals(uri.getAuthority())) return null;
        String docId;
        try {
            docId = DocumentsContract.getDocumentId(uri);
        } catch (RuntimeException e) {
            return null;
        }
        if (docId == null || !docId.startsWith("primary:")) return null;
        String path = docId.substring("primary:".length());
        if (path.contains("..")) return null;  // must stay on the disk
        return new File("/storage/emulated/0/" + path);
    }

    /** Copies the stream into the file and closes the stream; returns
     *  the number of bytes copied. */
    static long copy(InputStream in, File target)
            throws IOException {
        long n = 0;
        try (InputStream source = in;
             FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = source.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                n += read;
            }
        }
        return n;
    }

    /** What the sender calls the file. */
    String displayName(Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = getContentResolver().query(uri,
                    new String[]{ OpenableColumns.DISPLAY_NAME },
                    null, null, null)) {
                if (c != null && c.moveToFirst() && !c.isNull(0)) {
                    name = c.getString(0);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "no name for " + uri, e);
            }
        }
        if (name == null) name = uri.getLastPathSegment();
        if (name == null || name.isEmpty()) name = "file";
        // No path separators or NULs in a file name.
        name = name.replace('/', '_').replace('\0', '_');
        // No hidden files.
        if (name.startsWith(".")) name = "_" + name;
        return name;
    }

    /** The name itself, or, if that is taken, the name with a counter
     *  before the extension ("name 2.ext", "name 3.ext", ...). */
    static File unique(File dir, String name) {
        File f = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 2; f.exists(); n++) {
            f = new File(dir, stem + " " + n + ext);
        }
        return f;
    }

    /** Deletes the share directories, and the files in them, that are
     *  older than an hour. */
    static void removeOld(File outbox) {
        File[] shares = outbox.listFiles();
        if (shares == null) return;
        long cutoff = System.currentTimeMillis() - ONE_HOUR;
        for (File share : shares) {
            if (share.lastModified() >= cutoff) continue;
            File[] files = share.listFiles();
            if (files != null) for (File f : files) f.delete();
            share.delete();
        }
    }

    /** UTF-8 bytes as Base64 without line breaks, so each value stays
     *  one token on its line. */
    static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
    }
}
