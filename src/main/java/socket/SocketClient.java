/*
 * Wraps a connected Socket as a Channel. Writes are synchronized so frames from several threads
 * don't interleave. startTask runs one reader thread that passes each read, copied, to the handler
 * until the stream ends or fails, then closes the socket. A failed write closes the socket too,
 * after which isOpen is false and further writes fail and close again.
 */
package socket;

import handler.DataHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.Channel;
import net.DataBlock;

/**
 * One connection to the transfer server: writes frames, and one reader thread hands what arrives
 * to a DataHandler.
 */
public class SocketClient implements Channel {

    private final Socket socket;
    private Thread reader;

    public SocketClient(Socket socket) {
        this.socket = socket;
    }

    @Override
    public boolean isOpen() {
        // isConnected stays true after close, so isClosed is what turns this false.
        return socket.isConnected() && !socket.isClosed();
    }

    /**
     * Writes the buffer's remaining bytes from a duplicate, so a kept buffer can be written again.
     * A failed write closes the connection.
     */
    @Override
    public synchronized void write(ByteBuffer buffer) {
        ByteBuffer data = buffer.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        try {
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return (InetSocketAddress) socket.getRemoteSocketAddress();
    }

    /**
     * Starts the connection's reader with this handler; a reader already running keeps its own.
     */
    public synchronized void startTask(final DataHandler handler) {
        // reader is never reset, so a connection only ever gets one reader thread.
        if (reader != null) {
            return;
        }
        reader = new Thread(new Runnable() {

            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    InputStream in = socket.getInputStream();
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // copyOf trims to count, so each block holds only this read and survives
                        // the buffer's reuse; a frame may be split across blocks, or several
                        // frames may share one, so the handler must reassemble them.
                        handler.onData(new DataBlock(Arrays.copyOf(buffer, count)));
                    }
                } catch (IOException e) {
                }
                // Closing on end of stream or on error makes isOpen false, which is how callers
                // see that the connection dropped.
                close();
            }
        });
        reader.start();
    }

    public void close() {
        try {
            // Close errors are ignored, so closing twice is harmless.
            socket.close();
        } catch (IOException e) {
        }
    }
}
