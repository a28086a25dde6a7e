/*
 * Base for the library tests. It resets the library's static singletons before each test and gives
 * each test a temporary folder for files. await drives the Robolectric main looper while
 * background threads finish, and newFile writes test data of a given size.
 */
package com.bmob;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bmob.btp.file.DownloadFileWriter;

import db.TransferDatabase;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import p.RequestManager;
import prefs.SpUtil;

/**
 * Each test runs as a new app process: Robolectric keeps static fields from test to test, so the
 * library's singletons, which hold the previous test's context, are dropped first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The Robolectric application; settings uses it to read and preset the library's stored
	 * values, such as extra_ip or userFileLimit.
	 */
	protected final Context context = RuntimeEnvironment.getApplication();
	protected final SpUtil settings = new SpUtil(context);

	@Before
	public void newProcess() throws ReflectiveOperationException {
		// Each listed class keeps its singleton in a static field named instance, and setting that
		// field to null makes the next getInstance build a new object with this test's context.
		for (Class<?> type : new Class<?>[] {BmobPro.class, BmobProFile.class, RequestManager.class, TransferDatabase.class, DownloadFileWriter.class}) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			// The database is closed before its reference is dropped, so the previous test's open
			// handle does not outlive it.
			if (instance.get(null) instanceof TransferDatabase) {
				((TransferDatabase) instance.get(null)).close();
			}
			instance.set(null, null);
		}
		// socketClient is a separate static field, so without this the next connect could reuse
		// the last test's socket.
		BmobProFile.socketClient = null;
	}

	/** runs the main looper until the condition holds, 20 seconds at most */
	static void await(BooleanSupplier condition) {
		// When the deadline passes, fail throws and ends the loop.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Callbacks that the library posts to the main thread only run while the paused looper
			// is idled here; the short sleep lets socket and worker threads move on between
			// checks.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	File newFile(String name, int size) throws IOException {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			// Each byte depends on its position, e.g. i = 7 gives 7*31 + 1 = 218, so a block
			// written at the wrong offset shows up when contents are compared.
			data[i] = (byte) (i * 31 + i / 7);
		}
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), data);
		return file;
	}

}
