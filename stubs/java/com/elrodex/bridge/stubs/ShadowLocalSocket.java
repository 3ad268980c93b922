/*
 * Stand-in for the device's abstract local sockets: a Robolectric shadow of android.net.LocalSocket
 * that connects the name (elrodex-display, elrodex-ime) to a Unix-domain socket file of that name
 * in one folder, so a separate program (stubs/mac) can be the peer. The folder is the setting
 * elrodex.sockets (system property or ELRODEX_SOCKETS), by default elrodex-sockets under the temp
 * folder.
 */
package com.elrodex.bridge.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    SocketChannel channel;

    /** The folder the socket files live in. */
    public static Path folder() {
        String dir = System.getProperty("elrodex.sockets", System.getenv("ELRODEX_SOCKETS"));
        return dir != null ? Path.of(dir)
                : Path.of(System.getProperty("java.io.tmpdir"), "elrodex-sockets");
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(folder().resolve(endpoint.getName())));
    }

    /** Streams of its own: the JDK's channel streams block a write while another thread reads. */
    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (channel == null) throw new IOException("socket not connected");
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

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (channel == null) throw new IOException("socket not connected");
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

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
    }
}
