package com.elrodex.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrodex.bridge.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The diagnostic components, started from the manifest as the device starts them. */
@RunWith(RobolectricTestRunner.class)
public class ChecksJobTest {

    final ByteArrayOutputStream screen = new ByteArrayOutputStream();

    List<String> run(String tag, String... commands) throws Exception {
        Device device = new Device(new PrintStream(screen, true));
        for (String command : commands) {
            device.run(command);
            device.settle(Duration.ofSeconds(10));
        }
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test public void clipTestSetsThenReadsTextAndHtml() throws Exception {
        List<String> log = run("ElrodexClip",
                "start -n com.elrodex.bridge/.ClipTest --es set-text PASTE --es set-html '<b>PASTE</b>'",
                "start -n com.elrodex.bridge/.ClipTest");
        assertEquals(List.of("set", "text UEFTVEU= html PGI+UEFTVEU8L2I+"), log);
    }

    @Test public void clipTestReadsNoClipAsDashes() throws Exception {
        assertEquals(List.of("text - html -"),
                run("ElrodexClip", "start -n com.elrodex.bridge/.ClipTest"));
    }

    @Test public void deviceTestLogsBuildAndEndsWithDone() throws Exception {
        List<String> log = run("ElrodexDevice", "broadcast -n com.elrodex.bridge/.DeviceTest");
        assertTrue(log.get(0), log.get(0).startsWith("brand robolectric, manufacturer"));
        assertTrue(log.stream().anyMatch(l -> l.startsWith("screen ") && l.contains(" dp")));
        assertEquals("done", log.get(log.size() - 1));
    }
}
