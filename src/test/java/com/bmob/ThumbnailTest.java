/*
 * Checks thumbnails made by the server from an uploaded image and thumbnails made locally by the
 * library. It also checks the errors for a missing file, an unknown scale mode and missing scale
 * models. Every image is a 400x300 PNG. The expected sizes follow the server's default scale
 * models, mode 1 at 100x100 and mode 2 at 300x200, scaled down to keep the aspect ratio.
 */
package com.bmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import constants.ErrorCode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ThumbnailTest extends ServerTest {

	private File image() throws IOException {
		File file = new File(folder.getRoot(), "photo.png");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	private static void assertSize(File file, int width, int height) throws IOException {
		BufferedImage image = ImageIO.read(file);
		// Comparing one WxH string shows both dimensions in the failure message.
		assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
	}

	private Recorder submit(String name, int mode) {
		Recorder recorder = new Recorder();
		bmobProFile.submitThumnailTask(name, mode, recorder);
		await(recorder::done);
		return recorder;
	}

	@Test
	public void theServerScalesAnUploadedImage() throws IOException {
		Recorder upload = new Recorder();
		bmobProFile.upload(image().getAbsolutePath(), upload);
		await(upload::done);
		// The upload's success[0] is the file's name on the server, and the thumbnail request
		// refers to the file by that name.
		Recorder recorder = submit(upload.success[0], 1);
		String name = recorder.success[0];
		assertTrue(recorder.success[1], recorder.success[1].endsWith("/" + name));
		// Mode 1 fits 400x300 into 100x100 with factor min(100/400, 100/300) = 0.25, giving
		// 100x75, written into the server folder under the returned name.
		assertSize(new File(folder.getRoot(), "server/" + name), 100, 75);

		assertEquals(ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST.getValue(), submit(upload.success[0], 9).error);
		// With no stored scale models, the error changes from an unknown mode to no scale modes at
		// all.
		settings.setValue("userScaleModels", "");
		assertEquals(ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL.getValue(), submit(upload.success[0], 1).error);
	}

	@Test
	public void aLocalThumbnailIsWrittenOnceIntoTheThumbnailFolder() throws IOException {
		String path = image().getAbsolutePath();
		Recorder recorder = new Recorder();
		bmobProFile.getLocalThumbnail(path, 2, recorder);
		await(recorder::done);
		File thumbnail = new File(recorder.success[0]);
		assertEquals(BmobPro.getInstance(context).getCacheThumbnailDir(), thumbnail.getParent());
		// Mode 2's 300x200 box fits 400x300 by a factor of 2/3, so the width of 266.7 rounds to
		// 267 and the height is 200.
		assertSize(thumbnail, 267, 200);

		Recorder again = new Recorder();
		// No await here: a thumbnail already made for the same path and mode must be reported at
		// once, with the same file.
		bmobProFile.getLocalThumbnail(path, 2, again);
		assertEquals(thumbnail.getAbsolutePath(), again.success[0]);

		bmobProFile.getLocalThumbnail(path, 2, 50, 50, recorder = new Recorder());
		await(recorder::done);
		// The given 50x50 box replaces the mode's size: the factor 50/400 = 0.125 gives 50x37.5,
		// expected as 38.
		assertSize(new File(recorder.success[0]), 50, 38);
	}

	@Test
	public void aLocalThumbnailNeedsAFileAndAKnownMode() throws IOException {
		Recorder missing = new Recorder();
		bmobProFile.getLocalThumbnail(new File(folder.getRoot(), "none.png").getPath(), 1, missing);
		Recorder unknown = new Recorder();
		bmobProFile.getLocalThumbnail(image().getAbsolutePath(), 9, unknown);
		// Both requests run at the same time, so one wait covers both.
		await(() -> missing.done() && unknown.done());
		assertEquals(ErrorCode.SDK_ERROR_FILE_NOT_EXIST.getValue(), missing.error);
		assertEquals(ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST.getValue(), unknown.error);
	}

}
