/*
 * Reports the result of one connection attempt through a single callback.
 */
package connect;

import socket.SocketClient;

public interface ConnectCallback {

    /** ex is null and client connected, or ex says why the connection failed */
    void onConnected(Exception ex, SocketClient client);
}
