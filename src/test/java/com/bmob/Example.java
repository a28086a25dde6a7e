/*
 * Walks an app through the library. It points the extra address settings at a local
 * TransferServer, initialises with the app key and waits for the scale models to be stored. It
 * then uploads a text file, downloads it by the name the upload returned, makes a mode 1 thumbnail
 * of a PNG and prints the cache size.
 */
package com.bmob;

import static com.bmob.LibraryTest.await;

import android.content.Context;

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
 * host: mvn -q test -Dtest=Example. Its listeners are the tests' Recorder, called on the main
 * looper, which runs while await waits.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = Files.createTempDirectory("example").toFile();
		// Port 0 lets the system choose a free port, read back with getPort; the server keeps its
		// files in the server folder and accepts the same key the app passes to initAppKey.
		TransferServer server = new TransferServer(0, new File(dir, "server"), "example-key").start();
		SpUtil settings = new SpUtil(context);
		// The server's address goes into the settings before BmobPro is initialised.
		settings.setValue("extra_ip", "127.0.0.1");
		settings.setValue("extra_port", String.valueOf(server.getPort()));

		BmobPro bmobPro = BmobPro.getInstance(context);
		bmobPro.initAppKey("example-key");
		// Waits until the userScaleModels setting has a value, which the thumbnail step needs.
		await(() -> !settings.getValue("userScaleModels", "").isEmpty());
		BmobProFile bmobProFile = BmobProFile.getInstance(context);

		File text = new File(dir, "hello.txt");
		Files.write(text.toPath(), "hello, transfer server".getBytes(StandardCharsets.UTF_8));
		Recorder upload = new Recorder();
		bmobProFile.upload(text.getAbsolutePath(), upload);
		await(upload::done);
		// success[0] is the upload's name, which the download below uses.
		System.out.println("uploaded: " + upload.success[0] + " at " + upload.success[1]);

		Recorder download = new Recorder();
		bmobProFile.download(upload.success[0], download);
		await(download::done);
		System.out.println("downloaded: " + download.success[0]);

		File image = new File(dir, "photo.png");
		// A blank 640x480 PNG is enough to give the thumbnail step an image to scale.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", image);
		Recorder thumbnail = new Recorder();
		bmobProFile.getLocalThumbnail(image.getAbsolutePath(), 1, thumbnail);
		await(thumbnail::done);
		System.out.println("thumbnail: " + thumbnail.success[0]);
		System.out.println("cache: " + bmobPro.getCacheFormatSize() + " in " + bmobPro.getCacheDir());
		// Closes the server so the test leaves no listening socket behind.
		server.close();
	}

}
