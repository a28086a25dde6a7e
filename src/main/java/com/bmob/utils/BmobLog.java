/*
 * Writes info logs, tagged with the class's simple name, only while BmobPro.DEBUG_MODE is set; the
 * flag is checked on every call.
 */
package com.bmob.utils;

import android.util.Log;

import com.bmob.BmobPro;

/**
 * The library's log, quiet unless BmobPro.DEBUG_MODE.
 */
public final class BmobLog {

	public static void i(String msg) {
		i(BmobPro.class, msg);
	}

	public static void i(Class<?> tag, String msg) {
		if (BmobPro.DEBUG_MODE) {
			Log.i(tag.getSimpleName(), msg);
		}
	}

}
