/*
 * Uploads files to the TransferServer through BmobProFile and compares what the server stored with
 * the original bytes. It covers block progress, a repeated upload, a changed file, missing and
 * oversized files, and a batch of three files. upload wraps the listener wait, and stored reads
 * the file back from the server's folder.
 */
package com.bmob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bmob.btp.callback.UploadBatchListener;
import com.bmob.btp.file.BTPFileResponse;

import constants.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UploadTest extends ServerTest {

	private Recorder upload(File file) {
		Recorder recorder = new Recorder();
		bmobProFile.upload(file.getAbsolutePath(), recorder);
		await(recorder::done);
		return recorder;
	}

	private byte[] stored(String name) throws IOException {
		// The server keeps each complete upload in its folder under the name it reports.
		return Files.readAllBytes(new File(folder.getRoot(), "server/" + name).toPath());
	}

	@Test
	public void uploadsInBlocksAndRecordsIt() throws IOException {
		File file = newFile("a.txt", 20000);
		Recorder recorder = upload(file);
		assertEquals(0, recorder.error);
		// The server's 8192-byte blocks send 8192, 16384 and 20000 of 20000 bytes, which is 40.96,
		// 81.92 and 100 percent, truncated to 40, 81 and 100.
		assertEquals(List.of(40, 81, 100), recorder.progress);
		String name = recorder.success[0];
		assertTrue(name, name.endsWith(".txt"));
		// The url must carry the server's port and the stored name.
		assertTrue(recorder.success[1], recorder.success[1].endsWith(":" + server.getPort() + "/" + name));
		assertArrayEquals(Files.readAllBytes(file.toPath()), stored(name));

		// Uploading an unchanged file again returns SDK_ERROR_FILE_UPLOADED in the response, and
		// the listener still gets success with the name from the first upload.
		BTPFileResponse again = bmobProFile.upload(file.getAbsolutePath(), recorder = new Recorder());
		await(recorder::done);
		assertEquals(ErrorCode.SDK_ERROR_FILE_UPLOADED.getValue(), again.getStatusCode());
		assertEquals(name, recorder.success[0]);

		// a changed file goes again, under the name it has on the server
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		recorder = upload(file);
		assertEquals(name, recorder.success[0]);
		assertArrayEquals(new byte[] {1, 2, 3}, stored(name));
	}

	@Test
	public void aMissingOrTooLargeFileIsNotSent() throws IOException {
		assertEquals(ErrorCode.SDK_ERROR_FILE_NOT_EXIST.getValue(), upload(new File(folder.getRoot(), "none")).error);
		// A null path gives a response that reports no existing file.
		assertFalse(bmobProFile.upload(null, new Recorder()).isExists());
		// the limit as stored, and as the server sends it again after the next handshake
		server.fileLimit = 100;
		settings.setValue("userFileLimit", "100");
		Recorder recorder = upload(newFile("big.txt", 101));
		// 101 bytes is one over the limit of 100, so the upload ends with
		// SDK_ERROR_FILE_SIZE_LIMIT and never reports success.
		assertEquals(ErrorCode.SDK_ERROR_FILE_SIZE_LIMIT.getValue(), recorder.error);
		assertNull(recorder.success);
	}

	@Test
	public void uploadsABatchOneAfterAnother() throws IOException {
		String[] paths = new String[3];
		for (int i = 0; i < paths.length; i++) {
			// Files of 100, 200 and 300 bytes, each with its own contents.
			paths[i] = newFile(i + ".txt", 100 * (i + 1)).getAbsolutePath();
		}
		final List<String> finished = new ArrayList<>();
		final List<Integer> totals = new ArrayList<>();
		final String[][] names = new String[1][];
		final int[] error = new int[1];
		UploadBatchListener listener = new UploadBatchListener() {

			@Override
			public void onSuccess(boolean isFinish, String[] fileNames, String[] urls) {
				// Records whether the batch is finished, and whether the name slot of the file
				// just done, indexed by the count of earlier calls, is already filled in.
				finished.add(isFinish + ":" + (fileNames[finished.size()] != null));
				// Keeps the latest names array, which after the last call holds every stored name.
				names[0] = fileNames;
			}

			@Override
			public void onProgress(int curIndex, int curPercent, int total, int totalPercent) {
				totals.add(totalPercent);
			}

			@Override
			public void onError(int statuscode, String errormsg) {
				error[0] = statuscode;
			}
		};
		bmobProFile.uploadBatch(paths, listener);
		await(() -> finished.size() == 3);
		assertEquals(List.of("false:true", "false:true", "true:true"), finished);
		// Three files, each under one 8192-byte block, each add a third of the total: 33, 66 and
		// then 100, with truncation.
		assertEquals(List.of(33, 66, 100), totals);
		for (int i = 0; i < paths.length; i++) {
			assertArrayEquals(Files.readAllBytes(new File(paths[i]).toPath()), stored(names[0][i]));
		}
		// An empty batch is rejected at once, with no await, as SDK_ERROR_FILE_NOT_EXIST.
		bmobProFile.uploadBatch(new String[0], listener);
		assertEquals(ErrorCode.SDK_ERROR_FILE_NOT_EXIST.getValue(), error[0]);
	}

}
