package com.elrodex.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Logs how shared storage looks from this app: the Download directory
 * under four candidate paths, what Environment and the primary storage
 * volume report, the MediaStore Downloads collection, and the Download
 * folder through the external storage documents provider, including
 * reading one of its files.
 *
 * {@code adb shell am broadcast -n
 *   com.elrodex.bridge/.StorageTest --es write test.txt}
 *
 * With {@code --es write <name>} it first writes a small file of that
 * name to /sdcard/Download.
 */
public class StorageTest extends BroadcastReceiver {
    static final String TAG = "ElrodexStorage";

    @Override public void onReceive(Context context, Intent intent) {
        final PendingResult pending = goAsync();
        final String write = intent.getStringExtra("write");
        new Thread(() -> {
            try {
                run(context, write);
            } catch (Throwable t) {
                Log.w(TAG, "failed", t);
            }
            Log.i(TAG, "done");
            pending.finish();
        }, "StorageTest").start();
    }

    static void run(Context context, String write) throws Exception {
        if (write != null) {
            File base = new File("/sdcard/Download");
            File out = new File(base, write);
            String basePath = base.getCanonicalPath();
            if (!out.getCanonicalPath().startsWith(basePath + File.separator)) {
                Log.w(TAG, "not writing " + write + ": outside " + base);
            } else {
                try (FileOutputStream s = new FileOutputStream(out)) {
                    s.write(("written through /sdcard at "
                            + System.currentTimeMillis() + "\n").getBytes());
                }
                Log.i(TAG, "wrote " + out);
            }
        }

        // For each candidate path: is it a directory, where does it
        // really lead, and what is in its Download?
        for (String root : new String[]{ "/sdcard", "/storage/self/primary",
                "/storage/emulated/0", "/data/media/0" }) {
            File dir = new File(root);
            String canon;
            try {
                canon = dir.getCanonicalPath();
            } catch (Exception e) {
                canon = "? " + e;
            }
            String[] kids = new File(dir, "Download").list();
            if (kids != null) Arrays.sort(kids);
            Log.i(TAG, "path " + root
                    + ": " + (dir.isDirectory() ? "directory" : "not a directory")
                    + ", canonical " + canon
                    + ", Download: "
                    + (kids == null ? "(cannot list)" : Arrays.toString(kids)));
        }

        // What the public API reports.
        Log.i(TAG, "Environment.getExternalStorageDirectory "
                + Environment.getExternalStorageDirectory()
                + " state " + Environment.getExternalStorageState());
        StorageVolume primary = context.getSystemService(StorageManager.class)
                .getPrimaryStorageVolume();
        Log.i(TAG, "primary volume " + primary.getMediaStoreVolumeName()
                + " at " + primary.getDirectory()
                + " state " + primary.getState());

        // The MediaStore Downloads collection, names and paths.
        try (Cursor c = context.getContentResolver().query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA },
                null, null, null)) {
            StringBuilder names = new StringBuilder();
            while (c != null && c.moveToNext()) {
                names.append(' ').append(c.getString(0))
                        .append('=').append(c.getString(1));
            }
            Log.i(TAG, "MediaStore Downloads: "
                    + (c == null ? "null" : c.getCount() + " row(s):" + names));
        } catch (Exception e) {
            Log.i(TAG, "MediaStore Downloads: " + e);
        }

        // The Download folder through the documents provider; the first
        // child not ending in ".txt" is kept for the read below.
        Uri downloads = DocumentsContract.buildChildDocumentsUri(
                "com.android.externalstorage.documents", "primary:Download");
        String aFile = null;
        try (Cursor c = context.getContentResolver().query(downloads,
                new String[]{ DocumentsContract.Document.COLUMN_DOCUMENT_ID },
                null, null, null)) {
            StringBuilder names = new StringBuilder();
            while (c != null && c.moveToNext()) {
                names.append(' ').append(c.getString(0));
                if (aFile == null && !c.getString(0).endsWith(".txt")) {
                    aFile = c.getString(0);
                }
            }
            Log.i(TAG, "documents provider, Download: "
                    + (c == null ? "null" : c.getCount() + " child(ren):" + names));
        } catch (Exception e) {
            Log.i(TAG, "documents provider, Download: " + e);
        }

        // Can that file be read through the provider?
        if (aFile != null) {
            Uri one = DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents", aFile);
            try (InputStream in = context.getContentResolver().openInputStream(one)) {
                byte[] buffer = new byte[64 * 1024];
                long n = 0;
                for (int r; (r = in.read(buffer)) > 0; ) n += r;
                Log.i(TAG, "documents provider, opened " + aFile + ": "
                        + n + " bytes");
            } catch (Exception e) {
                Log.i(TAG, "documents provider, opened " + aFile + ": " + e);
            }
        }
    }
}
