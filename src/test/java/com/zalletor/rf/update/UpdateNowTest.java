/*
 * Offers version 2 on the main screen and accepts the update dialog with its positive button. The
 * download is followed through its notifications until one says it is complete. The text shown
 * along the way must include the full byte count at 100%. The saved package is then checked by
 * size and leading text under the download directory, along with the download flag, and no dialog
 * may remain.
 */
package com.zalletor.rf.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zalletor.rf.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** A newer version: the main screen's check shows its note; "update now" downloads it with a progress notification. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNowTest {

	@After
	public void stop() throws Exception {
		Updates.stop();
	}

	@Test
	public void newerVersionUpdateNowDownloadsWithProgressNotification() throws Exception {
		Updates.mainScreen("2", true);
		Phone.act("click android:button1");
		assertTrue(Phone.screen(), Phone.waitFor(() -> Updates.notified("Download complete"), 30000));
		StringBuilder shown = new StringBuilder();
		Phone.notifications(shown);
		// Every notification text shown is collected into one string, so the final 100% line is
		// found wherever it appears.
		assertTrue(shown.toString(), shown.toString().contains("262144/262144 100%"));
		// The file name carries the version number the server offered.
		File apk = new File(Environment.getExternalStorageDirectory(), Global.downloadDir + "rfhome_v2.apk");
		assertEquals(262144, apk.length());
		assertTrue(new String(Files.readAllBytes(apk.toPath())).startsWith("Stand-in for the RF Home update package, version 2"));
		assertEquals(3, Updates.downloadFlag());
		// Only the main screen's window remains once the dialog has closed.
		assertEquals(1, Phone.windows().size());
	}
}
