package com.zalletor.rf.timings;

import static com.zalletor.rf.timings.Timers.*;

import com.zalletor.rf.bo.DeviceInfo;
import com.zalletor.rf.dao.CrontabDao;
import com.zalletor.rf.dao.DeviceInfoDao;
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
		DeviceInfo curtain = new DeviceInfo();
		curtain.setDeviceInfoNo(3);
		curtain.setDeviceName("Blinds");
		curtain.setDeviceType(8);
		curtain.setRoomNo(1);
		new DeviceInfoDao(app()).insDeviceInfo(curtain);
		add("Wake", 1, true, "monday", "wednesday");
		add("Trip", 3, false);
		add("Shade", 2, false, "saturday");

		int hour = new CrontabDao(app()).selAllCrontab().get(0).getHour();
		row(0, "Hall light", R.drawable.open, String.format("%02d:00:00", hour), "Mon Wed ");
		row(1, "Home", 0, DateUtil.getYear() + 1 + ":1:1 " + String.format("%02d:00:00", hour), s(R.string.single_once));
		row(2, "Blinds", R.drawable.close, String.format("%02d:00:00", hour), "Sat ");
	}
}
