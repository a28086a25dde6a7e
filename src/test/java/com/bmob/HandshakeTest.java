/*
 * Checks the handshake the library runs against the TransferServer that ServerTest starts. It
 * covers the settings stored by initAppKey's own connection, a full two-step handshake, the first
 * step failing on a wrong key or a closed server, and the addresses and ping report stored along
 * the way. The listener only copies each callback's status code into a field. The tests then idle
 * the main looper with await until that field turns nonzero, so 0 means the callback has not run
 * yet.
 */
package com.bmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bmob.btp.callback.ShakeHandListener;

import constants.ErrorCode;

import java.io.IOException;

import org.junit.Test;

import socket.SocketClient;

public class HandshakeTest extends ServerTest {

	/**
	 * Written by the listener on the main looper and read after await returns.
	 */
	private int oneHands;
	private int twoHands;

	private final ShakeHandListener listener = new ShakeHandListener() {

		@Override
		public void onOneHands(int status_code, String error_msg) {
			oneHands = status_code;
		}

		@Override
		public void onTwoHands(SocketClient client, int status_code, String error_msg) {
			twoHands = status_code;
		}
	};

	@Test
	public void initAppKeyKeepsTheKeyAndStoresTheUserSettings() {
		// These values come from the server's sub type 0 answer, so each one must match a public
		// field of server.
		assertEquals(KEY, settings.getValue("appkey", ""));
		assertEquals(String.valueOf(server.fileLimit), settings.getValue("userFileLimit", ""));
		assertEquals(server.dns, settings.getValue("userDns", ""));
		assertEquals(server.scaleModels, settings.getValue("userScaleModels", ""));
	}

	@Test
	public void connectShakesHandsTwice() {
		bmobProFile.connectSocket(listener);
		await(() -> twoHands != 0);
		assertEquals(ErrorCode.Success.getValue(), twoHands);
	}

	@Test
	public void aWrongKeyOrNoServerEndsAtTheFirstHandshake() throws IOException {
		// The server compares the MD5 of its own key with the key in the first handshake body, so
		// a different key gets BAD_APP_KEY and the second step never runs, leaving twoHands at 0.
		BmobPro.getInstance(context).initAppKey("wrong-key");
		bmobProFile.connectSocket(listener);
		await(() -> oneHands != 0);
		assertEquals(ErrorCode.ERROR_APP_KEY.getValue(), oneHands);
		assertEquals(0, twoHands);

		// Closing the server closes its listening socket and every open connection, so the next
		// connect fails before any handshake; oneHands is reset so the wait sees the new code.
		server.close();
		oneHands = 0;
		bmobProFile.connectSocket(listener);
		await(() -> oneHands != 0);
		assertEquals(ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL.getValue(), oneHands);
	}

	@Test
	public void theServerAddressesAreStoredAndProbed() {
		// initAppKey connected to "localhost"; the type 0 address the server sent took its place
		assertEquals(server.host, settings.getValue("extra_ip", ""));
		assertEquals(String.valueOf(server.getPort()), settings.getValue("extra_port", ""));
		assertEquals("127.0.0.1", settings.getValue("network_ip", ""));
		// The first ping report, which ServerTest already waited for; it must name a count of 3
		// and the probed address.
		String report = server.pings.get(0);
		assertTrue(report, report.contains("\"count\":3") && report.contains("\"ip\":\"127.0.0.1\""));
	}

}
