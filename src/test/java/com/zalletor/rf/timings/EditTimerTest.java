/*
 * Opens timers in CrontabModifyActivity and checks that each screen shows what was stored. It also
 * checks that a save with no change is refused and that the changes are stored. Both timers are
 * added with the same hour swipe, so the first timer's stored hour is used for both displays. The
 * dimmer timer is toggled from on to off. The once-only scene timer becomes weekly on Wednesday.
 * The list row is checked, and the dimmer timer is reopened to show the stored off state.
 */
package com.zalletor.rf.timings;

import static com.zalletor.rf.timings.Timers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Checkable;

import com.zalletor.rf.Phone;
import com.zalletor.rf.bo.Crontab;
import com.zalletor.rf.dao.CrontabDao;
import com.zalletor.rf.utils.DateUtil;
import com.zalletor.rf.xuanhuakjactivitys.CrontabModifyActivity;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Edit a timer: its fields shown as stored, an unchanged save refused, then changes saved. */
@RunWith(RobolectricTestRunner.class)
public class EditTimerTest {

	@Test
	public void editShowsATimerAsStoredAndSavesTheChange() {
		list();
		add("Wake", 2, true, "monday", "wednesday");
		add("Trip", 9, false);
		// The once-only timer was set to 1 January of next year by Timers.time.
		int year = DateUtil.getYear() + 1;
		// Read from the first timer, but expected in both rows: both were set by the same hour
		// swipe.
		int hour = new CrontabDao(app()).selAllCrontab().get(0).getHour();

		open(CrontabModifyActivity.class, "row crontab_lv 0");
		assertEquals("Wake", text("crontab_editname_et"));
		assertEquals("Hall dimmer", text("crontab_device_select_btn"));
		assertEquals(s(R.string.crontab_status_open), text("crontab_status_select_bt"));
		assertEquals(String.format("%02d:00:00", hour), text("crontab_time_select_bt"));
		act("click crontab_time_select_bt");
		// Of the seven days and the single-once box, only Monday and Wednesday may be ticked, as
		// added.
		for (String day : new String[] {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "singleOnce"}) {
			assertEquals(day, day.equals("monday") || day.equals("wednesday"), ((Checkable) Phone.find(day, -1)).isChecked());
		}
		act("click close");
		// Opening and closing the time popup without ticking anything counts as no change.
		assertEquals(s(R.string.crontab_didnot_modify), toast("click banner_add_ib"));
		act("click crontab_status_openclose_bt");
		saved(R.string.modify_crontab_success);

		open(CrontabModifyActivity.class, "row crontab_lv 1");
		assertEquals("Home", text("crontab_device_select_btn"));
		assertEquals(s(R.string.scene_ctl), text("crontab_status_select_bt"));
		// The edit screen shows a once-only time as year-01-01 hh:00:00, unlike the list's
		// year:1:1 form in ListTimersTest.
		assertEquals(String.format("%d-01-01 %02d:00:00", year, hour), text("crontab_time_select_bt"));
		act("click arrow_time");
		assertTrue(((Checkable) Phone.find("singleOnce", -1)).isChecked());
		// Ticking a day is what turns the timer from once-only to weekly; singleOnce is not
		// clicked.
		act("click wednesday", "click close");
		saved(R.string.modify_crontab_success);

		List<Crontab> timers = new CrontabDao(app()).selAllCrontab();
		// After the toggle the dimmer's data is 3, and its week is still the 0x85 of the add.
		assertEquals(3, timers.get(0).getData());
		assertEquals(0x85, timers.get(0).getWeek());
		// The once-only week of 1 is replaced by the Wednesday value; AddTimerTest's
		// Monday-and-Wednesday value shares the same 0x80 and 0x04 bits.
		assertEquals(0x80 | 0x04, timers.get(1).getWeek());
		// Image 0: a scene timer shows no on/off image, and its time now has no date.
		row(1, "Home", 0, String.format("%02d:00:00", hour), "Wed ");

		// The light's timer, now stored as off, opens as off and so is not changed by a save.
		open(CrontabModifyActivity.class, "row crontab_lv 0");
		assertEquals(s(R.string.crontab_status_close), text("crontab_status_select_bt"));
		assertEquals(s(R.string.crontab_didnot_modify), toast("click banner_add_ib"));
	}
}
