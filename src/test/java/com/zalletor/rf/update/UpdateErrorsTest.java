/*
 * Covers two ways the update can fail. With no update server, checkVersion returns false. In the
 * second case, the server at first offers version 2, so checkVersion returns true. The server is
 * then restarted offering version 3, and a download started afterwards ends in the failure
 * notification. Updates.stop runs after each test to end whatever server was started.
 */
package com.zalletor.rf.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.zalletor.rf.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The update's error paths: no server to ask, and a package gone from the server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateErrorsTest {

	@After
	public void stop() throws Exception {
		Updates.stop();
	}

	@Test
	public void noServerMeansNoUpdate() {
		// No Updates.server call precedes this, so the version check has nothing to reach.
		assertFalse(new UpdateApkManager(RuntimeEnvironment.getApplication()).checkVersion());
	}

	@Test
	public void packageGoneFromTheServerEndsInTheFailureNotification() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Updates.server("2");
		assertTrue(new UpdateApkManager(app).checkVersion());
		Updates.server("3");
		// Marked as mounted so that the download runs far enough to ask the server for its
		// package.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new ThreadDownLoad(app).start();
		assertTrue(Phone.waitFor(() -> Updates.notified("Download failed"), 30000));
		// 4 is the flag left after this failure; UpdateNowTest expects 3 after a complete
		// download.
		assertEquals(4, Updates.downloadFlag());
	}
}
