/*
 * Callbacks of a download: percent progress, then the full path of the written file.
 */
package com.bmob.btp.callback;

public interface DownloadListener extends BaseListener {

	void onSuccess(String fullPath);

	void onProgress(int progress);

}
