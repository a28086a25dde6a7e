/*
 * A plain mutable result that an upload or download call returns at once, before any transfer; the
 * status code is 0 until it is set.
 */
package com.bmob.btp.file;

/**
 * What upload and download give back at once: whether the local file exists, and a status code
 * where the call ended without a transfer.
 */
public class BTPFileResponse {

	private boolean exists;
	private int statusCode;

	public boolean isExists() {
		return exists;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

}
