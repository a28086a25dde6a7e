/*
 * Downloads from the server that ServerTest sets up into the cache download folder. It checks the
 * bytes, the progress steps, gzip blocks, the server's not-found error, and a download that
 * continues after the connection drops. The download helper waits on the main looper until the
 * Recorder has an answer.
 */
package com.bmob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bmob.btp.file.BTPFileResponse;

import constants.ErrorCode;

import db.TransferDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class DownloadTest extends ServerTest {

	private Recorder download(String name) {
		Recorder recorder = new Recorder();
		bmobProFile.download(name, recorder);
		await(recorder::done);
		return recorder;
	}

	private byte[] onServer(String name, int size) throws IOException {
		return Files.readAllBytes(newFile("server/" + name, size).toPath());
	}

	private File local(String name) {
		return new File(BmobPro.getInstance(context).getCacheDownloadDir(), name);
	}

	@Test
	public void downloadsInBlocksIntoTheDownloadFolder() throws IOException {
		byte[] data = onServer("a.bin", 20000);
		Recorder recorder = download("a.bin");
		assertEquals(local("a.bin").getAbsolutePath(), recorder.success[0]);
		// 20000 bytes come as three blocks, so progress reads 33, 66 and 100, then one more 100
		// when the file is done.
		assertEquals(List.of(33, 66, 100, 100), recorder.progress);
		assertArrayEquals(data, Files.readAllBytes(local("a.bin").toPath()));

		BTPFileResponse again = bmobProFile.download("a.bin", recorder = new Recorder());
		await(recorder::done);
		// A second download of a finished file reports SDK_ERROR_FILE_DOWNLOADED and still gives
		// the local path.
		assertEquals(ErrorCode.SDK_ERROR_FILE_DOWNLOADED.getValue(), again.getStatusCode());
		assertEquals(local("a.bin").getAbsolutePath(), recorder.success[0]);

		local("a.bin").delete();
		// Once the local file is deleted, downloading the same name writes it again.
		download("a.bin");
		assertArrayEquals(data, Files.readAllBytes(local("a.bin").toPath()));
	}

	@Test
	public void unpacksGzipBlocks() throws IOException {
		server.gzip = true;
		byte[] data = onServer("b.bin", 20000);
		download("b.bin");
		assertArrayEquals(data, Files.readAllBytes(local("b.bin").toPath()));
	}

	@Test
	public void anUnknownNameGetsTheServersError() {
		assertEquals(ErrorCode.ERROR_FILE_NOT_FOUND.getValue(), download("none.bin").error);
	}

	@Test
	public void aCutOffDownloadContinuesFromTheBlocksWritten() throws IOException {
		byte[] data = onServer("c.bin", 40000);
		// The server closes the connection after sending two blocks.
		server.dropAfterBlocks = 2;
		Recorder cut = new Recorder();
		bmobProFile.download("c.bin", cut);
		// Waits until the reader has seen the drop and closed the socket.
		await(() -> BmobProFile.socketClient != null && !BmobProFile.socketClient.isOpen());
		// The record keeps the two blocks already written.
		assertEquals(2, TransferDatabase.getInstance(context).getDownloadBlocks("c.bin"));
		server.dropAfterBlocks = 0;
		// a new request for the name, which the record makes a continued one
		Recorder recorder = download(new String("c.bin"));
		// 40000 bytes come as five blocks; continuing from block 3 gives 60, 80 and 100, then the
		// final 100.
		assertEquals(List.of(60, 80, 100, 100), recorder.progress);
		assertArrayEquals(data, Files.readAllBytes(local("c.bin").toPath()));
		// The cut-off download's listener never gets a success.
		assertEquals(null, cut.success);
	}

}
