/*
 * The base of the callbacks: every failure arrives here as a status code and a message.
 */
package com.bmob.btp.callback;

public interface BaseListener extends IListener {

	void onError(int statuscode, String errormsg);

}
