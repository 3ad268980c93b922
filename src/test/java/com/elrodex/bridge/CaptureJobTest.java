/*
 * Window capture is tested under Robolectric in two ways. The Device stub runs CaptureTest in
 * dialog or direct mode, and CaptureSession is driven straight through ask() against a hand-made
 * Mac on a Unix socket. Each test gets a fresh socket folder and empty Services.captures, and any
 * session still current afterwards is ended. ask() brings up a Mac that reads the request, writes
 * one whole frame with sequence 2 and answers. say() and frame() then feed later frame notices and
 * frame headers to the live session.
 */
package com.elrodex.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elrodex.bridge.stubs.Device;
import com.elrodex.bridge.stubs.Mac;
import com.elrodex.bridge.stubs.Services;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Window capture: the consent through CaptureActivity, CaptureTest and CaptureService. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobTest {

    /**
     * server is kept so that end() and aNewAskEndsTheOldSession can close it. peer is set by the
     * accept thread and used by say().
     */
    ServerSocketChannel server;
    SocketChannel peer;

    /**
     * Each test points elrodex.sockets at a new temp folder and clears the registered captures, so
     * checks such as captures.size() start from zero.
     */
    @Before public void sockets() throws Exception {
        System.setProperty("elrodex.sockets",
                Files.createTempDirectory("sockets").toString());
        Services.install();
        Services.captures.clear();
    }

    @After public void end() throws Exception {
        // A session left current by a test is ended here so it cannot leak into the next one;
        // closing server frees the socket path.
        if (CaptureSession.current != null) CaptureSession.current.end(true);
        if (server != null) server.close();
    }

    static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Polls up to 300 times at 10 ms, about 3 s, then asserts once more, so a condition that never
     * turns true fails the test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    /**
     * The device's printed output is thrown away. settle gives the command the given number of
     * seconds to run before the logs are read.
     */
    Device run(String command, int seconds) throws Exception {
        Device device = new Device(new PrintStream(new java.io.ByteArrayOutputStream()));
        device.run(command);
        device.settle(Duration.ofSeconds(seconds));
        return device;
    }

    /**
     * In dialog mode, CaptureTest asks through the Mac stub's display. It logs result -1
     * (RESULT_OK), and the session reports the stub's 64x48 content and a first frame.
     */
    @Test public void consentAsksTheMacAndRegistersTheToken() throws Exception {
        Mac.listen("elrodex-display", Mac::display);
        run("start -n com.elrodex.bridge/.CaptureTest --es mode dialog --ei seconds 1", 2);
        assertTrue(log(CaptureSession.TAG).contains(
                "capturing the Mac's content for com.elrodex.bridge at 64x48"));
        assertTrue(log(CaptureTest.TAG).contains("consent result -1"));
        assertTrue(log(CaptureSession.TAG).contains("first frame drawn"));
        // The service's projection is the registered one: its stop ended the session.
        assertTrue(log(CaptureSession.TAG).contains(
                "Android stopped the capture for com.elrodex.bridge"));
    }

    /**
     * No Mac is listening, so the consent ends with result 0 (RESULT_CANCELED) and no data, the
     * device goes idle, and CaptureService logs nothing.
     */
    @Test public void noDisplayCancelsTheConsentAndStartsNoService() throws Exception {
        Device device = run("start -n com.elrodex.bridge/.CaptureTest --es mode dialog", 2);
        assertTrue(log(CaptureTest.TAG).contains("consent result 0 (no data)"));
        assertFalse(device.busy());
        assertTrue(log(CaptureService.TAG).isEmpty());
    }

    /**
     * Direct mode needs no Mac. The count is the first word of a line such as "57 frames in 1 s",
     * parsed and required to be above zero.
     */
    @Test public void directGrantRecordsAndStopsTheProjection() throws Exception {
        run("start -n com.elrodex.bridge/.CaptureTest --ei seconds 1", 3);
        List<String> log = log(CaptureService.TAG);
        assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("first frame ")));
        String count = log.stream().filter(l -> l.endsWith(" frames in 1 s")).findFirst().get();
        assertTrue(count, Integer.parseInt(count.split(" ")[0]) > 0);
        assertTrue(log.contains("projection stopped"));
    }

    /** A Mac that answers the pick with this line, after writing one whole frame. */
    CaptureSession ask(String answer) throws Exception {
        // A stale socket file would make bind fail, so any one left from an earlier ask is removed
        // first.
        Files.deleteIfExists(Mac.folder().resolve("elrodex-display"));
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(Mac.folder().resolve("elrodex-display")));
        new Thread(() -> {
            try {
                peer = server.accept();
                // The first line read is the session's request. Frame 2 is written before the
                // answer, so the session already has one frame when ask returns, as the torn-frame
                // test checks.
                new BufferedReader(new InputStreamReader(Channels.newInputStream(peer))).readLine();
                frame(2);
                peer.write(ByteBuffer.wrap((answer + "\n").getBytes(StandardCharsets.US_ASCII)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // ask blocks until the answer line arrives. It runs on the test thread for package
        // com.example with uid 10001.
        return CaptureSession.ask(RuntimeEnvironment.getApplication(), "com.example", 10001);
    }

    /**
     * Writes only a 48-byte little-endian header to the session's cache file capture.rgba: a
     * marker int at offset 0 and the sequence number as a long at offset 16.
     */
    static void frame(long seq) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "capture.rgba");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            ByteBuffer head = ByteBuffer.allocate(32 + 16).order(ByteOrder.LITTLE_ENDIAN);
            head.putInt(0, 0x50414341).putLong(16, seq);
            raf.getChannel().write(head, 0);
        }
    }

    void say(String lines) throws Exception {
        peer.write(ByteBuffer.wrap(lines.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * After ask, frames is 1 for sequence 2. The first "f" repeats sequence 2, and a later "f"
     * follows sequence 5. Sequence 6 is then told three times, so the count must reach exactly 2,
     * and the 100 ms pause checks that no extra notice adds more.
     */
    @Test public void tornAndRepeatedFramesAreNotDrawn() throws Exception {
        CaptureSession session = ask("capture ok 2 2");
        assertEquals(1, session.frames);
        say("f\n");           // the same frame again
        frame(5);             // being written
        say("f\n");
        frame(6);
        say("f\nf\nf\n");     // one new frame, told three times
        await(() -> session.frames == 2);
        Thread.sleep(100);
        assertEquals(2, session.frames);
    }

    /**
     * Stopping through the token's IMediaProjection ends the session at once and clears current. A
     * second end(true) must not log the ending again, and no stop goes to the Mac because Android
     * started it. The frame file is removed.
     */
    @Test public void endRunsOnceAndAServiceStopSendsNoStop() throws Exception {
        CaptureSession session = ask("capture ok 2 2");
        assertTrue(Services.captures.containsKey(session.token));
        assertNotNull(session.resultIntent().getExtras()
                .getBinder(CaptureSession.EXTRA_MEDIA_PROJECTION));
        android.media.projection.IMediaProjection.Stub.asInterface(session.token).stop();
        assertTrue(session.ended);
        assertNull(CaptureSession.current);
        session.end(true);   // and the Mac's side has closed
        Thread.sleep(100);
        assertEquals(1, log(CaptureSession.TAG).stream()
                .filter(l -> l.startsWith("capture for com.example ended")).count());
        assertFalse(log("ElrodexRom").contains("capture stopped by the session"));
        assertFalse(session.file.exists());
    }

    /**
     * The Mac sending "capture stop" ends the session from its side. That is logged under
     * ElrodexRom and the token is unregistered.
     */
    @Test public void theMacStoppingEndsTheCaptureThroughStop() throws Exception {
        CaptureSession session = ask("capture ok 2 2");
        say("capture stop\n");
        await(() -> session.ended);
        assertTrue(log("ElrodexRom").contains("capture stopped by the session"));
        assertTrue(Services.captures.isEmpty());
    }

    @Test public void aNewAskEndsTheOldSession() throws Exception {
        CaptureSession first = ask("capture ok 2 2");
        // The first server is closed so the second ask can bind a new socket on the same path.
        server.close();
        CaptureSession second = ask("capture ok 2 2");
        assertTrue(first.ended);
        assertEquals(second, CaptureSession.current);
        assertEquals(1, Services.captures.size());
    }

    /**
     * Any answer other than capture ok makes ask throw with "nothing picked (answer)" and leave no
     * current session.
     */
    @Test public void anAnswerOtherThanCaptureOkThrowsWithIt() throws Exception {
        try {
            ask("capture busy");
            fail();
        } catch (Exception e) {
            assertEquals("nothing picked (capture busy)", e.getMessage());
        }
        assertNull(CaptureSession.current);
    }

}
