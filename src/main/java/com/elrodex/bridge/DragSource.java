/*
 * On a broadcast, takes a folder name, a point and optionally a package. It builds a ClipData with
 * one content URI per file in that folder under DropProvider.ROOT, grants the package read access
 * to those URIs, and adds a small invisible overlay window centered on the point. A touch that
 * lands on the overlay starts a global drag with a 1x1 shadow and makes the overlay stop taking
 * touches. The broadcast is kept pending through goAsync until the drag ends, is refused, or hits
 * an 8-second timeout; the shared finish runnable runs once, removing the overlay and completing
 * the broadcast. Progress is written through status as "ready", "started", "result ..." or "nodrag
 * ...".
 */
package com.elrodex.bridge;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * On a broadcast, put the files of one folder under {@link DropProvider#ROOT} on a
 * global drag started from a small overlay at the given point, and grant the named
 * package read access to them.
 *
 * Status goes two ways: a logcat line and an append to a file that can be read back:
 *   adb shell cat /data/local/tmp/elrodex-drag.txt
 */
public class DragSource extends BroadcastReceiver {

    static final String TAG = "ElrodexDrop";
    static final String STATUS = "/data/local/tmp/elrodex-drag.txt";

    /** Side of the overlay square centered on the drag point. */
    static final int SIZE = 24;

    /**
     * Appends one line per call, so the file accumulates lines across drags.
     */
    static void status(String message) {
        Log.i(TAG, "drag: " + message);
        try (FileOutputStream out = new FileOutputStream(STATUS, true)) {
            out.write((message + "\n").getBytes());
        } catch (Throwable ignored) {
            // Nothing writable there: the logcat line still went out.
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every return path below must call done.finish, either directly or through the finish
        // runnable, or the broadcast is left pending.
        final PendingResult done = goAsync();
        final Context appContext = context.getApplicationContext();
        String dir = intent.getStringExtra("dir");
        // A missing coordinate defaults to 0.
        final int x = intent.getIntExtra("x", 0), y = intent.getIntExtra("y", 0);

        // A null dir resolves to ROOT itself, but the check below then lists nothing.
        File folder = new File(DropProvider.ROOT, dir == null ? "" : dir);
        // A name with a path in it, or a step up, is rejected before it is looked at.
        File[] files = dir != null && !dir.contains("/") && !dir.equals("..")
                ? folder.listFiles() : null;
        if (files == null || files.length == 0) {
            status("nodrag no files");
            done.finish();
            return;
        }
        Arrays.sort(files);   // A stable order makes two drags comparable.

        final ArrayList<Uri> uris = new ArrayList<>();
        final ArrayList<String> types = new ArrayList<>();
        for (File f : files) {
            // Subfolders are skipped. Types are deduplicated, so two PNG files and one PDF give
            // two MIME types in the description.
            if (!f.isFile()) continue;
            uris.add(DropProvider.uriFor(dir, f.getName()));
            String type = DropProvider.typeOf(f.getName());
            if (!types.contains(type)) types.add(type);
        }
        if (uris.isEmpty()) {
            status("nodrag no files");
            done.finish();
            return;
        }

        // One item per file.
        ClipData clip = new ClipData(
                new ClipDescription(
                        uris.size() == 1 ? uris.get(0).getLastPathSegment()
                                : uris.size() + " files",
                        types.toArray(new String[0])),
                new ClipData.Item(uris.get(0)));
        for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));

        // The package the drop is meant for, if named.
        final String pkg = intent.getStringExtra("pkg");
        // Each grant is tried separately; a failure is logged and the drag still goes ahead
        // without that grant.
        if (pkg != null) {
            for (Uri u : uris) {
                try {
                    appContext.grantUriPermission(
                            pkg, u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Throwable t) {
                    Log.w(TAG, "drag: no grant to " + pkg + " for " + u + ": " + t);
                }
            }
        }

        WindowManager wm = appContext.getSystemService(WindowManager.class);
        final View view = new View(appContext);
        // Not focusable, so the overlay never takes focus; not touch-modal, so touches outside the
        // square pass through; no layout limits, so it can sit at a screen edge.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                SIZE, SIZE,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        // Position in screen coordinates.
        lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // Zero inset types means system bars do not push the window away from the requested point.
        lp.setFitInsetsTypes(0);
        // For x = 500, lp.x = 500 - 12 = 488, so the 24-pixel square spans 488 to 512 and is
        // centered on the point.
        lp.x = x - SIZE / 2;
        lp.y = y - SIZE / 2;
        lp.setTitle("ElrodexDrag");

        final Handler main = new Handler(Looper.getMainLooper());
        // Single-element arrays act as mutable flags inside the lambdas; every callback that
        // touches them runs on the main thread.
        final boolean[] finished = {false};
        final Runnable finish = () -> {
            if (finished[0]) return;
            finished[0] = true;
            // removeView throws if the view was never added, so errors here are ignored.
            try { wm.removeView(view); } catch (Throwable ignored) {}
            done.finish();
        };

        view.setOnTouchListener((v, e) -> {
            // Only ACTION_DOWN starts a drag; every other event is consumed and does nothing.
            if (e.getActionMasked() != MotionEvent.ACTION_DOWN) return true;
            // An invisible 1x1 shadow.
            boolean started = v.startDragAndDrop(clip, new View.DragShadowBuilder(v) {
                @Override public void onProvideShadowMetrics(Point size, Point point) {
                    size.set(1, 1);
                    point.set(0, 0);
                }
                @Override public void onDrawShadow(Canvas canvas) {}
            }, null, View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ);
            if (!started) {
                status("nodrag startDragAndDrop refused");
                main.post(finish);
                return true;
            }
            // Once untouchable, the overlay no longer takes touches, so the rest of the gesture
            // can reach the drag.
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            wm.updateViewLayout(v, lp);
            v.invalidate();   // Redraw so the overlay stops taking touches.
            // Report "started" once, after the next draw or at the latest after 400 ms.
            final boolean[] reported = {false};
            final Runnable report = () -> {
                if (!reported[0]) { reported[0] = true; status("started"); }
            };
            // Each draw posts the report 100 ms later; the reported flag makes only the first of
            // these, or the 400 ms fallback, produce a line.
            v.getViewTreeObserver().addOnDrawListener(() ->
                    main.postDelayed(report, 100));
            main.postDelayed(report, 400);
            return true;
        });
        view.setOnDragListener((v, e) -> {
            // Accepting DRAG_STARTED is what makes this view receive ACTION_DRAG_ENDED later; for
            // every other event it returns false.
            if (e.getAction() == DragEvent.ACTION_DRAG_STARTED) return true;
            if (e.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                // getResult is true only when a drop target accepted the drop.
                status("result " + e.getResult());
                main.post(finish);
            }
            return false;
        });

        try {
            // If the overlay cannot be added, the broadcast is finished here, because the finish
            // runnable is tied to a view that was never shown.
            wm.addView(view, lp);
        } catch (Throwable t) {
            status("nodrag overlay: " + t);
            done.finish();
            return;
        }

        // "ready" follows the first draw, not the add: the view cannot take a touch
        // before it.
        final boolean[] ready = {false};
        view.getViewTreeObserver().addOnDrawListener(() -> {
            if (ready[0]) return;
            ready[0] = true;
            main.postDelayed(() -> status("ready"), 50);
        });

        // If nothing ever happens, the window does not linger.
        main.postDelayed(() -> {
            // Posted unconditionally; once finished is set, this does nothing.
            if (!finished[0]) { status("nodrag timeout"); finish.run(); }
        }, 8000);
    }
}
