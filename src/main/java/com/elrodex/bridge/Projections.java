/*
 * Makes a screen-capture projection for an app the way the system's consent screen does: through
 * the hidden media_projection service, reached by reflection like the other hidden API here.
 */
package com.elrodex.bridge;

import android.os.IBinder;

final class Projections {

    /** MediaProjectionManager.TYPE_SCREEN_CAPTURE, hidden. */
    static final int TYPE_SCREEN_CAPTURE = 0;

    private Projections() {}

    /** A new IMediaProjection for the app; its callers take asBinder from it. */
    static Object create(int uid, String pkg) throws Exception {
        IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class)
                .invoke(null, "media_projection");
        if (binder == null) throw new IllegalStateException("no media_projection service");
        Class<?> manager = Class.forName("android.media.projection.IMediaProjectionManager");
        Object service = Class.forName("android.media.projection.IMediaProjectionManager$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder);
        return manager.getMethod("createProjection",
                        int.class, String.class, int.class, boolean.class)
                .invoke(service, uid, pkg, TYPE_SCREEN_CAPTURE, false);
    }
}
