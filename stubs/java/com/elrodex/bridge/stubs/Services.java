/*
 * Stand-ins for the ROM's two system services, registered in Robolectric's ServiceManager:
 * media_projection (createProjection gives a projection for the uid and package, which can be
 * started and stopped) and elrodex_capture (REGISTER, UNREGISTER and STOP in the order
 * CaptureSession writes them; when a registered projection stops, it calls the session's stop
 * callback with FIRST_CALL_TRANSACTION).
 */
package com.elrodex.bridge.stubs;

import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.IMediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.SurfaceControl;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Services {

    static final String TAG = "ElrodexRom";

    /** Registered captures: projection token to the session's stop callback. */
    public static final Map<IBinder, IBinder> captures = new ConcurrentHashMap<>();

    private Services() {}

    /** Puts both services in ServiceManager. */
    public static void install() throws Exception {
        Binder projections = new Binder();
        projections.attachInterface(new ProjectionManager(), "android.media.projection.IMediaProjectionManager");
        register("media_projection", IMediaProjectionManager.class, projections);
        register("elrodex_capture", IInterface.class, new Capture());
    }

    /** Robolectric's addService does nothing: replace the entry's cached binder instead. */
    static void register(String name, Class<? extends IInterface> type, Binder binder)
            throws Exception {
        ShadowServiceManager.addBinderService(name, type, () -> binder);
        Field services = ShadowServiceManager.class.getDeclaredField("binderServices");
        services.setAccessible(true);
        Object entry = ((Map<?, ?>) services.get(null)).get(name);
        Field cached = entry.getClass().getDeclaredField("cachedBinder");
        cached.setAccessible(true);
        cached.set(entry, binder);
    }

    static class ProjectionManager extends IMediaProjectionManager.Default {
        @Override public IMediaProjection createProjection(int uid, String pkg, int type,
                boolean permanent) {
            return new Projection(uid, pkg);
        }
        @Override public boolean isCurrentProjection(IMediaProjection projection) {
            return projection instanceof Projection && ((Projection) projection).started;
        }
    }

    /** One app's permission to capture the screen. */
    public static class Projection extends IMediaProjection.Default {
        final int uid;
        final String pkg;
        final Binder binder = new Binder();
        volatile boolean started, stopped;
        IMediaProjectionCallback callback;

        Projection(int uid, String pkg) {
            this.uid = uid;
            this.pkg = pkg;
            binder.attachInterface(this, "android.media.projection.IMediaProjection");
        }

        @Override public IBinder asBinder() { return binder; }
        @Override public void start(IMediaProjectionCallback callback) {
            this.callback = callback;
            started = true;
            Log.i(TAG, "projection for " + pkg + " (uid " + uid + ") started");
        }
        @Override public void stop() throws RemoteException {
            if (stopped) return;
            stopped = true;
            Log.i(TAG, "projection for " + pkg + " stopped");
            if (callback != null) callback.onStop();
            IBinder session = captures.remove(binder);
            if (session != null) {
                Parcel data = Parcel.obtain();
                try {
                    session.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, 0);
                } finally {
                    data.recycle();
                }
            }
        }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean isValid() { return !stopped; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public String toString() { return "Projection{" + pkg + " uid " + uid + "}"; }
    }

    /** The ROM's capture service: holds a layer and a stop callback for each token. */
    static class Capture extends Binder {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            IBinder token = data.readStrongBinder();
            switch (code) {
                case 1: {   // REGISTER: token, layer, width, height, stop callback
                    SurfaceControl layer = SurfaceControl.CREATOR.createFromParcel(data);
                    int width = data.readInt(), height = data.readInt();
                    captures.put(token, data.readStrongBinder());
                    Log.i(TAG, "capture registered: " + layer + " " + width + "x" + height);
                    break;
                }
                case 2:     // UNREGISTER
                    captures.remove(token);
                    Log.i(TAG, "capture unregistered");
                    break;
                case 3:     // STOP
                    captures.remove(token);
                    Log.i(TAG, "capture stopped by the session");
                    IMediaProjection.Stub.asInterface(token).stop();
                    break;
                default:
                    return false;
            }
            if (reply != null) reply.writeNoException();
            return true;
        }
    }
}
