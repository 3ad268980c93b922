/*
 * Tests Ime by playing its agent: each test binds a Unix domain socket named elrodex-ime in a
 * fresh temporary folder and names that folder in the elrodex.sockets property. It then builds the
 * keyboard, which the tests expect to connect there. A background thread accepts the one
 * connection and queues each line the keyboard sends into heard. say writes lines back, and next
 * waits for the following heard line. The tests check the focus, cursor and clip lines sent out,
 * what arriving lines do to the field, log and clipboard, and that a clip from the agent is never
 * echoed back.
 */
package com.elrodex.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.inputmethod.EditorInfo;

import com.elrodex.bridge.stubs.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The keyboard bridge: Ime between the agent on elrodex-ime, the focused field and the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class ImeJobTest {

    ServerSocketChannel server;
    /**
     * Written by the accept thread and read by the test thread in say and close, hence volatile.
     */
    volatile SocketChannel agent;
    final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    ClipboardManager clipboard;
    /** The keyboard that connected made, destroyed after the test so it cannot reach the next one's agent. */
    ServiceController<Ime> keyboard;

    /** The agent: what the keyboard says goes to heard. */
    @Before public void listen() throws Exception {
        // A new folder per test keeps one test's socket from colliding with the last one's, and
        // the property is set before any keyboard is built.
        Path folder = Files.createTempDirectory("sockets");
        System.setProperty("elrodex.sockets", folder.toString());
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(folder.resolve("elrodex-ime")));
        // Accepts a single connection only; readLine returns null or throws once close() shuts the
        // sockets, which ends the thread quietly.
        new Thread(() -> {
            try {
                agent = server.accept();
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        Channels.newInputStream(agent), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) heard.add(line);
            } catch (Exception ignored) {
            }
        }).start();
        clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
    }

    @After public void close() throws Exception {
        // The keyboard goes first, then the server and agent socket, whose closing ends the reader
        // thread.
        if (keyboard != null) keyboard.destroy();
        server.close();
        if (agent != null) agent.close();
    }

    void say(String line) throws Exception {
        // agent is null until the keyboard has connected, so callers first wait through
        // connected() or, in the first test, a heard line.
        agent.write(ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8)));
    }

    String next() throws InterruptedException {
        // Gives null after 3 seconds of silence, so a missing line fails an assertion instead of
        // hanging the test.
        return heard.poll(3, TimeUnit.SECONDS);
    }

    /** A keyboard connected to the agent, with no field. */
    Ime connected() throws Exception {
        keyboard = Robolectric.buildService(Ime.class).create();
        // Waits up to 300 × 10 ms = 3 s for out to become non-null, then returns the keyboard
        // either way.
        for (int i = 0; i < 300 && keyboard.get().out == null; i++) Thread.sleep(10);
        return keyboard.get();
    }

    void idle() throws InterruptedException {
        // 200 ms of real time lets the socket line arrive, then the paused main looper runs
        // whatever that queued.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void agentTypesIntoTheFocusedFieldAndHearsFocusCursorAndClip() throws Exception {
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        Device device = new Device(new PrintStream(screen, true));
        // Set before ime so that, once the field has focus, the device copies this text as another
        // app would.
        device.run("copy from the phone");
        device.run("ime set com.elrodex.bridge/.Ime");
        assertEquals("focus 1 1 com.elrodex.bridge", next());
        assertTrue(next().matches("cursor \\d+ \\d+ \\d+"));
        assertEquals("clip " + Ime.b64("from the phone"), next());
        for (String b64 : new String[] { "compose " + Ime.b64("hel"), "commit " + Ime.b64("hello world"),
                "clip " + Ime.b64("from the Mac"), "jump " + Ime.b64("x") }) say(b64);
        device.settle(Duration.ofSeconds(10));
        assertEquals("hello world", device.inputMethods.field.getText().toString());
        assertTrue(screen.toString().contains("clipboard: from the Mac"));
        // The one jump line must be refused and logged under Ime.TAG.
        assertTrue(ShadowLog.getLogsForTag(Ime.TAG).stream().anyMatch(l -> l.msg.startsWith("jump 1: REFUSED")));
        String line;
        boolean moved = false;
        // Reads until focus 0; a null (3 s of silence) or any clip line fails, and at least one
        // cursor line must have come.
        while (!"focus 0".equals(line = next())) {
            assertFalse(line, line == null || line.startsWith("clip "));   // the Mac's clip is not echoed
            moved |= line.startsWith("cursor ");
        }
        assertTrue(moved);
    }

    @Test public void aLocalCopyGoesOnceAndTheMacsClipComesNotBack() throws Exception {
        connected();
        say("clip " + Ime.b64("mac"));
        idle();
        // The agent's clip reaches the clipboard; the heard check below shows it is not sent back.
        assertEquals("mac", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        clipboard.setPrimaryClip(ClipData.newPlainText("a", "mine"));
        // The same copy made twice must yield exactly one clip line; the 300 ms poll that follows
        // proves no second line and no echo of mac.
        clipboard.setPrimaryClip(ClipData.newPlainText("a", "mine"));
        assertEquals("clip " + Ime.b64("mine"), next());
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test public void htmlOverTheLimitIsDroppedBothWays() throws Exception {
        connected();
        // Three characters of tag before and four after make the HTML 7 characters longer than
        // Ime.HTML_MAX.
        String big = "<p>" + "x".repeat(Ime.HTML_MAX) + "</p>";
        // A clip line with two arguments: text first, then HTML.
        say("clip " + Ime.b64("in") + " " + Ime.b64(big));
        idle();
        assertNull(clipboard.getPrimaryClip().getItemAt(0).getHtmlText());
        // Outbound, the over-limit HTML is left off and only the text argument goes.
        clipboard.setPrimaryClip(ClipData.newHtmlText("a", "out", big));
        assertEquals("clip " + Ime.b64("out"), next());
        clipboard.setPrimaryClip(ClipData.newHtmlText("a", "small", "<b>small</b>"));
        assertEquals("clip " + Ime.b64("small") + " " + Ime.b64("<b>small</b>"), next());
    }

    @Test public void styledTextWithoutHtmlGoesAsHtml() throws Exception {
        connected();
        SpannableString styled = new SpannableString("bold");
        styled.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        clipboard.setPrimaryClip(ClipData.newPlainText("a", styled));
        // Three words: clip, the text and the HTML made from the bold span.
        String[] line = next().split(" ");
        assertEquals(3, line.length);
        assertTrue(Ime.text(line[2]), Ime.text(line[2]).contains("<b>bold</b>"));
        // Plain text with no spans gives a line with only the text argument.
        clipboard.setPrimaryClip(ClipData.newPlainText("a", "plain"));
        assertEquals("clip " + Ime.b64("plain"), next());
    }

    @Test public void withNoInputConnectionACommandIsDroppedAndLogged() throws Exception {
        connected();
        // No onStartInput has run, so there is no field and the command must be logged as dropped.
        say("commit " + Ime.b64("lost"));
        idle();
        assertTrue(ShadowLog.getLogsForTag(Ime.TAG).stream()
                .anyMatch(l -> l.msg.equals("commit: no input connection (no field)")));
    }

    @Test public void aFieldThatIsNoTextEditorGivesFocusZero() throws Exception {
        Ime ime = connected();
        EditorInfo field = new EditorInfo();
        field.inputType = InputType.TYPE_NULL;
        // Called directly in place of the system starting input on a field.
        ime.onStartInput(field, false);
        assertEquals("focus 0", next());
        field.inputType = InputType.TYPE_CLASS_NUMBER;
        field.packageName = "com.example";
        ime.onStartInput(field, false);
        assertEquals("focus 1 2 com.example", next());
    }
}
