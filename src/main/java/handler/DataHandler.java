/*
 * Receives each read that a SocketClient reader thread takes from its connection.
 */
package handler;

import net.DataBlock;

public interface DataHandler {

    void onData(DataBlock block);
}
