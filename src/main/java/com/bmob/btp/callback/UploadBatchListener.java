/*
 * Callbacks of a batch upload: progress per file and overall, then the names and urls.
 */
package com.bmob.btp.callback;

public interface UploadBatchListener extends BaseListener {

	void onSuccess(boolean isFinish, String[] fileNames, String[] urls);

	void onProgress(int curIndex, int curPercent, int total, int totalPercent);

}
