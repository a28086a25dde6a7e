/*
 * Receives the text of a business data answer, for sub-types 2 and 3.
 */
package com.bmob.btp.callback;

public interface CommandListener extends BaseListener {

	void onSuccess(String result);

}
