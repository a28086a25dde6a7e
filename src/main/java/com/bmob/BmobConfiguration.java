package com.bmob;

import android.content.Context;

import com.bmob.utils.FileUtils;

import java.io.File;

import cache.DiskCache;

/**
 * Holds the disk cache used for the library's cache, download and thumbnail folders; build it
 * through Builder.
 */
public final class BmobConfiguration {

	public final DiskCache disCache;

	private BmobConfiguration(Builder builder) {
		this.disCache = builder.disCache;
	}

	public static BmobConfiguration createDefault(Context context) {
		return new Builder(context).build();
	}

	public static class Builder {

		private Context appContext;
		private DiskCache disCache = null;

		public Builder(Context context) {
			// Keeps the application context, so the configuration does not hold on to the context
			// passed in.
			appContext = context.getApplicationContext();
		}

		public BmobConfiguration build() {
			// A directory set through customExternalCacheDir before build() is kept; only
			// otherwise is the default "BmobCache" folder used.
			if (disCache == null) {
				File externalCacheDir = FileUtils.getCacheRoot(appContext, false);
				File file = new File(externalCacheDir, "BmobCache");
				// falls back to the cache root when the sub directory cannot be created
				if (file.exists() || file.mkdir())
					externalCacheDir = file;
				disCache = new DiskCache(new File(externalCacheDir.getAbsolutePath()));
			}
			return new BmobConfiguration(this);
		}

		/**
		 * Sets a custom cache directory inside the external cache directory.
		 * 
		 * @param defaultPath
		 *            Name of the directory that will be created in the external cache directory
		 */
		public Builder customExternalCacheDir(String defaultPath) {
			File externalCacheDir = FileUtils.getExternalCacheDir(appContext);
			File file = new File(externalCacheDir, defaultPath);
			// The result of mkdir is not checked here; the cache gets this path either way.
			if (!file.exists())
				file.mkdir();
			externalCacheDir = file;
			disCache = new DiskCache(new File(externalCacheDir.getAbsolutePath()));
			return this;
		}

	}

}
