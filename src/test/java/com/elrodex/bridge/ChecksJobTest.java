/*
 * Tests the diagnostic components ClipTest, DeviceTest, LocTest and StorageTest. Most are started
 * through the Device stub as shell commands and checked by their log lines under each component's
 * tag. LocTest is also built directly with Robolectric, so the test can move the main looper's
 * clock and feed fixes through the ShadowLocationManager. run() lets each command settle for up to
 * 10 s. It then returns every message under the tag from all the commands, in the order logged.
 */
package com.elrodex.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.elrodex.bridge.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The diagnostic components, started from the manifest as the device starts them. */
@RunWith(RobolectricTestRunner.class)
public class ChecksJobTest {

    /**
     * Collects what the Device stub prints. run and the storage test share it.
     */
    final ByteArrayOutputStream screen = new ByteArrayOutputStream();

    List<String> run(String tag, String... commands) throws Exception {
        Device device = new Device(new PrintStream(screen, true));
        for (String command : commands) {
            device.run(command);
            device.settle(Duration.ofSeconds(10));
        }
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * The first start sets both clips and logs "set". The second start, with no extras, reads the
     * clip back and logs text and html in the encoded form asserted here.
     */
    @Test public void clipTestSetsThenReadsTextAndHtml() throws Exception {
        List<String> log = run("ElrodexClip",
                "start -n com.elrodex.bridge/.ClipTest --es set-text PASTE --es set-html '<b>PASTE</b>'",
                "start -n com.elrodex.bridge/.ClipTest");
        assertEquals(List.of("set", "text UEFTVEU= html PGI+UEFTVEU8L2I+"), log);
    }

    /**
     * With no clip on the device, both values are logged as a dash.
     */
    @Test public void clipTestReadsNoClipAsDashes() throws Exception {
        assertEquals(List.of("text - html -"),
                run("ElrodexClip", "start -n com.elrodex.bridge/.ClipTest"));
    }

    /**
     * Robolectric reports its own brand, so the first line starts with it. A screen line in dp
     * must appear, and "done" must come last.
     */
    @Test public void deviceTestLogsBuildAndEndsWithDone() throws Exception {
        List<String> log = run("ElrodexDevice", "broadcast -n com.elrodex.bridge/.DeviceTest");
        assertTrue(log.get(0), log.get(0).startsWith("brand robolectric, manufacturer"));
        assertTrue(log.stream().anyMatch(l -> l.startsWith("screen ") && l.contains(" dp")));
        assertEquals("done", log.get(log.size() - 1));
    }

    /**
     * The fixes command queues four gps fixes, the second marked mock. The log's first two lines
     * come before the fixes, so subList(2) keeps only what follows. LocTest must log exactly three
     * fixes; the fourth never appears.
     */
    @Test public void locTestLogsEachFixAndEndsAtTheThird() throws Exception {
        List<String> log = run("ElrodexLocTest", "fixes 52.1,4.3 52.2,4.4,mock 52.3,4.5 52.4,4.6",
                "start -n com.elrodex.bridge/.LocTest");
        assertTrue(log.get(0), log.get(0).startsWith("location on; providers "));
        assertEquals(List.of("fix 1 from gps: 52.10000, 4.30000, altitude 0.0, accuracy 5 m, mock false",
                "fix 2 from gps: 52.20000, 4.40000, altitude 0.0, accuracy 5 m, mock true",
                "fix 3 from gps: 52.30000, 4.50000, altitude 0.0, accuracy 5 m, mock false"),
                log.subList(2, log.size()));
    }

    /**
     * A bare fix at latitude 1, with wall-clock and elapsed-realtime times both set to now.
     */
    static Location fix(String provider) {
        Location location = new Location(provider);
        location.setLatitude(1);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * First case: on the network provider, one fix and then 30 s of idle clock finish the activity
     * with "1 fixes in 30 s". Second case: the default gps provider finishes after three fixes one
     * second apart. ShadowLog is cleared after setup, so the final count of 3 means nothing was
     * logged for the 31 s wait or for a fix after destroy.
     */
    @Test public void locTestStopsAfterThirtySecondsOrAtTheThirdFixForGood() {
        ActivityController<LocTest> one = Robolectric.buildActivity(LocTest.class,
                new Intent().putExtra("provider", "network")).setup();
        // lm is the activity's LocationManager; its shadow enables the provider and injects fixes.
        ShadowLocationManager locations = shadowOf(one.get().lm);
        locations.setProviderEnabled("network", true);
        locations.simulateLocation(fix("network"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(one.get().isFinishing());
        assertTrue(ShadowLog.getLogsForTag("ElrodexLocTest").stream()
                .anyMatch(l -> l.msg.equals("1 fixes in 30 s")));
        one.pause().stop().destroy();

        ActivityController<LocTest> three = Robolectric.buildActivity(LocTest.class).setup();
        ShadowLog.clear();
        locations = shadowOf(three.get().lm);
        for (int i = 0; i < 3; i++) {
            locations.simulateLocation(fix("gps"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(three.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        three.pause().stop().destroy();
        locations.simulateLocation(fix("gps"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, ShadowLog.getLogsForTag("ElrodexLocTest").size());
    }

    /**
     * Puts a 1234-byte photo, a one-byte a.txt and a file to be written under
     * Device.SDCARD/Download, with nanoTime names so runs do not collide. The first broadcast
     * writes inside Download; the second asks for ../x.txt and must be refused with nothing
     * created on the sdcard. The finally block removes all three files.
     */
    @Test public void storageTestWritesListsAndReadsOneDownload() throws Exception {
        File download = new File(Device.SDCARD, "Download");
        File photo = new File(download, "photo-" + System.nanoTime() + ".jpg");
        File written = new File(download, "written-" + System.nanoTime() + ".txt");
        try {
            new Device(new PrintStream(screen, true));
            Files.write(photo.toPath(), new byte[1234]);
            Files.write(new File(download, "a.txt").toPath(), new byte[1]);
            List<String> log = run("ElrodexStorage", "broadcast -n com.elrodex.bridge/.StorageTest"
                    + " --es write " + written.getName(), "broadcast -n com.elrodex.bridge/.StorageTest"
                    + " --es write ../x.txt");
            assertEquals("wrote " + written, log.get(0));
            assertTrue(written.isFile());
            assertTrue(log.contains("primary volume external_primary at /sdcard state mounted"));
            String media = log.stream().filter(l -> l.startsWith("MediaStore Downloads: ")).findFirst().get();
            // at(f) finds " name=path" in the MediaStore line and returns -1 when it is absent.
            // The check needs a.txt present and the entries in the order a.txt, then photo, then
            // written.
            java.util.function.ToIntFunction<File> at = f -> media.indexOf(" " + f.getName() + "=" + f);
            assertTrue(media, 0 < at.applyAsInt(new File(download, "a.txt"))
                    && at.applyAsInt(new File(download, "a.txt")) < at.applyAsInt(photo)
                    && at.applyAsInt(photo) < at.applyAsInt(written));
            // The documents-provider line shows the photo opened by its primary:Download document
            // id, with all 1234 bytes read.
            assertTrue(log.toString(), log.contains("documents provider, opened primary:Download/"
                    + photo.getName() + ": 1234 bytes"));
            assertEquals("done", log.get(log.size() - 1));
            assertTrue(log.contains("not writing ../x.txt: outside /sdcard/Download"));
            assertFalse(new File(Device.SDCARD, "x.txt").exists());
        } finally {
            photo.delete();
            written.delete();
            new File(download, "a.txt").delete();
        }
    }
}
