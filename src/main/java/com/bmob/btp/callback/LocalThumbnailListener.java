/*
 * ThumbnailTask calls onSuccess with the written thumbnail's absolute path, or calls onError.
 */
package com.bmob.btp.callback;

public interface LocalThumbnailListener extends BaseListener {

	void onSuccess(String thumbnailPath);

}
