/*
 * Runs one window capture in this process. It asks a peer on the abstract local socket
 * "elrodex-display" to pick a window and reads back the frame size. It then builds an opaque
 * SurfaceControl layer and registers that layer and a projection token through binder transactions
 * to the elrodex_capture service. The peer writes frames into a cache file, which draw maps
 * read-only and copies onto the layer's surface, and a background thread triggers each draw when
 * an "f" line arrives on the same socket. The static current field keeps at most one session. end
 * tears everything down exactly once, whether the socket, the service callback or a new ask gets
 * there first.
 */
package com.elrodex.bridge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * One capture, in the recorder's own process.
 *
 * The Mac answers which window to capture, and its frames land in a file in this app's
 * cache, which this process maps and draws onto a surface it owns.  The projection token
 * and the layer are handed to the "elrodex_capture" system service through {@link #call}.
 */
final class CaptureSession {

    static final String TAG = "ElrodexCapture";

    /** Transaction codes the elrodex_capture service answers. */
    static final int REGISTER   = 1;
    static final int UNREGISTER = 2;
    static final int STOP       = 3;

    /** Extra the projection token travels in. */
    static final String EXTRA_MEDIA_PROJECTION =
            "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

    /** Size of the region header in front of the pixels. */
    static final int HEAD = 32;

    /** Only ever one at a time: the file has one name, and so does the surface. */
    static CaptureSession current;

    final String pkg;
    final int uid;
    /**
     * Set from the peer's answer before start runs; they size the layer, the bitmap and the mapped
     * region, so they must not change afterwards.
     */
    int width, height;

    LocalSocket sock;
    BufferedReader in;
    SurfaceControl layer;
    Surface surface;
    IBinder token;
    MappedByteBuffer map;
    Bitmap bitmap;
    /**
     * Starts at -1, which is odd, and only even sequence numbers ever reach the comparison in
     * draw, so the first whole frame is never taken for a repeat.
     */
    long lastSeq = -1;
    int frames;
    /**
     * Volatile because the frames thread reads it without a lock, while end sets it under this
     * object's lock.
     */
    volatile boolean ended;

    /** Where the frames live. */
    final File file;

    private CaptureSession(String pkg, int uid, File file) {
        this.pkg = pkg;
        this.uid = uid;
        this.file = file;
    }

    /**
     * Ask the Mac to pick an app window and start capturing it.
     *
     * @return the live session, or null when there is no display to ask.
     * @throws Exception when it could not be done, with a reason.
     */
    static CaptureSession ask(Context context, String pkg, int uid) throws Exception {
        synchronized (CaptureSession.class) {
            // The old session is ended and unregistered before the shared file is truncated below,
            // because both sessions would use the same file name and layer name.
            if (current != null) current.end(/*unregister=*/true);
        }
        File file = new File(context.getCacheDir(), "capture.rgba");
        // Truncating to zero length makes draw return early until the peer has written a full
        // region, so stale pixels from an earlier capture are never mapped.
        try (RandomAccessFile empty = new RandomAccessFile(file, "rw")) {
            empty.setLength(0);
        }
        CaptureSession session = new CaptureSession(pkg, uid, file);

        try {
            session.sock = new LocalSocket();
            session.sock.connect(new LocalSocketAddress(
                    "elrodex-display", LocalSocketAddress.Namespace.ABSTRACT));
            int peer = session.sock.getPeerCredentials().getUid();
            if (peer >= Process.FIRST_APPLICATION_UID) {
                throw new IOException("elrodex-display is held by uid " + peer);
            }
        } catch (IOException e) {
            Log.i(TAG, "no display to ask: " + e.getMessage());
            session.closeSocket();
            // A missing listener, or an installed app's, is treated as "nothing to ask" and gives
            // null, not an exception; the socket is closed first.
            return null;
        }
        // A reset link or a malformed answer closes the socket too, before the error goes up.
        try {
            session.in = new BufferedReader(new InputStreamReader(
                    session.sock.getInputStream(), StandardCharsets.US_ASCII));

            // Both the path and the package are base64-encoded so that any spaces they contain
            // cannot break the space-separated line protocol.
            session.send("capture pick " + b64(file.getCanonicalPath()) + " "
                    + b64(pkg));
            // No timeout is set, so this call waits as long as the pick takes.
            String answer = session.in.readLine();    // blocks while someone picks
            Log.i(TAG, "the Mac answered: " + answer);
            if (answer == null || !answer.startsWith("capture ok ")) {
                session.closeSocket();
                throw new Exception("nothing picked (" + answer + ")");
            }
            // For example, "capture ok 1280 720" gives parts[2] = 1280 and parts[3] = 720; any
            // further fields are ignored.
            String[] parts = answer.split(" ");
            session.width = Integer.parseInt(parts[2]);
            session.height = Integer.parseInt(parts[3]);
        } catch (IOException | RuntimeException e) {
            session.closeSocket();
            throw e;
        }

        try {
            session.start();
        } catch (Exception e) {
            // A failure partway through start is undone by a full end, which unregisters, closes
            // the socket and deletes the file before the error is rethrown.
            session.end(/*unregister=*/true);
            throw e;
        }
        synchronized (CaptureSession.class) {
            // The session is published only once it is fully running.
            current = session;
        }
        return session;
    }

    /** Build the surface and register it with the token, then start reading frames. */
    void start() throws Exception {
        Object mp = Projections.create(uid, pkg);
        // The projection's binder is reached through reflection on asBinder; the same token is
        // later sent in REGISTER, UNREGISTER and STOP, and put in resultIntent.
        token = (IBinder) mp.getClass().getMethod("asBinder").invoke(mp);

        layer = new SurfaceControl.Builder()
                .setName("ElrodexCapture:" + pkg)
                .setBufferSize(width, height)
                .setFormat(PixelFormat.RGBA_8888)
                .setOpaque(true)
                .setHidden(false)
                .build();
        surface = new Surface(layer);
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // The service reads this parcel in a fixed order: token, layer, width, height, then the
        // stop callback, so these writes must not be reordered.
        call(REGISTER, data -> {
            data.writeStrongBinder(token);
            layer.writeToParcel(data, 0);
            data.writeInt(width);
            data.writeInt(height);
            // The stopped binder lets the service call back into this process when the capture is
            // stopped on the device side.
            data.writeStrongBinder(stopped);
        });
        Log.i(TAG, "capturing the Mac's content for " + pkg
                + " at " + width + "x" + height);

        draw();                // something onscreen before the loop starts waiting
        // From here on, only this thread reads from the socket.
        new Thread(this::frames, "ElrodexCaptureFrames").start();
    }

    /** An Intent carrying the projection token in its extras. */
    Intent resultIntent() {
        // The token is null until start has run, so this Intent is only useful afterwards.
        Bundle b = new Bundle();
        b.putBinder(EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(b);
    }

    /** The Mac says the frame is written, as often as it is; draw the newest. */
    void frames() {
        try {
            while (!ended) {
                String line = in.readLine();
                if (line == null) break;
                // A line that is not "f", such as "capture stop", falls through to the checks
                // below.
                if (line.equals("f")) {
                    // Coalesce: a waiting `f` behind this one means draw once.
                    while (in.ready()) {
                        line = in.readLine();
                        // For example, three queued "f" lines are read here and produce a single
                        // draw; if a different line turns up while draining, that line is the one
                        // examined below.
                        if (line == null || !line.equals("f")) break;
                    }
                    if (line == null) break;
                    if (line.equals("f")) { draw(); continue; }
                }
                if (line.equals("capture stop")) break;
                Log.w(TAG, "unexpected from the display: " + line);
            }
        } catch (IOException e) {
            if (!ended) Log.w(TAG, "the display's connection failed", e);
        }
        // If end has already run (because of a new ask or the service callback), the projection is
        // not stopped a second time from here.
        if (ended) return;
        Log.i(TAG, "the Mac stopped the capture for " + pkg
                + " after " + frames + " frames");
        try {
            // STOP asks the service to end the projection; end then skips UNREGISTER, since the
            // service already holds nothing for this token.
            call(STOP, data -> data.writeStrongBinder(token));
        } catch (Exception e) {
            Log.w(TAG, "could not stop the projection", e);
        }
        end(/*unregister=*/false);
    }

    /** Read the sequence number of the region header, copy, read it again; odd or
     *  changed means not whole, so try again, up to three times. */
    synchronized void draw() {
        if (ended) return;
        try {
            if (map == null) {
                // For 1280x720 this is 32 + 1280 * 720 * 4 = 3,686,432 bytes; the long cast keeps
                // large frames from overflowing int.
                long need = HEAD + (long) width * height * 4;
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    if (raf.length() < need) return;   // not written out yet
                    // The mapping is made once per session and reused for every frame.
                    map = raf.getChannel().map(
                            FileChannel.MapMode.READ_ONLY, 0, need);
                }
                // The header's integers are read little-endian.
                map.order(ByteOrder.LITTLE_ENDIAN);
            }
            // The first int of the header must hold a fixed marker value; any other value means
            // the peer has not filled the header in yet.
            if (map.getInt(0) != 0x50414341) return;   // not yet written
            for (int tries = 0; tries < 3; tries++) {
                long seq = map.getLong(16);
                // An odd sequence number means the writer is partway through a frame; yield and
                // look again.
                if ((seq & 1) != 0) { Thread.yield(); continue; }
                ByteBuffer pixels = map.duplicate();
                pixels.position(HEAD);
                bitmap.copyPixelsFromBuffer(pixels);
                // If the sequence number changed during the copy, the frame was overwritten
                // mid-read. After three failed tries the frame is skipped until the next "f" line.
                if (map.getLong(16) != seq) continue;   // tore
                // An unchanged sequence number means the same pixels, so nothing is posted and
                // frames is not counted.
                if (seq == lastSeq) return;
                lastSeq = seq;
                Canvas canvas = surface.lockHardwareCanvas();
                try {
                    canvas.drawBitmap(bitmap, 0, 0, null);
                } finally {
                    // The unlock sits in finally so the canvas is always posted back, even if
                    // drawing throws.
                    surface.unlockCanvasAndPost(canvas);
                }
                if (++frames == 1) Log.i(TAG, "first frame drawn");
                return;
            }
        } catch (IOException | RuntimeException e) {
            // Errors are logged and swallowed so the frames thread keeps running and the next "f"
            // line gets another try.
            Log.w(TAG, "drawing a frame", e);
        }
    }

    /**
     * Safe to call from any thread and more than once; the ended check under this object's lock
     * lets only the first caller continue.
     */
    void end(boolean unregister) {
        synchronized (this) {
            if (ended) return;
            ended = true;
        }
        synchronized (CaptureSession.class) {
            // current is cleared only if it still points at this session, since a newer session
            // may already have replaced it.
            if (current == this) current = null;
        }
        // The token is still null if start failed before obtaining it, and in that case there is
        // nothing to unregister.
        if (unregister && token != null) {
            try {
                call(UNREGISTER, data -> data.writeStrongBinder(token));
            } catch (Exception e) {
                Log.w(TAG, "could not unregister", e);
            }
        }
        // Closing the socket also unblocks the frames thread's readLine; that thread then sees
        // ended and returns without sending STOP.
        closeSocket();
        // Taken under this object's lock so that a draw already in progress finishes before the
        // surface and layer are released.
        synchronized (this) {
            if (surface != null) surface.release();
            if (layer != null) layer.release();
            surface = null;
            layer = null;
            map = null;
        }
        file.delete();
        Log.i(TAG, "capture for " + pkg + " ended (" + frames + " frames)");
    }

    void send(String line) throws IOException {
        OutputStream out = sock.getOutputStream();
        // Each message is one US-ASCII line ending in a newline, flushed at once.
        out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    void closeSocket() {
        try { if (sock != null) sock.close(); } catch (IOException ignored) {}
    }

    /** A binder transaction to the elrodex_capture system service, looked up through
     *  ServiceManager reflectively, since it is not an SDK class. */
    static void call(int code, Writer writer) throws Exception {
        // The service is looked up again on every call rather than cached.
        IBinder service = (IBinder) Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class)
                .invoke(null, "elrodex_capture");
        if (service == null) {
            throw new IllegalStateException(
                    "no elrodex_capture service (aosp/patches/hostcapture-apply.py)");
        }
        // Both parcels come from the pool and are recycled in finally, even when the write or the
        // transaction throws.
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            writer.write(data);
            service.transact(code, data, reply, 0);
            // Rethrows an exception that the service reported in its reply.
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Fills the request parcel for call, in the order the service expects.
     */
    interface Writer { void write(Parcel p); }

    /** Called back when Android stops the capture. */
    final Binder stopped = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Only FIRST_CALL_TRANSACTION is treated as a stop; any other code is rejected. end
            // skips UNREGISTER because the service initiated this stop.
            if (code != IBinder.FIRST_CALL_TRANSACTION) return false;
            Log.i(TAG, "Android stopped the capture for " + pkg);
            end(/*unregister=*/false);
            return true;
        }
    };

    static String b64(String s) {
        // NO_WRAP keeps the encoding on one line, as the line-based protocol requires.
        return Base64.encodeToString(
                s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
