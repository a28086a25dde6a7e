/*
 * BusinessDataCommand calls onSuccess with the server thumbnail's name and url.
 */
package com.bmob.btp.callback;

public interface ThumbnailListener extends BaseListener {

	void onSuccess(String thumbnailName, String thumbnailUrl);

}
