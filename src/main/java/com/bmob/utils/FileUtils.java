/*
 * Chooses a cache root: the internal cache folder, or the external one, which falls back to
 * internal when there is no external cache directory.
 */
package com.bmob.utils;

import android.content.Context;

import java.io.File;

public final class FileUtils {

	public static File getCacheRoot(Context context, boolean preferExternal) {
		return preferExternal ? getExternalCacheDir(context) : context.getCacheDir();
	}

	/** the external cache directory, or the internal one where there is none */
	public static File getExternalCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		return dir != null ? dir : context.getCacheDir();
	}

}
