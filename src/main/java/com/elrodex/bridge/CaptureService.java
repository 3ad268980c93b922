/*
 * The foreground service CaptureTest starts. It takes the projection from the code and data that
 * CaptureTest left in its static fields, records the screen through a virtual display into an
 * ImageReader for the given seconds, logs the first frame and then how many came, and stops.
 */
package com.elrodex.bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * The service reads its inputs from the static fields, so seconds, code and data must be set
 * before it is started. onStartCommand builds the projection, the reader and the virtual display,
 * and finish tears them down after the delay.
 */
public class CaptureService extends Service {

    static final String TAG = "ElrodexCaptureService";
    static final String CHANNEL = "capture";

    /** Set by CaptureTest before it starts the service. */
    static int seconds;
    /**
     * code and data are the consent result code and Intent passed to getMediaProjection. They are
     * static, so a later start reuses whatever was stored last.
     */
    static int code;
    static Intent data;

    /**
     * The projection callback, the image listener, the virtual display and the finish timer all
     * run on the main looper, so frames, display and reader are only touched from that one thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    MediaProjection projection;
    VirtualDisplay display;
    ImageReader reader;
    /**
     * frames counts the images acquired while display is non-null. Only the first image is logged
     * in detail; finish logs the total.
     */
    int frames;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Screen capture",
                        NotificationManager.IMPORTANCE_LOW));
        // startForeground with the media-projection type comes before getMediaProjection, because
        // Android refuses a projection to a service that is not yet in the foreground with that
        // type.
        startForeground(1, new Notification.Builder(this, CHANNEL)
                        .setSmallIcon(android.R.drawable.ic_menu_camera)
                        .setContentTitle("Recording the screen")
                        .build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        // The notification is posted before this check, so a repeat start still meets its
        // startForeground duty.
        if (projection != null) return START_NOT_STICKY;   // already recording
        projection = getSystemService(MediaProjectionManager.class)
                .getMediaProjection(code, data);
        if (projection == null) {
            Log.w(TAG, "no projection from result " + code);
            stopSelf();
            return START_NOT_STICKY;
        }
        // The callback only logs. finish calls projection.stop, which leads here; the direct-grant
        // test expects that line.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() {
                Log.i(TAG, "projection stopped");
            }
        }, main);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The reader holds at most two buffers. acquireLatestImage drops older ones and every
        // acquired image is closed, so the producer never stalls.
        reader = ImageReader.newInstance(dm.widthPixels, dm.heightPixels,
                PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(r -> {
            // A listener call queued on main can arrive after finish has nulled display and closed
            // the reader; this return keeps it from using the reader.
            if (display == null) return;   // the recording has ended
            Image image = r.acquireLatestImage();
            if (image == null) return;
            // On the first image, frames goes from 0 to 1 and size and timestamp are logged; later
            // images are only counted.
            if (++frames == 1) {
                Log.i(TAG, "first frame " + image.getWidth() + "x" + image.getHeight()
                        + " at " + image.getTimestamp());
            }
            image.close();
        }, main);
        // AUTO_MIRROR copies the default display into the reader's surface at the screen's own
        // width, height and density.
        display = projection.createVirtualDisplay("ElrodexCaptureTest",
                dm.widthPixels, dm.heightPixels, dm.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.getSurface(), null, main);
        Log.i(TAG, "recording " + dm.widthPixels + "x" + dm.heightPixels
                + " for " + seconds + " s");
        // The long multiply keeps the delay from overflowing: seconds 1 gives 1000 ms.
        main.postDelayed(this::finish, seconds * 1000L);
        return START_NOT_STICKY;
    }

    /**
     * display is released and nulled first, so late image callbacks return early. The projection
     * is then stopped, which fires onStop, and the reader is closed before the service stops.
     */
    void finish() {
        Log.i(TAG, frames + " frames in " + seconds + " s");
        display.release();
        display = null;
        projection.stop();
        reader.close();
        stopSelf();
    }
}
