package com.bmob;

import static com.bmob.LibraryTest.await;

import android.content.Context;

import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.LocalThumbnailListener;
import com.bmob.btp.callback.UploadListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.SpUtil;

import stubs.TransferServer;

/**
 * What an app does with the library, against the stand-in server, with Robolectric as the Android
 * host: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	private final String[] result = new String[2];

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = Files.createTempDirectory("example").toFile();
		TransferServer server = new TransferServer(0, new File(dir, "server"), "example-key").start();
		SpUtil settings = new SpUtil(context);
		settings.setValue("extra_ip", "127.0.0.1");
		settings.setValue("extra_port", String.valueOf(server.getPort()));

		BmobPro bmobPro = BmobPro.getInstance(context);
		bmobPro.initAppKey("example-key");
		await(() -> !settings.getValue("userScaleModels", "").isEmpty());
		BmobProFile bmobProFile = BmobProFile.getInstance(context);

		File text = new File(dir, "hello.txt");
		Files.write(text.toPath(), "hello, transfer server".getBytes(StandardCharsets.UTF_8));
		bmobProFile.upload(text.getAbsolutePath(), new UploadListener() {

			@Override
			public void onSuccess(String fileName, String url) {
				result[0] = fileName;
				result[1] = url;
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public void onError(int statuscode, String errormsg) {
				result[0] = "error " + statuscode;
			}
		});
		waitForResult();
		System.out.println("uploaded: " + result[0] + " at " + result[1]);

		bmobProFile.download(result[0], new DownloadListener() {

			@Override
			public void onSuccess(String fullPath) {
				result[0] = fullPath;
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public void onError(int statuscode, String errormsg) {
				result[0] = "error " + statuscode;
			}
		});
		waitForResult();
		System.out.println("downloaded: " + result[0]);

		File image = new File(dir, "photo.png");
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", image);
		bmobProFile.getLocalThumbnail(image.getAbsolutePath(), 1, new LocalThumbnailListener() {

			@Override
			public void onSuccess(String thumbnailPath) {
				result[0] = thumbnailPath;
			}

			@Override
			public void onError(int statuscode, String errormsg) {
				result[0] = "error " + statuscode;
			}
		});
		waitForResult();
		System.out.println("thumbnail: " + result[0]);
		System.out.println("cache: " + bmobPro.getCacheFormatSize() + " in " + bmobPro.getCacheDir());
		server.close();
	}

	/** the listeners are called on the main looper, which runs while this waits */
	private void waitForResult() {
		result[0] = null;
		await(() -> result[0] != null);
	}

}
