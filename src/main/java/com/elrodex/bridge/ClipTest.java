/*
 * Waits for the activity's first window focus, then either sets the primary clip from the
 * "set-text" extra (as HTML when "set-html" is also given) or logs the first item of the current
 * clip as base64 text and HTML. It finishes after that one action.
 */
package com.elrodex.bridge;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * Read or write the clipboard from an Activity, once it has window focus.
 *
 * Read it back:
 *   adb shell am start -n com.elrodex.bridge/.ClipTest
 *   adb logcat -d -s ElrodexClip
 * or set text and HTML:
 *   adb shell am start -n com.elrodex.bridge/.ClipTest --es set-text PASTE --es set-html '<b>PASTE</b>'
 */
public class ClipTest extends Activity {
    static final String TAG = "ElrodexClip";
    /**
     * Focus can be gained more than once; this flag makes only the first gain act.
     */
    boolean done;

    /**
     * Null becomes "-"; base64 keeps spaces and newlines in clip contents from breaking up the
     * single log line.
     */
    static String b64(String s) {
        return s == null ? "-" : Base64.encodeToString(
                s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (!focused || done) return;
        done = true;
        ClipboardManager cm = getSystemService(ClipboardManager.class);
        try {
            // "set-html" on its own is ignored: without "set-text" the clip is read instead of
            // set.
            String text = getIntent().getStringExtra("set-text");
            if (text != null) {
                String html = getIntent().getStringExtra("set-html");
                cm.setPrimaryClip(html != null
                        ? ClipData.newHtmlText("ClipTest", text, html)
                        : ClipData.newPlainText("ClipTest", text));
                Log.i(TAG, "set");
            } else {
                ClipData clip = cm.getPrimaryClip();
                // With no clip or no items, both values are logged as "-".
                ClipData.Item item = clip == null || clip.getItemCount() == 0
                        ? null : clip.getItemAt(0);
                String plain = item == null || item.getText() == null ? null : item.getText().toString();
                String html = item == null ? null : item.getHtmlText();
                Log.i(TAG, "text " + b64(plain) + " html " + b64(html));
            }
        } catch (Throwable t) {
            // Any failure is logged as a warning, and finish is still reached.
            Log.w(TAG, "failed: " + t);
        }
        finish();
    }
}
