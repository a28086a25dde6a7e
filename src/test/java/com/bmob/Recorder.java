/*
 * Records the callbacks of any transfer in plain fields, which tests read after
 * await(recorder::done).
 */
package com.bmob;

import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.LocalThumbnailListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what a transfer's listener was told.
 */
class Recorder implements UploadListener, DownloadListener, ThumbnailListener, LocalThumbnailListener {

	final List<Integer> progress = new ArrayList<>();
	/**
	 * Holds the name and url from the two-argument onSuccess, or just the path from the
	 * one-argument form; null until a success arrives.
	 */
	String[] success;
	int error;

	@Override
	public void onSuccess(String fileName, String url) {
		success = new String[] {fileName, url};
	}

	@Override
	public void onSuccess(String path) {
		success = new String[] {path};
	}

	@Override
	public void onProgress(int percent) {
		progress.add(percent);
	}

	@Override
	public void onError(int code, String msg) {
		error = code;
	}

	/**
	 * True once either outcome has arrived; this relies on every error code being nonzero.
	 */
	boolean done() {
		return success != null || error != 0;
	}

}
