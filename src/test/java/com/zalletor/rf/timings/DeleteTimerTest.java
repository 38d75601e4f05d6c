/*
 * Deletes a timer from the list by long press and confirming in the dialog that follows. Two
 * timers are added first: the Home scene at once on next year's date, then the Hall dimmer weekly
 * on Monday. The first long press removes the scene timer and leaves the dimmer timer in row 0.
 * With the gateway stopped, the second press fails, and the remaining timer stays stored.
 */
package com.zalletor.rf.timings;

import static com.zalletor.rf.timings.Timers.*;
import static org.junit.Assert.assertEquals;

import com.zalletor.rf.Phone;
import com.zalletor.rf.dao.CrontabDao;
import com.zalletor.rf.xuanhuakjactivitys.R;
import com.zalletor.rf.xuanhuakjactivitys.TimingsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Delete a timer by long press, and the failure when the gateway does not answer. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTimerTest {

	@Test
	public void deleteByLongPressAndFailWhenTheGatewayIsGone() throws Exception {
		list();
		add("Trip", 9, false);
		add("Wake", 2, true, "monday");

		Phone.act("longrow crontab_lv 0");
		// The confirm button is found by its label, read from the app's string resources.
		assertEquals(s(R.string.delete_crontab_success), toast("click " + s(R.string.delete_gateway_ok)));
		assertEquals(1, new CrontabDao(app()).selAllCrontab().size());
		assertEquals("a long press opens no editor", TimingsListActivity.class, Phone.top().getClass());
		// the remaining dimmer timer takes the recycled scene row
		row(0, "Hall dimmer", R.drawable.open, null, "Mon ");

		Phone.stopGateway();
		try {
			Phone.act("longrow crontab_lv 0");
			assertEquals(s(R.string.fail), toast("click " + s(R.string.delete_gateway_ok)));
			// The stored row is read back by name to show the failed delete removed nothing
			// locally.
			assertEquals("Wake", new CrontabDao(app()).selAllCrontab().get(0).getName());
		} finally {
			Phone.freshGateway();
		}
	}
}
