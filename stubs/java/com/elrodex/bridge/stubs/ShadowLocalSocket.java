/*
 * Stand-in for the device's abstract local sockets: a Robolectric shadow of android.net.LocalSocket
 * that connects the name (elrodex-display, elrodex-ime) to a Unix-domain socket file of that name
 * in one folder (Mac.folder), so a separate program (stubs/mac) can be the peer.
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
import java.nio.channels.SocketChannel;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(Mac.folder().resolve(endpoint.getName())));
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
