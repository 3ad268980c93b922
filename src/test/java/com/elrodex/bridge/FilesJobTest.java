/*
 * Tests moving files between the Mac and apps. The Mac stub listens on elrodex-display and prints
 * what it receives to System.out, which is redirected into mac. The Device stub's screen output,
 * such as toasts and view text, goes to screen. Before each test there is a new sockets folder, a
 * tmp folder for share sources, and a folder t<nanoTime> under DropProvider.ROOT holding a.png (10
 * bytes) and b.jpg (20 bytes). After each test that folder and DragSource.STATUS are removed and
 * stdout is restored.
 */
package com.elrodex.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.DragEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrodex.bridge.stubs.Device;
import com.elrodex.bridge.stubs.Mac;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Files between the Mac and apps: ShareToMac, DropActivity, DropProvider, DragSource, DropTest. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobTest {

    /**
     * mac holds what the Mac stub printed; screen holds what the device showed.
     */
    final ByteArrayOutputStream mac = new ByteArrayOutputStream(), screen = new ByteArrayOutputStream();
    /**
     * The real stdout is kept so remove() can restore it after redirecting System.out.
     */
    final PrintStream stdout = System.out;
    File dir, tmp;
    String name;

    /**
     * The sockets property is set before Mac.listen, so the Mac stub's socket is created in this
     * test's own folder.
     */
    @Before public void folders() throws Exception {
        System.setProperty("elrodex.sockets", Files.createTempDirectory("sockets").toString());
        tmp = Files.createTempDirectory("share").toFile();
        name = "t" + System.nanoTime();
        dir = new File(DropProvider.ROOT, name);
        dir.mkdirs();
        write(new File(dir, "a.png"), 10);
        write(new File(dir, "b.jpg"), 20);
        System.setOut(new PrintStream(mac, true));
        Mac.listen("elrodex-display", Mac::display);
    }

    /**
     * Only direct children are deleted. Subfolders that tests make, such as empty, are themselves
     * empty, so delete removes them before the folder goes.
     */
    @After public void remove() {
        System.setOut(stdout);
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
        new File(DragSource.STATUS).delete();
    }

    static void write(File file, int bytes) throws Exception {
        Files.write(file.toPath(), new byte[bytes]);
    }

    /**
     * Each command may settle for up to 12 s. The 200 ms sleep lets the Mac stub finish printing
     * before everything it has printed so far is returned.
     */
    String run(String... commands) throws Exception {
        Device device = new Device(new PrintStream(screen, true));
        for (String command : commands) {
            device.run(command);
            device.settle(Duration.ofSeconds(12));
        }
        Thread.sleep(200);   // the Mac's printing
        return mac.toString();
    }

    static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Both files are named x.png but come from different folders. They must go in one batch, with
     * the second renamed to x 2.png. split gives one more piece than there are "display: share
     * begin" matches, hence the minus one.
     */
    @Test public void shareSendsOneBatchWithTheCopiedFiles() throws Exception {
        write(new File(tmp, "x.png"), 7);
        new File(tmp, "sub").mkdir();
        write(new File(tmp, "sub/x.png"), 9);
        String got = run("start -n com.elrodex.bridge/.ShareToMac -a android.intent.action.SEND_MULTIPLE"
                + " -t image/png --eua android.intent.extra.STREAM file://" + tmp + "/x.png,file://"
                + tmp + "/sub/x.png");
        assertEquals(1, got.split("display: share begin").length - 1);
        assertTrue(got, got.contains("share file x.png image/png 7 bytes at "));
        assertTrue(got, got.contains("share file x 2.png image/png 9 bytes at "));
        assertTrue(got, got.contains("/cache/share-to-mac/"));
    }

    /**
     * Text that trims to a single URL is sent as share url. Text with more around the URL is sent
     * as share text, unchanged.
     */
    @Test public void shareTellsAUrlFromText() throws Exception {
        String got = run("start -n com.elrodex.bridge/.ShareToMac -a android.intent.action.SEND"
                        + " --es android.intent.extra.TEXT ' https://a.example/b?c '",
                "start -n com.elrodex.bridge/.ShareToMac -a android.intent.action.SEND"
                        + " --es android.intent.extra.TEXT 'see https://a.example'");
        assertTrue(got, got.contains("share url https://a.example/b?c\n"));
        assertTrue(got, got.contains("share text see https://a.example\n"));
    }

    /**
     * A stream the app cannot read leaves nothing to send. No batch is opened, and ShareToMac logs
     * the reason.
     */
    @Test public void shareWithNothingReadableSendsNothing() throws Exception {
        String got = run("start -n com.elrodex.bridge/.ShareToMac -a android.intent.action.SEND"
                + " --eu android.intent.extra.STREAM file://" + tmp + "/missing.png");
        assertFalse(got, got.contains("share begin"));
        assertTrue(log(ShareToMac.TAG).stream().anyMatch(l -> l.startsWith("nothing to send")));
    }

    @Test public void dropHandsTheFolderToTheOneActivityOfThePackage() throws Exception {
        String got = run("start -n com.elrodex.bridge/.DropActivity --es dir " + name
                + " --es pkg com.elrodex.bridge");
        assertTrue(log(DropActivity.TAG).contains(
                "2 file(s) of image/* to com.elrodex.bridge: 1 activity take them"));
        assertTrue(got, got.contains("share file a.png image/png 10 bytes"));
        assertTrue(got, got.contains("share file b.jpg image/jpeg 20 bytes"));
    }

    @Test public void dropToAPackageThatTakesNothingShowsAToast() throws Exception {
        run("start -n com.elrodex.bridge/.DropActivity --es dir " + name + " --es pkg com.nobody");
        // The toast names the package that took nothing and is checked on the device's screen
        // output.
        assertTrue(screen.toString(), screen.toString().contains("toast: “com.nobody”不能接收这些文件"));
    }

    /**
     * An empty subfolder and a folder that does not exist each log "nothing to share: ", and the
     * Mac sees no share.
     */
    @Test public void dropOfASlashOrAnEmptyFolderSharesNothing() throws Exception {
        new File(dir, "empty").mkdir();
        run("start -n com.elrodex.bridge/.DropActivity --es dir " + name + "/empty --es pkg com.elrodex.bridge",
                "start -n com.elrodex.bridge/.DropActivity --es dir nothing-" + name + " --es pkg com.elrodex.bridge");
        assertEquals(2, log(DropActivity.TAG).stream().filter(l -> l.startsWith("nothing to share: ")).count());
        assertFalse(mac.toString().contains("share begin"));
    }

    /**
     * DropTest is started first so a drop target is on screen at 160,300. The drop reports both
     * files, 10 + 20 = 30 bytes, and the drag log runs ready, started, then result true.
     */
    @Test public void dragCarriesTheFilesToDropTest() throws Exception {
        run("start -n com.elrodex.bridge/.DropTest",
                "broadcast -n com.elrodex.bridge/.DragSource --es dir " + name + " --ei x 160 --ei y 300");
        assertTrue(screen.toString(), screen.toString().contains("收到 2 个文件，30 字节"));
        assertEquals(List.of("drag: ready", "drag: started", "drag: result true"), log(DragSource.TAG)
                .stream().filter(l -> l.startsWith("drag: ")).collect(Collectors.toList()));
    }

    /**
     * Each read waits on the latch for up to 2 s, so the text still showing the prompt right after
     * the drop means reading happens off the main thread. After countDown, the main looper is
     * pumped up to 50 times at 100 ms until the text changes to one file of 5 bytes.
     */
    @Test public void dropTestReadsASlowFileWithoutHoldingTheScreen() throws Exception {
        DropTest activity = Robolectric.setupActivity(DropTest.class);
        TextView view = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        CountDownLatch sent = new CountDownLatch(1);
        Uri uri = Uri.parse("content://slow/file");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new InputStream() {
            int left = 5;
            @Override public int read() throws IOException {
                try {
                    sent.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return left-- > 0 ? 'x' : -1;
            }
        });
        view.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, null, null,
                ClipData.newRawUri("", uri), null, null, false));
        assertEquals("把文件拖到这里", view.getText().toString());
        sent.countDown();
        for (int i = 0; i < 50 && view.getText().toString().startsWith("把"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("收到 1 个文件，5 字节", view.getText().toString());
    }

    /**
     * A drag to 2000,2000 lands on no target and ends with result false. With touch off, the next
     * drag never starts and ends with a timeout as the last line.
     */
    @Test public void dragOutsideAnyTargetOrUntouchedEndsWithoutADrop() throws Exception {
        run("broadcast -n com.elrodex.bridge/.DragSource --es dir " + name + " --ei x 2000 --ei y 2000",
                "touch off",
                "broadcast -n com.elrodex.bridge/.DragSource --es dir " + name + " --ei x 10 --ei y 10");
        List<String> log = log(DragSource.TAG);
        assertTrue(log.toString(), log.contains("drag: result false"));
        assertEquals("drag: nodrag timeout", log.get(log.size() - 1));
    }

    /**
     * A parent folder, a path that climbs out and back into the same folder, a missing folder and
     * no dir extra each end with "nodrag no files".
     */
    @Test public void dragRefusesOtherFolders() throws Exception {
        run("broadcast -n com.elrodex.bridge/.DragSource --es dir ..",
                "broadcast -n com.elrodex.bridge/.DragSource --es dir " + name + "/../" + name,
                "broadcast -n com.elrodex.bridge/.DragSource --es dir nothing-" + name,
                "broadcast -n com.elrodex.bridge/.DragSource");
        assertEquals(4, log(DragSource.TAG).stream().filter("drag: nodrag no files"::equals).count());
    }

    /**
     * The provider's query gives the display name and size, its type comes from the .jpg
     * extension, and the stream yields all 20 bytes.
     */
    @Test public void providerServesNameSizeTypeAndBytes() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = DropProvider.uriFor(name, "b.jpg");
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("b.jpg", c.getString(c.getColumnIndex("_display_name")));
            assertEquals(20, c.getLong(c.getColumnIndex("_size")));
        }
        assertEquals("image/jpeg", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals(20, in.readAllBytes().length);
        }
    }

    @Test public void providerRefusesClimbingDepthsDirectoriesAndWrites() throws Exception {
        DropProvider provider = new DropProvider();
        // Refused paths: an encoded ../ in the file or the folder part, a folder with no file, a
        // path one level too deep, a trailing slash, and an extra leading segment. Each must fail
        // to open with FileNotFoundException and give a null query.
        String[] refused = { name + "/..%2F..%2Fetc%2Fpasswd", "..%2F" + name + "/a.png", name,
                name + "/a.png/x", name + "/", "x/" + name };
        for (String path : refused) {
            Uri uri = Uri.parse("content://" + DropProvider.AUTHORITY + "/" + path);
            try {
                provider.openFile(uri, "r");
                fail(path);
            } catch (FileNotFoundException expected) {
            }
            assertNull(path, provider.query(uri, null, null, null, null));
        }
        // A directory named like a file is refused the same way as a missing one.
        new File(dir, "d").mkdir();
        try {
            provider.openFile(DropProvider.uriFor(name, "d"), "r");
            fail();
        } catch (FileNotFoundException expected) {
        } finally {
            new File(dir, "d").delete();
        }
        // Opening for write throws SecurityException, and insert, update and delete each throw
        // UnsupportedOperationException.
        Uri file = DropProvider.uriFor(name, "a.png");
        try {
            provider.openFile(file, "w");
            fail();
        } catch (SecurityException expected) {
        }
        for (Runnable write : new Runnable[] { () -> provider.insert(file, null),
                () -> provider.update(file, null, null, null), () -> provider.delete(file, null, null) }) {
            try {
                write.run();
                fail();
            } catch (UnsupportedOperationException expected) {
            }
        }
    }

    @Test public void commonTypeOfTheFiles() {
        assertEquals("image/png", DropActivity.common(null, "image/png"));
        assertEquals("image/*", DropActivity.common("image/png", "image/jpeg"));
        assertEquals("*/*", DropActivity.common("image/*", "text/plain"));
    }

    /**
     * With a.tar and a 2.tar taken, the counter goes in before the extension and gives a 3.tar. A
     * free name such as .x is kept as it is.
     */
    @Test public void uniqueNamesCountBeforeTheExtension() throws Exception {
        write(new File(tmp, "a.tar"), 1);
        write(new File(tmp, "a 2.tar"), 1);
        assertEquals("a 3.tar", ShareToMac.unique(tmp, "a.tar").getName());
        assertEquals(".x", ShareToMac.unique(tmp, ".x").getName());
    }

    /**
     * Only the external-storage authority with a primary: document id maps to a file, under
     * /storage/emulated/0. A climbing path, another volume id or another authority gives null.
     */
    @Test public void externalStorageFileOnlyForPrimaryDocuments() {
        String docs = "com.android.externalstorage.documents";
        assertEquals(new File("/storage/emulated/0/Download/a.pdf"), ShareToMac.externalStorageFile(
                DocumentsContract.buildDocumentUri(docs, "primary:Download/a.pdf")));
        assertNull(ShareToMac.externalStorageFile(
                DocumentsContract.buildDocumentUri(docs, "primary:Download/../../x")));
        assertNull(ShareToMac.externalStorageFile(
                DocumentsContract.buildDocumentUri(docs, "1234-5678:Download/a.pdf")));
        assertNull(ShareToMac.externalStorageFile(
                DocumentsContract.buildDocumentUri("other", "primary:Download/a.pdf")));
    }
}
