/*
 * Opens each connection on a new thread, so the caller never blocks; the connect waits at most
 * 10000 ms. The callback runs on that new thread, with the IOException and a null client on
 * failure, or a null error and a SocketClient on success. Callers must switch threads themselves
 * if they need to.
 */
package socket;

import connect.ConnectCallback;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SocketConnector {

    private static final SocketConnector instance = new SocketConnector();

    public static SocketConnector getInstance() {
        return instance;
    }

    /**
     * Connects off the calling thread and tells the callback on the connecting one.
     */
    public void connect(final String host, final int port, final ConnectCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(host, port), 10000);
                } catch (IOException e) {
                    callback.onConnected(e, null);
                    return;
                }
                // The new SocketClient has no reader yet; startTask must be called before any data
                // is received.
                callback.onConnected(null, new SocketClient(socket));
            }
        }).start();
    }
}
