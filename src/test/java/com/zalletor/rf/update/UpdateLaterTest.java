/*
 * Offers a newer version (3) on the main screen and presses Later in the update dialog. The dialog
 * must close, leaving only the main screen's window. No download notification may appear, and the
 * main screen must stay on top.
 */
package com.zalletor.rf.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A newer version: "later" closes the dialog and nothing is downloaded. */
@RunWith(RobolectricTestRunner.class)
public class UpdateLaterTest {

	@After
	public void stop() throws Exception {
		Updates.stop();
	}

	@Test
	public void newerVersionLaterClosesTheDialog() throws Exception {
		Updates.mainScreen("3", true);
		Phone.act("click Later");
		// One window left means the dialog has gone and only the main screen's own window remains.
		assertTrue(Phone.waitFor(() -> Phone.windows().size() == 1, 30000));
		// The extra second gives any download a declined dialog might start time to post its
		// notification.
		Phone.idle(1000);
		assertNull(Updates.notification());
		assertEquals(MainActivity.class, Phone.top().getClass());
	}
}
