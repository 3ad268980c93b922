/*
 * Stand-in for the phone: runs the app's components in Robolectric the way `adb shell am` and the
 * system do on a device. It starts activities (with window focus once shown), services and
 * broadcasts from am-style commands, starts in turn what they start, routes the screen-capture
 * consent screen to the app's CaptureActivity and its result back, and prints the app's log lines
 * as logcat would, its toasts and the text on its screens.
 */
package com.elrodex.bridge.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.hardware.display.VirtualDisplay;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's components in Robolectric much as `adb shell am` and the phone would, but the
 * commands fixes, ime, copy and touch are its own, and an unknown command or option throws
 * IllegalArgumentException where am prints an error.
 */
public class Device {

    public static final String PKG = "com.elrodex.bridge";
    public static final File SDCARD = new File("/sdcard");
    /** The milliseconds of device time one step takes. */
    static final long STEP = 10;

    public final Application app = RuntimeEnvironment.getApplication();
    final PrintStream out;
    final LocationManager locations = app.getSystemService(LocationManager.class);
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** An activity started for a result, and the activity that gets it. */
    final Map<Activity, Activity> resultTo = new HashMap<>();
    final Map<Activity, Intent> requests = new HashMap<>();
    final Map<Activity, String> screens = new HashMap<>();
    final List<ServiceController<? extends Service>> services = new ArrayList<>();
    final List<Future<?>> broadcasts = new ArrayList<>();
    int logs, toasts, steps;

    public Device(PrintStream out) throws Exception {
        this.out = out;
        inputMethods = new InputMethods(out);
        Services.install();
        make(new File("/data/local/tmp/elrodex-drop"));   // DropProvider.ROOT
        // Shared storage: its Download folder, the primary volume, the documents and media providers.
        make(new File(SDCARD, "Download"));
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume(
                "emulated;0", SDCARD, SDCARD, "Internal shared storage", true, false, true, false,
                false, 0, Process.myUserHandle(), null, null, Environment.MEDIA_MOUNTED));
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** The folders the device made, removed at the end when they are empty again. */
    static final List<File> made = new ArrayList<>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> made.forEach(File::delete)));
    }

    static void make(File dir) {
        if (dir.exists()) return;
        make(dir.getParentFile());
        if (dir.mkdir()) made.add(0, dir);
    }

    /** One am command: "start ...", "broadcast ...". */
    public void run(String command) throws Exception {
        List<String> words = words(command);
        String verb = words.remove(0);
        switch (verb) {
            case "start": launch(intent(words), null); break;
            case "broadcast": broadcast(intent(words)); break;
            case "fixes": for (String fix : words) fixes.add(fix.split(",")); break;
            case "ime": ime(words.get(1)); break;
            case "copy": copy = String.join(" ", words); break;
            case "touch": touch = !words.get(0).equals("off"); break;
            default: throw new IllegalArgumentException("unknown command: " + verb);
        }
    }

    /** Splits a command as a shell would, with '...' and "..." quoting. */
    static List<String> words(String command) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else word.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
                if (word == null) word = new StringBuilder();
            } else if (Character.isWhitespace(c)) {
                if (word != null) words.add(word.toString());
                word = null;
            } else {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        if (word != null) words.add(word.toString());
        return words;
    }

    /** The intent of am's options. */
    public static Intent intent(List<String> words) {
        Intent intent = new Intent();
        String type = null;
        Uri data = null;
        for (int i = 0; i < words.size(); i++) {
            String w = words.get(i);
            switch (w) {
                case "-n": intent.setComponent(ComponentName.unflattenFromString(words.get(++i))); break;
                case "-a": intent.setAction(words.get(++i)); break;
                case "-t": type = words.get(++i); break;
                case "-d": data = Uri.parse(words.get(++i)); break;
                case "--es": intent.putExtra(words.get(++i), words.get(++i)); break;
                case "--ei": intent.putExtra(words.get(++i), Integer.parseInt(words.get(++i))); break;
                case "--eu": intent.putExtra(words.get(++i), Uri.parse(words.get(++i))); break;
                // Splits on every comma, with no escape for a comma inside an element as am's
                // --esa allows.
                case "--esa": intent.putExtra(words.get(++i), words.get(++i).split(",")); break;
                case "--eua": {
                    String key = words.get(++i);
                    ArrayList<Uri> uris = new ArrayList<>();
                    for (String u : words.get(++i).split(",")) uris.add(Uri.parse(u));
                    intent.putParcelableArrayListExtra(key, uris);
                    break;
                }
                default: throw new IllegalArgumentException("unknown option: " + w);
            }
        }
        intent.setDataAndType(data, type);
        return intent;
    }

    /** Starts an activity or a service, as am start does, for the caller's result if one asks. */
    Activity launch(Intent intent, Activity caller) throws Exception {
        Intent requested = intent;
        ComponentName component = intent.getComponent();
        if (component != null && component.getClassName().endsWith("MediaProjectionPermissionActivity")) {
            // This ROM's consent screen for a screen capture is the app's own activity.
            component = new ComponentName(PKG, PKG + ".CaptureActivity");
            intent = new Intent(intent).setComponent(component);
        }
        if (component == null) {
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            if (found.size() != 1) {
                out.println("no single activity takes " + intent + ": " + found.size());
                return null;
            }
            component = new ComponentName(found.get(0).activityInfo.packageName,
                    found.get(0).activityInfo.name);
            intent = new Intent(intent).setComponent(component);
        }
        print();
        out.println("Starting: " + intent);
        Class<?> type = Class.forName(component.getClassName());
        // A service component is started here, unlike am start, which only starts activities.
        if (Service.class.isAssignableFrom(type)) {
            startService(intent);
            return null;
        }
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) type, intent);
        if (caller != null) {
            shadowOf(controller.get()).setCallingPackage(caller.getPackageName());
            resultTo.put(controller.get(), caller);
            requests.put(controller.get(), requested);
        }
        activities.add(controller);
        controller.setup();
        if (!controller.get().isFinishing()) controller.windowFocusChanged(true);
        return controller.get();
    }

    void startService(Intent intent) throws Exception {
        print();
        out.println("Starting service: " + intent);
        @SuppressWarnings("unchecked")
        Class<? extends Service> type =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent);
        services.add(controller);
        controller.create().startCommand(0, 1);
    }

    /** Delivers a broadcast to the receiver it names, which may go async. */
    public void broadcast(Intent intent) throws Exception {
        out.println("Broadcasting: " + intent);
        // Only the receiver class named by -n gets the broadcast, as a new instance; without a
        // component this throws, where am broadcast would deliver an implicit intent to the
        // receivers whose filters match.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(
                intent.getComponent().getClassName()).getDeclaredConstructor().newInstance();
        Method create = ShadowBroadcastPendingResult.class.getDeclaredMethod(
                "create", int.class, String.class, Bundle.class, boolean.class);
        create.setAccessible(true);
        BroadcastReceiver.PendingResult pending =
                (BroadcastReceiver.PendingResult) create.invoke(null, 0, null, null, false);
        receiver.setPendingResult(pending);
        receiver.onReceive(app, intent);
        if (receiver.getPendingResult() == null) {   // it went async
            broadcasts.add(((ShadowBroadcastPendingResult) Shadow.extract(pending)).getFuture());
        } else {
            print();
            out.println("Broadcast completed");
        }
    }

    /** Whether any component is still at work. */
    public boolean busy() {
        for (ActivityController<? extends Activity> a : activities) {
            if (!a.get().isDestroyed()) return true;
        }
        return !services.isEmpty() || !broadcasts.isEmpty() || imeUntil != 0;
    }

    /** Runs the device until its components are done or the time is up. */
    public void settle(Duration most) throws Exception {
        long end = System.currentTimeMillis() + most.toMillis();
        do step(); while (busy() && System.currentTimeMillis() < end);
        print();
    }

    /** One step of device time: the main thread's work, then what that started or ended. */
    public void step() throws Exception {
        Thread.sleep(STEP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
        locate();
        keyboard();
        if (++steps % 2 == 0) {
            frame();
            draw();
        }
        drag();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            Activity caller = null;
            for (ActivityController<? extends Activity> a : activities) {
                org.robolectric.shadows.ShadowActivity.IntentForResult asked =
                        shadowOf(a.get()).peekNextStartedActivityForResult();
                if (asked != null && asked.intent.filterEquals(started)) {
                    shadowOf(a.get()).getNextStartedActivityForResult();
                    caller = a.get();
                }
            }
            launch(started, caller);
        }
        while ((started = shadowOf(app).getNextStartedService()) != null) startService(started);
        for (ActivityController<? extends Activity> a : new ArrayList<>(activities)) {
            Activity activity = a.get();
            if (activity.isDestroyed() || !activity.isFinishing()) continue;
            print();
            a.pause().stop().destroy();
            Activity caller = resultTo.remove(activity);
            if (caller != null) {
                shadowOf(caller).receiveResult(requests.remove(activity),
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
        }
        for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
            if (!shadowOf(s.get()).isStoppedBySelf()) continue;
            services.remove(s);
            s.destroy();
            print();
            out.println("service " + s.get().getClass().getSimpleName() + " stopped");
        }
        for (Future<?> b : new ArrayList<>(broadcasts)) {
            if (!b.isDone()) continue;
            broadcasts.remove(b);
            print();
            out.println("Broadcast completed");
        }
        print();
    }

    /** How long the agent may talk to the keyboard. */
    static final long IME_SECONDS = 5;
    public final InputMethods inputMethods;
    long imeUntil;
    /** What another app copies once the keyboard's field has focus. */
    String copy;

    void ime(String id) throws Exception {
        print();
        inputMethods.set(id);
        if (copy != null) {
            print();
            out.println("another app copies: " + copy);
            app.getSystemService(ClipboardManager.class)
                    .setPrimaryClip(ClipData.newPlainText("copy", copy));
            copy = null;
        }
        imeUntil = SystemClock.uptimeMillis() + IME_SECONDS * 1000;
    }

    void keyboard() throws Exception {
        if (imeUntil == 0) return;
        inputMethods.step();
        if (SystemClock.uptimeMillis() >= imeUntil) {
            imeUntil = 0;
            print();
            inputMethods.finish(app.getSystemService(ClipboardManager.class));
        }
    }

    /** Fixes the location providers give, as LAT,LON[,mock], one a second. */
    final List<String[]> fixes = new ArrayList<>();
    long nextFix;

    void locate() {
        long now = SystemClock.elapsedRealtime();
        if (fixes.isEmpty() || now < nextFix) return;
        if (nextFix == 0) {
            nextFix = now + 1000;
            return;
        }
        nextFix = now + 1000;
        String[] fix = fixes.remove(0);
        for (String provider : List.of(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            Location location = new Location(provider);
            location.setLatitude(Double.parseDouble(fix[0]));
            location.setLongitude(Double.parseDouble(fix[1]));
            // Every fix gets a fixed accuracy of 5 and the wall-clock time, with no altitude,
            // speed or bearing.
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(now * 1_000_000);
            location.setMock(fix.length > 2 && fix[2].equals("mock"));
            shadowOf(locations).simulateLocation(location);
        }
    }

    /** When each window was first drawn. */
    final Map<View, Long> drawn = new HashMap<>();

    /** The compositor: each window that is new or invalidated is drawn, at a vsync. */
    void draw() {
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (w.getWidth() == 0 || drawn.containsKey(w) && !w.isDirty()) continue;
            Picture picture = new Picture();
            w.draw(picture.beginRecording(w.getWidth(), w.getHeight()));
            picture.endRecording();
            w.getViewTreeObserver().dispatchOnDraw();
            drawn.putIfAbsent(w, SystemClock.uptimeMillis());
        }
    }

    /** Whether the user touches a drag overlay once it shows ("touch off" leaves it). */
    boolean touch = true;
    final List<View> touched = new ArrayList<>();
    ClipData dragging;
    long dropAt;
    int dragX, dragY;

    /**
     * The window manager's part in a drag: the user touches an app's overlay at its point once
     * it is drawn, moves the drag for half a second, and lets go there: DRAG_STARTED goes to every
     * window, DROP to the topmost touchable one under the point, and DRAG_ENDED with its result.
     */
    void drag() {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        if (dragging != null) {
            if (SystemClock.uptimeMillis() < dropAt) return;
            ClipData clip = dragging;
            dragging = null;
            for (View w : windows) w.dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED, 0, 0, clip, false));
            boolean result = false;
            for (int i = windows.size() - 1; i >= 0; i--) {
                View w = windows.get(i);
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
                int[] at = new int[2];
                w.getLocationOnScreen(at);
                if ((lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0
                        || dragX < at[0] || dragY < at[1]
                        || dragX >= at[0] + w.getWidth() || dragY >= at[1] + w.getHeight()) continue;
                result = w.dispatchDragEvent(event(DragEvent.ACTION_DROP,
                        dragX - at[0], dragY - at[1], clip, false));
                break;
            }
            for (View w : windows) w.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED, 0, 0, null, result));
            return;
        }
        if (!touch) return;
        for (View w : windows) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
            if (lp.type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    || touched.contains(w) || !drawn.containsKey(w)
                    || SystemClock.uptimeMillis() < drawn.get(w) + 200) continue;
            touched.add(w);
            long now = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                    w.getWidth() / 2f, w.getHeight() / 2f, 0);
            w.dispatchTouchEvent(down);
            dragging = ShadowWindowManagerGlobal.getLastDragClipData();
            ShadowWindowManagerGlobal.clearLastDragClipData();
            dragX = lp.x + w.getWidth() / 2;
            dragY = lp.y + w.getHeight() / 2;
            dropAt = now + 500;
        }
    }

    static DragEvent event(int action, float x, float y, ClipData clip, boolean result) {
        return DragEvent.obtain(action, x, y, 0, 0, 0, null,
                clip == null ? null : clip.getDescription(), clip, null, null, result);
    }

    /** The display posts a frame onto each virtual display, so recorders get images. */
    void frame() {
        for (VirtualDisplay display : ShadowVirtualDisplay.displays) {
            Surface surface = display.getSurface();
            try {
                Canvas canvas = surface.lockCanvas(null);
                // A solid colour that changes with the step count is posted, not the content of
                // the screen.
                canvas.drawColor(Color.rgb(steps % 256, 128, 64));
                surface.unlockCanvasAndPost(canvas);
            } catch (RuntimeException released) {
                ShadowVirtualDisplay.displays.remove(display);
            }
        }
    }


    /** The app's new log lines, toasts and screens. */
    void print() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); logs++) {
            ShadowLog.LogItem item = items.get(logs);
            if (item.tag == null || !item.tag.startsWith("Elrodex")) continue;
            // Only tags starting with Elrodex are printed, and in a shorter form than logcat's,
            // without process id or time.
            out.println("VDIWEF".charAt(Math.max(0, item.type - 2)) + "/" + item.tag + ": " + item.msg);
            if (item.throwable != null) out.println("    " + item.throwable);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (ActivityController<? extends Activity> a : activities) {
            Activity activity = a.get();
            if (activity.isFinishing() || activity.getWindow() == null) continue;
            StringBuilder text = new StringBuilder();
            texts(activity.getWindow().peekDecorView(), text);
            if (text.length() > 0 && !text.toString().equals(screens.get(activity))) {
                screens.put(activity, text.toString());
                out.println("screen " + activity.getClass().getSimpleName() + ":" + text);
            }
        }
    }

    static void texts(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(' ').append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), text);
        }
    }
}
