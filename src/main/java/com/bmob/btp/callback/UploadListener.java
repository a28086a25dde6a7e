/*
 * UploadCommand sends onProgress below 100 after each block, then the success with the server's
 * name and url.
 */
package com.bmob.btp.callback;

public interface UploadListener extends BaseListener {

	void onSuccess(String fileName, String url);

	void onProgress(int progress);

}
