package com.elrodex.bridge;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * No UI, just a handoff: the files in one directory under DropProvider.ROOT
 * are sent to the app named by the "pkg" extra, together with the read grant
 * the receiving app needs to open them. The activity finishes at once and
 * without a transition.
 */
public class DropActivity extends Activity {
    static final String TAG = "ElrodexDrop";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Any failure in share is only logged, so the activity still finishes below.
        try {
            share(getIntent().getStringExtra("dir"),
                    getIntent().getStringExtra("pkg"));
        } catch (Throwable t) {
            Log.e(TAG, "drop failed", t);
        }
        finish();
        // Called after finish; zero animations keep the handoff from being seen.
        overridePendingTransition(0, 0);
    }

    void share(String dir, String pkg) {
        // A null dir falls back to ROOT only so the log line below can name a path; it is never
        // listed.
        File directory = new File(DropProvider.ROOT, dir == null ? "" : dir);
        // A dir holding a slash is not listed. The provider checks each file again when it is
        // opened.
        File[] files = dir == null || dir.contains("/")
                ? null : directory.listFiles();
        if (files == null || files.length == 0 || pkg == null) {
            Log.w(TAG, "nothing to share: " + directory + " to " + pkg);
            return;
        }
        // Sorting puts the files in path order. That sets the order of the streams and which file
        // becomes the clip's first item.
        Arrays.sort(files);

        ArrayList<Uri> uris = new ArrayList<>();
        String type = null;
        for (File file : files) {
            // Subdirectories and other non-files are skipped, so a directory holding only those
            // sends nothing.
            if (!file.isFile()) continue;
            uris.add(DropProvider.uriFor(dir, file.getName()));
            type = common(type, DropProvider.typeOf(file.getName()));
        }
        if (uris.isEmpty()) return;

        Intent intent = intent(uris, type, pkg);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> handlers =
                pm.queryIntentActivities(intent, 0);
        // The lookup covers only pkg's activities, since intent sets the package.
        if (handlers.isEmpty() && !"*/*".equals(type)) {
            // Nothing takes this exact type: try again with any type.
            intent = intent(uris, "*/*", pkg);
            handlers = pm.queryIntentActivities(intent, 0);
        }

        String name;
        try {
            name = pm.getApplicationLabel(
                    pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Throwable t) { name = pkg; }
        Log.i(TAG, uris.size() + " file(s) of " + type + " to " + pkg
                + ": " + handlers.size() + " activit"
                + (handlers.size() == 1 ? "y" : "ies") + " take them");

        if (handlers.isEmpty()) {
            // The toast names the app, and its wording changes between one file and several.
            Toast.makeText(this, "“" + name + "”不能接收这"
                    + (uris.size() == 1 ? "个文件" : "些文件"),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // With a single handler, send straight to it; with several, let
        // Android choose.
        if (handlers.size() == 1) {
            // Makes the intent explicit for the one activity found; the package, type and grant
            // set in intent stay as they are.
            intent.setClassName(handlers.get(0).activityInfo.packageName,
                    handlers.get(0).activityInfo.name);
        }
        startActivity(intent);
    }

    static Intent intent(ArrayList<Uri> uris, String type, String pkg) {
        // One file goes as a single stream and several go as a list, matching the action chosen
        // above.
        Intent send = new Intent(uris.size() == 1
                ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        if (uris.size() == 1) {
            send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        send.setType(type);
        // The grant rides with the data, to the receiving app and only to it.
        ClipData clip = ClipData.newRawUri("", uris.get(0));
        for (int i = 1; i < uris.size(); i++) {
            clip.addItem(new ClipData.Item(uris.get(i)));
        }
        send.setClipData(clip);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        send.setPackage(pkg);
        return send;
    }

    /** The one mime type they all share: image/png and image/jpeg, image/* . */
    static String common(String current, String next) {
        // Equal types stay as they are; a null current means no file has been seen yet.
        if (current == null || current.equals(next)) return next;
        String majorA = current.substring(0, current.indexOf('/'));
        String majorB = next.substring(0, next.indexOf('/'));
        return majorA.equals(majorB) ? majorA + "/*" : "*/*";
    }
}
