/*
 * The screen-capture consent screen on this ROM. It takes the app that asked and its uid, asks the
 * Mac through CaptureSession.ask (off the main thread, as that blocks while a window is picked),
 * and finishes with RESULT_OK and the session's resultIntent, or RESULT_CANCELED when there is no
 * display to ask or the ask failed.
 */
package com.elrodex.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String pkg = getCallingPackage();
        new Thread(() -> {
            try {
                int uid = getPackageManager().getPackageUid(pkg, 0);
                CaptureSession session = CaptureSession.ask(this, pkg, uid);
                if (session != null) setResult(RESULT_OK, session.resultIntent());
                else setResult(RESULT_CANCELED);
            } catch (Exception e) {
                Log.w(CaptureSession.TAG, "no capture for " + pkg + ": " + e);
                setResult(RESULT_CANCELED);
            }
            runOnUiThread(this::finish);
        }, "ElrodexCaptureAsk").start();
    }
}
