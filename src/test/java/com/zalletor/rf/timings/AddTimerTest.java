/*
 * Adds timers through CrontabAddActivity and checks what CrontabDao stores. Each missing field is
 * refused in turn, with its own toast: the name, then the target, then the days. Once all are
 * filled, the save stores the weekly timer on the Hall dimmer (popup row 2). A second add makes a
 * one-date timer on scene row 10. Finally, with the gateway stopped, an add must fail without
 * storing anything or leaving its popup.
 */
package com.zalletor.rf.timings;

import static com.zalletor.rf.timings.Timers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalletor.rf.Phone;
import com.zalletor.rf.bo.Crontab;
import com.zalletor.rf.dao.CrontabDao;
import com.zalletor.rf.utils.DateUtil;
import com.zalletor.rf.xuanhuakjactivitys.CrontabAddActivity;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Add a timer over the LAN: the checks of its fields, then a weekly dimmer timer and a one-date scene timer, and an add left unanswered. */
@RunWith(RobolectricTestRunner.class)
public class AddTimerTest {

	@Test
	public void addChecksItsFieldsThenSavesAWeeklyAndAOneDateTimer() {
		list();
		open(CrontabAddActivity.class, "click banner_add_ib");
		// Each check reports only the first missing field, so the fields are filled one at a time
		// between the saves.
		assertEquals(s(R.string.timing_name_not_null), toast("click banner_add_ib"));
		act("type crontab_editname_et Wake");
		assertEquals(s(R.string.timing_device_type_must), toast("click banner_add_ib"));
		act("click crontab_device_select_btn", "row timing_device_select 2", "click crontab_status_openclose_bt");
		assertEquals(s(R.string.single_week_none), toast("click banner_add_ib"));
		time("monday", "wednesday");
		saved(R.string.create_crontab_success);
		add("Trip", 10, false);

		List<Crontab> timers = new CrontabDao(app()).selAllCrontab();
		assertEquals(2, timers.size());
		Crontab wake = timers.get(0), trip = timers.get(1);
		assertEquals(0, wake.getDeviceType());
		assertEquals(2, wake.getCmd());
		// Stored for the dimmer after the open/close toggle was pressed once.
		assertEquals(3 | 0xA0, wake.getData());
		// The week value stored for Monday and Wednesday; EditTimerTest expects the same 0x85
		// after an edit that leaves the days alone.
		assertEquals(0x80 | 0x01 | 0x04, wake.getWeek());
		// Only checked to be above zero, since the exact hour depends on the wheel swipe in
		// Timers.time.
		assertTrue(wake.getHour() > 0);
		assertEquals(13, trip.getDeviceType());
		assertEquals(2, trip.getData());
		assertEquals(1, trip.getWeek());
		// No days were given, so Timers.time chose single once and swiped the year wheel; the
		// stored year is next year's.
		assertEquals(DateUtil.getYear() + 1, trip.getYear());

		// Unanswered: the add gives up, its progress popup closed.
		Phone.stopGateway();
		try {
			open(CrontabAddActivity.class, "click banner_add_ib");
			act("type crontab_editname_et Late", "click crontab_device_select_btn", "row timing_device_select 2");
			time("monday");
			// The toast's text is not checked here; it only marks that the add has given up.
			toast("click banner_add_ib");
			assertTrue(Phone.top() instanceof CrontabAddActivity);
			noPopup();
			assertEquals(2, new CrontabDao(app()).selAllCrontab().size());
		} finally {
			// In finally so that a gateway is running again even when an assertion above fails.
			Phone.freshGateway();
		}
	}
}
