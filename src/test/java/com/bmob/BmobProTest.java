/*
 * Tests BmobPro's cache handling: which folder the configuration picks, the download and thumbnail
 * folders made inside it, how the cache size is summed and formatted, and that clearCache also
 * empties the records in TransferDatabase. context comes from LibraryTest.
 */
package com.bmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import db.TransferDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class BmobProTest extends LibraryTest {

	@Test
	public void configures() {
		BmobPro bmobPro = BmobPro.getInstance(context);
		// By default the cache is a BmobCache folder under the app's internal cache dir.
		assertEquals(new File(context.getCacheDir(), "BmobCache").getAbsolutePath(), bmobPro.getCacheDir());
		bmobPro.initConfig(new BmobConfiguration.Builder(context).customExternalCacheDir("x").build());
		// customExternalCacheDir puts the folder under the external cache dir, and initConfig
		// creates it.
		assertEquals(new File(context.getExternalCacheDir(), "x").getAbsolutePath(), bmobPro.getCacheDir());
		assertTrue(new File(bmobPro.getCacheDir()).isDirectory());
		// Going back to the default configuration restores the internal folder.
		bmobPro.initConfig(BmobConfiguration.createDefault(context));
		assertEquals(new File(context.getCacheDir(), "BmobCache").getAbsolutePath(), bmobPro.getCacheDir());
		// A null configuration is rejected rather than ignored.
		assertThrows(IllegalArgumentException.class, () -> bmobPro.initConfig(null));
	}

	@Test
	public void cacheFolders() {
		BmobPro bmobPro = BmobPro.getInstance(context);
		File download = new File(bmobPro.getCacheDir(), "download");
		File thumbnail = new File(bmobPro.getCacheDir(), "thumbnail");
		assertEquals(download.getAbsolutePath(), bmobPro.getCacheDownloadDir());
		assertEquals(thumbnail.getAbsolutePath(), bmobPro.getCacheThumbnailDir());
		assertTrue(download.isDirectory() && thumbnail.isDirectory());
		// getThumbnail only builds a path in the thumbnail folder; the file need not exist.
		assertEquals(new File(thumbnail, "a.png"), bmobPro.getThumbnail("a.png"));
	}

	@Test
	public void cacheSizeAndClearing() throws IOException {
		BmobPro bmobPro = BmobPro.getInstance(context);
		// An empty cache formats as "0B".
		assertEquals("0B", bmobPro.getCacheFormatSize());
		Files.write(new File(bmobPro.getCacheDownloadDir(), "a").toPath(), new byte[1000]);
		Files.write(new File(bmobPro.getCacheThumbnailDir(), "b").toPath(), new byte[536]);
		assertEquals(1536, bmobPro.getCacheFileSize());
		// 1000 + 536 = 1536 bytes, and 1536 / 1024 = 1.5, shown with two decimals and K.
		assertEquals("1.50K", bmobPro.getCacheFormatSize());
		TransferDatabase database = TransferDatabase.getInstance(context);
		database.saveUpload("/a", 1, "a", "url");
		database.saveDownload("b", 1, "/b");
		bmobPro.clearCache();
		assertEquals(0, bmobPro.getCacheFileSize());
		assertFalse(database.isUploaded("/a"));
		// clearCache removes the files in both folders and the rows in both tables.
		assertFalse(database.isDownloaded("b"));
	}

}
