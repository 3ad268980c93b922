/*
 * Stand-in for the device's abstract local sockets: a Robolectric shadow of android.net.LocalSocket
 * that connects the name (elrodex-display, elrodex-ime) to a Unix-domain socket file of that name
 * in one folder (Mac.folder), so a separate program (stubs/mac) can be the peer. The peer's
 * credentials are those of the user who bound the name, so a peer run by a user with a uid under
 * 10000 counts as a system process.
 */
package com.elrodex.bridge.stubs;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    SocketChannel channel;
    Path file;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        file = Mac.folder().resolve(endpoint.getName());
        channel = SocketChannel.open(UnixDomainSocketAddress.of(file));
    }

    /** The peer is whoever bound the name: the uid and gid owning its socket file (no pid). */
    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        if (channel == null) throw new IOException("socket not connected");
        return new Credentials(0, (Integer) Files.getAttribute(file, "unix:uid"),
                (Integer) Files.getAttribute(file, "unix:gid"));
    }

    /** Streams of its own: the JDK's channel streams block a write while another thread reads. */
    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (channel == null) throw new IOException("socket not connected");
        return Mac.input(channel);
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (channel == null) throw new IOException("socket not connected");
        return Mac.output(channel);
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
    }
}
