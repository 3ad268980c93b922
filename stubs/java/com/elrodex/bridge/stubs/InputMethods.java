/*
 * Part of the device stand-in: the system's input method manager for `ime set PKG/.Cls`. It
 * creates the input method service, shows a plain window with a text field, binds input and starts
 * it on that field (with the field's connection and EditorInfo, the package filled in as the
 * system does), reports the insertion marker through onUpdateCursorAnchorInfo once the input
 * method asks for cursor updates, and at the end prints the field's text and the clipboard and
 * finishes input.
 */
package com.elrodex.bridge.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Matrix;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.Process;
import android.text.Layout;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.PrintStream;
import java.lang.reflect.Method;

public class InputMethods {

    final PrintStream out;
    ServiceController<? extends InputMethodService> service;
    ActivityController<Activity> window;
    public EditText field;
    InputMethod method;
    /** Whether the input method asked to hear of each cursor change. */
    boolean monitor;
    int reported = -1;

    InputMethods(PrintStream out) {
        this.out = out;
    }

    /** Binds the input method and starts input on a new field. */
    @SuppressWarnings("unchecked")
    void set(String id) throws Exception {
        String cls = id.substring(id.indexOf('/') + 1);
        if (cls.startsWith(".")) cls = id.substring(0, id.indexOf('/')) + cls;
        service = Robolectric.buildService((Class<? extends InputMethodService>) Class.forName(cls));
        service.create();
        window = Robolectric.buildActivity(Activity.class).setup();
        field = new EditText(window.get());
        field.setId(1);
        field.setSingleLine();
        window.get().setContentView(field);
        window.windowFocusChanged(true);
        field.requestFocus();
        out.println("input method " + id + " on a text field");
        Thread.sleep(300);   // the system binds input a moment after the service is up

        method = service.get().onCreateInputMethodInterface();
        method.bindInput(new InputBinding(null, new Binder(), Process.myUid(), Process.myPid()));
        EditorInfo info = new EditorInfo();
        InputConnection connection = new InputConnectionWrapper(field.onCreateInputConnection(info), false) {
            @Override public boolean requestCursorUpdates(int mode) {
                monitor = (mode & InputConnection.CURSOR_UPDATE_MONITOR) != 0;
                if ((mode & InputConnection.CURSOR_UPDATE_IMMEDIATE) != 0) {
                    reported = -1;
                    cursor();
                }
                return true;
            }
        };
        info.packageName = window.get().getPackageName();
        info.fieldId = field.getId();
        method.startInput(connection, info);
    }

    /** Tells the input method where the insertion marker is, when it moved. */
    void cursor() {
        Layout layout = field.getLayout();
        int at = field.getSelectionStart();
        if (layout == null || at == reported) return;
        reported = at;
        int line = layout.getLineForOffset(at);
        int[] screen = new int[2];
        field.getLocationOnScreen(screen);
        Matrix matrix = new Matrix();
        matrix.setTranslate(screen[0] + field.getCompoundPaddingLeft() - field.getScrollX(),
                screen[1] + field.getExtendedPaddingTop() - field.getScrollY());
        service.get().onUpdateCursorAnchorInfo(new CursorAnchorInfo.Builder()
                .setSelectionRange(at, field.getSelectionEnd())
                .setInsertionMarkerLocation(layout.getPrimaryHorizontal(at), layout.getLineTop(line),
                        layout.getLineBaseline(line), layout.getLineBottom(line),
                        CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION)
                .setMatrix(matrix)
                .build());
    }

    /** One step: follow the cursor while the input method monitors it. */
    void step() {
        if (monitor) cursor();
    }

    /** Shows what the field and the clipboard hold, and finishes input. */
    void finish(ClipboardManager clipboard) throws Exception {
        ClipData clip = clipboard.getPrimaryClip();
        out.println("field: " + field.getText());
        out.println("clipboard: " + (clip == null ? "-" : clip.getItemAt(0).coerceToText(field.getContext())));
        Method finishInput = InputMethodService.class.getDeclaredMethod("doFinishInput");
        finishInput.setAccessible(true);
        finishInput.invoke(service.get());
        method.unbindInput();
        service.destroy();
        window.pause().stop().destroy();
    }
}
