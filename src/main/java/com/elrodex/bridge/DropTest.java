/*
 * Fills the screen with a text view whose drag listener accepts every drag and highlights while
 * one hovers. On a drop it takes the drop permissions and, on a thread of its own, opens each
 * item's URI through the content resolver, counting the bytes it reads. It then releases the
 * permissions and shows the totals both in the log and on screen.
 */
package com.elrodex.bridge;

import android.app.Activity;
import android.content.ClipData;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.Gravity;
import android.widget.TextView;

import java.io.InputStream;

/**
 * A plain drop target for diagnosing drops: it reads every dropped item
 * through and reports how many items and bytes arrived.
 */
public class DropTest extends Activity {
    static final String TAG = "ElrodexDropTest";

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        TextView view = new TextView(this);
        view.setText("把文件拖到这里");
        view.setTextSize(24);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.rgb(230, 240, 255));
        view.setOnDragListener((v, event) -> {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Returning true here is what signs the view up for the rest of the drag's
                    // events.
                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:
                    // A darker blue marks a drag over the view; the exit and end cases restore the
                    // resting color.
                    v.setBackgroundColor(Color.rgb(180, 210, 255));
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                    v.setBackgroundColor(Color.rgb(230, 240, 255));
                    return true;
                case DragEvent.ACTION_DROP:
                    DragAndDropPermissions perms =
                            requestDragAndDropPermissions(event);
                    ClipData clip = event.getClipData();
                    // The items are read on a thread of their own, so a large or slow file does
                    // not hold up the screen; the totals are shown from the main thread.
                    new Thread(() -> {
                        StringBuilder seen = new StringBuilder();
                        long bytes = 0;
                        for (int i = 0;
                                clip != null && i < clip.getItemCount(); i++) {
                            Uri uri = clip.getItemAt(i).getUri();
                            seen.append(' ').append(uri);
                            try (InputStream in =
                                    getContentResolver().openInputStream(uri)) {
                                // The bytes are only counted, never kept.
                                byte[] buf = new byte[65536];
                                int n;
                                while ((n = in.read(buf)) > 0) bytes += n;
                            } catch (Throwable t) {
                                // A failure on one item is noted beside its URI and the loop goes
                                // on; bytes read before the failure stay in the total.
                                seen.append(" (").append(t).append(')');
                            }
                        }
                        // Released only after every read has finished, since the reads depend on
                        // the grant.
                        if (perms != null) perms.release();
                        Log.i(TAG, "dropped " + (clip == null ? 0
                                : clip.getItemCount()) + " item(s), " + bytes
                                + " bytes:" + seen);
                        long total = bytes;
                        v.post(() -> ((TextView) v).setText("收到 " + (clip == null ? 0
                                : clip.getItemCount()) + " 个文件，" + total + " 字节"));
                    }).start();
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    v.setBackgroundColor(Color.rgb(230, 240, 255));
                    return true;
            }
            // Other actions, such as drag location updates, are accepted too.
            return true;
        });
        setContentView(view);
    }
}
