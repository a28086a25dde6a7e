/*
 * Base for tests that need a running TransferServer and a library that has completed initAppKey
 * against it; the server is closed after each test.
 */
package com.bmob;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;

import stubs.TransferServer;

/**
 * Starts the stand-in server, points the library at it and calls initAppKey, as an app does, then
 * waits until that connection has stored the user settings and sent its ping report.
 */
public abstract class ServerTest extends LibraryTest {

	static final String KEY = "test-app-key";

	protected TransferServer server;
	protected BmobProFile bmobProFile;

	@Before
	public void startServer() throws IOException {
		// Port 0 picks a free port; the server keeps its files in a server folder under the
		// temporary folder, which tests read back.
		server = new TransferServer(0, folder.newFolder("server"), KEY).start();
		// Stored before initAppKey so that the library's first connection goes to this server.
		settings.setValue("extra_ip", "localhost");
		settings.setValue("extra_port", String.valueOf(server.getPort()));
		BmobPro.getInstance(context).initAppKey(KEY);
		// Waits for both the stored scale models and at least one ping report, so every test
		// starts after that first connection has finished its work.
		await(() -> !settings.getValue("userScaleModels", "").isEmpty() && !server.pings.isEmpty());
		bmobProFile = BmobProFile.getInstance(context);
	}

	@After
	public void stopServer() throws IOException {
		server.close();
	}

}
