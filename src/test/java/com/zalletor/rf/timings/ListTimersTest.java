/*
 * Checks the timer list's rows for three timers added in order. The first is the Hall dimmer, on,
 * Monday and Wednesday. The second is the Home scene, once on next year's date. The third is the
 * Hall curtain, off, Saturday.
 */
package com.zalletor.rf.timings;

import static com.zalletor.rf.timings.Timers.*;

import com.zalletor.rf.dao.CrontabDao;
import com.zalletor.rf.utils.DateUtil;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The timer list: target, on/off action, time and days of each timer. */
@RunWith(RobolectricTestRunner.class)
public class ListTimersTest {

	@Test
	public void listShowsTargetActionTimeAndDays() {
		list();
		add("Wake", 2, true, "monday", "wednesday");
		add("Trip", 9, false);
		add("Shade", 4, false, "saturday");

		// Every timer got the same hour swipe, so the first one's stored hour fits all three rows.
		int hour = new CrontabDao(app()).selAllCrontab().get(0).getHour();
		row(0, "Hall dimmer", R.drawable.open, String.format("%02d:00:00", hour), "Mon Wed ");
		// A once-only row shows year:1:1 before the time, the single-once text as its days, and no
		// on/off image.
		row(1, "Home", 0, DateUtil.getYear() + 1 + ":1:1 " + String.format("%02d:00:00", hour), s(R.string.single_once));
		row(2, "Hall curtain", R.drawable.close, String.format("%02d:00:00", hour), "Sat ");
	}
}
