/*
 * The connection a request is written to; SocketClient implements it over a socket.
 */
package net;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public interface Channel {

    boolean isOpen();

    void write(ByteBuffer buffer);

    InetSocketAddress getRemoteAddress();
}
