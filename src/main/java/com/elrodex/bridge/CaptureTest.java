/*
 * Starts CaptureService with a screen projection. When the "mode" extra is "dialog", the
 * projection comes from the system consent screen; otherwise one is created directly for this
 * app's own uid. Either way, go places the result code and an Intent holding the token in
 * CaptureService's static fields, then starts the foreground service, which picks them up from
 * there. The activity finishes right after handing over.
 */
package com.elrodex.bridge;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

/**
 * Drive {@link CaptureService} with a projection.
 *
 *  - "dialog": go through the consent screen, answered on the device.
 *  - default: create a projection for this app's own uid directly and hand it over.
 */
public class CaptureTest extends Activity {

    static final String TAG = "ElrodexCaptureTest";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String mode = getIntent().getStringExtra("mode");
        // Passed to the service through a static field, defaulting to 5 when the extra is missing.
        CaptureService.seconds = getIntent().getIntExtra("seconds", 5);

        MediaProjectionManager pm =
                getSystemService(MediaProjectionManager.class);
        if ("dialog".equals(mode)) {
            Log.i(TAG, "asking through createScreenCaptureIntent");
            // The request code is not checked in onActivityResult.
            startActivityForResult(pm.createScreenCaptureIntent(), 1);
            return;
        }

        try {
            // A failed direct grant is only logged; the activity finishes either way and no
            // service is started.
            go(Activity.RESULT_OK, grant());
        } catch (Throwable t) {
            Log.e(TAG, "direct grant failed", t);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "consent result " + resultCode
                + (data == null ? " (no data)" : ""));
        // A refusal, or a result without data, starts nothing.
        if (resultCode == RESULT_OK && data != null) go(resultCode, data);
        finish();
    }

    /** Hand the result to the foreground service. */
    void go(int resultCode, Intent data) {
        // These statics must be set before the service starts, because it reads them from there.
        CaptureService.code = resultCode;
        CaptureService.data = data;
        startForegroundService(new Intent(this, CaptureService.class));
    }

    /** An Intent like the consent result: the projection token in its extras. */
    Intent grant() throws Exception {
        // Builds the same shape as a consent result: an empty Intent whose extras hold the
        // projection binder.
        Object mp = Projections.create(Process.myUid(), getPackageName());
        IBinder token = (IBinder) mp.getClass().getMethod("asBinder").invoke(mp);
        Log.i(TAG, "granted directly: " + mp);
        Bundle b = new Bundle();
        b.putBinder(CaptureSession.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(b);
    }
}
