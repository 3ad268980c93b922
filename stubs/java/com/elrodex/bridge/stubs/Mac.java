/*
 * Stand-in for the Mac side: one program listening on elrodex-display and elrodex-ime, as Unix
 * sockets in the folder ShadowLocalSocket uses. It prints each line it gets, decoded from base64.
 * To "capture pick PATH PKG" it answers "capture ok W H" (--size WxH), writes frames into the
 * file at PATH in the region format CaptureSession maps, says "f" after each, and "capture stop"
 * after --frames of them. To the keyboard, once it has a field focused, it sends the commands it
 * reads from its input:
 * "compose TEXT", "commit TEXT", "finish", "clip TEXT [| HTML]", any other as "NAME [TEXT]", its
 * text in base64.
 */
package com.elrodex.bridge.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

public class Mac {

    static int width = 64, height = 48, frames = 60, fps = 20;
    /** Commands for the keyboard, and the keyboard's link while there is one. */
    static final List<String> queue = new ArrayList<>();
    static OutputStream keyboard;
    /** Whether the keyboard has a field focused: the commands wait for one. */
    static boolean focused;

    /** The folder the socket files live in: elrodex.sockets, or elrodex-sockets in the temp folder. */
    public static Path folder() {
        String dir = System.getProperty("elrodex.sockets", System.getenv("ELRODEX_SOCKETS"));
        return dir != null ? Path.of(dir)
                : Path.of(System.getProperty("java.io.tmpdir"), "elrodex-sockets");
    }

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--size":
                    String[] size = args[++i].split("x");
                    width = Integer.parseInt(size[0]);
                    height = Integer.parseInt(size[1]);
                    break;
                case "--frames": frames = Integer.parseInt(args[++i]); break;
                case "--fps": fps = Integer.parseInt(args[++i]); break;
                default: throw new IllegalArgumentException("unknown option: " + args[i]);
            }
        }
        Files.createDirectories(folder());
        listen("elrodex-display", Mac::display);
        listen("elrodex-ime", Mac::ime);
        System.out.println("listening in " + folder());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (!line.isBlank()) toKeyboard(command(line.trim()));
        }
        Thread.currentThread().join();   // serve until stopped
    }

    public static void listen(String name, Consumer<SocketChannel> serve) throws IOException {
        Path path = folder().resolve(name);
        Files.deleteIfExists(path);
        ServerSocketChannel server = ServerSocketChannel.open(java.net.StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    SocketChannel peer = server.accept();
                    new Thread(() -> serve.accept(peer)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Streams of a channel that one thread can read while another writes. */
    static InputStream input(SocketChannel channel) {
        return new InputStream() {
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }
            @Override public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    static OutputStream output(SocketChannel channel) {
        return new OutputStream() {
            @Override public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }
            @Override public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) channel.write(buffer);
            }
        };
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String text(String b64) {
        return new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
    }

    /** A line of input as the keyboard takes it, its text in base64. */
    static String command(String line) {
        String[] part = line.split(" ", 2);
        switch (part[0]) {
            case "finish":
                return line;
            case "clip":
                String[] clip = (part.length > 1 ? part[1] : "").split(" \\| ", 2);
                return "clip " + b64(clip[0]) + (clip.length > 1 ? " " + b64(clip[1]) : "");
            default:   // compose, commit, and any other command with its text
                return part[0] + (part.length > 1 ? " " + b64(part[1]) : "");
        }
    }

    static synchronized void toKeyboard(String line) {
        queue.add(line);
        flush();
    }

    static synchronized void flush() {
        while (keyboard != null && focused && !queue.isEmpty()) {
            try {
                keyboard.write((queue.get(0) + "\n").getBytes(StandardCharsets.UTF_8));
                keyboard.flush();
                queue.remove(0);
            } catch (IOException e) {
                keyboard = null;
            }
        }
    }

    static void ime(SocketChannel peer) {
        synchronized (Mac.class) {
            keyboard = output(peer);
            flush();
        }
        System.out.println("ime: connected");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                input(peer), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] part = line.split(" ");
                if (part[0].equals("clip") && part.length > 1) {
                    line = "clip " + text(part[1]) + (part.length > 2 ? " | " + text(part[2]) : "");
                }
                System.out.println("ime: " + line);
                if (line.startsWith("focus ")) {
                    synchronized (Mac.class) {
                        focused = line.startsWith("focus 1");
                        flush();
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("ime: " + e);
        }
        System.out.println("ime: disconnected");
    }

    public static void display(SocketChannel peer) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                input(peer), StandardCharsets.US_ASCII))) {
            OutputStream out = output(peer);
            for (String line; (line = in.readLine()) != null; ) {
                String[] part = line.split(" ");
                if (line.startsWith("share file ")) {
                    Path file = Path.of(text(part[2]));
                    System.out.println("share file " + text(part[3]) + " " + text(part[4]) + " "
                            + (Files.isRegularFile(file) ? Files.size(file) + " bytes" : "missing")
                            + " at " + file);
                } else if (line.startsWith("share url ") || line.startsWith("share text ")) {
                    System.out.println("share " + part[1] + " " + text(part[2]));
                } else if (line.startsWith("capture pick ")) {
                    String path = text(part[2]);
                    System.out.println("capture pick " + path + " " + text(part[3]));
                    out.write(("capture ok " + width + " " + height + "\n").getBytes(StandardCharsets.US_ASCII));
                    new Thread(() -> frames(path, out)).start();
                } else {
                    System.out.println("display: " + line);
                }
            }
        } catch (IOException e) {
            System.out.println("display: " + e);
        }
    }

    /** Writes frames into the region at path, telling the phone "f" after each. */
    static void frames(String path, OutputStream out) {
        int sent = 0;
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            long size = 32 + (long) width * height * 4;
            file.setLength(size);
            MappedByteBuffer map = file.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, size);
            map.order(ByteOrder.LITTLE_ENDIAN);
            map.putInt(0, 0x50414341);
            for (long n = 1; n <= frames; n++) {
                map.putLong(16, 2 * n - 1);   // odd while the frame is written
                for (int p = 0; p < width * height; p++) {
                    map.putInt(32 + 4 * p, (int) (0xff000000L | (n * 40 + p) & 0xffffff));
                }
                map.putLong(16, 2 * n);
                out.write("f\n".getBytes(StandardCharsets.US_ASCII));
                sent++;
                Thread.sleep(1000 / fps);
            }
            out.write("capture stop\n".getBytes(StandardCharsets.US_ASCII));
        } catch (IOException | InterruptedException e) {
            System.out.println("capture: " + e);
        }
        System.out.println("capture: " + sent + " frames sent");
    }
}
