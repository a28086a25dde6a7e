/*
 * Hears of the handshakes: the first only on failure, the second always, with the client.
 */
package com.bmob.btp.callback;

import socket.SocketClient;

public interface ShakeHandListener extends IListener {

	void onOneHands(int status_code, String error_msg);

	void onTwoHands(SocketClient client, int status_code, String error_msg);

}
