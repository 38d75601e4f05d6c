package com.zalletor.rf.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server has the app's own version: no dialog, and the main screen carries on. */
@RunWith(RobolectricTestRunner.class)
public class NoNewerVersionTest {

	@After
	public void stop() throws Exception {
		Updates.stop();
	}

	@Test
	public void sameVersionShowsNoDialogAndTheAppCarriesOn() throws Exception {
		Updates.mainScreen("1", false);
		// The check is over when the main screen's update thread has ended.
		assertTrue(Phone.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
				t -> t instanceof MainActivity.UpdateThread), 30000));
		assertEquals(1, Global.serverVersion);
		Phone.idle(500);
		assertEquals(Phone.screen(), 1, Phone.windows().size());
		Phone.act("click device_btn");
		assertEquals(MainActivity.class, Phone.top().getClass());
	}
}
