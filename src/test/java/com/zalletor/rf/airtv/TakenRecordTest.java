package com.zalletor.rf.airtv;

import static com.zalletor.rf.airtv.AirTv.*;
import static org.junit.Assert.*;

import com.zalletor.rf.Phone;
import com.zalletor.rf.dao.DeviceInfraredDao;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * When another phone has taken the record number on the gateway (tm 251), the app re-reads table 5
 * and saves the record under a free number; its own table then holds what the gateway accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class TakenRecordTest {

	@Test
	public void takenRecordNumberIsSavedUnderAFreeOne() throws Exception {
		open("air_btn", "AirActivity", "other:secret");
		DeviceInfraredDao dao = new DeviceInfraredDao(Phone.top());
		// The app's table 5 is empty, so its new record is number 1, which the gateway has by now.
		otherPhoneAdds(1, 10, "310101", 1);
		Phone.act("long powerOn_btn");
		learn();
		assertEquals("2 11 311009 2", record(dao.selectAcByDeviceInfoNo(11, "311009")));
		assertEquals("1 10 310101 1", record(dao.selDeviceInfraredByIrNo(1)));
		toast(R.string.ctrl_success, "click powerOn_btn");

		Phone.act("click Back");
		enter("tv_btn", "TvActivity");
		otherPhoneAdds(3, 11, "311010", 3);
		Phone.act("long l310105");
		learn();
		assertEquals("4 10 310105 4", record(dao.selectAcByDeviceInfoNo(10, "310105")));
		assertEquals("3 11 311010 3", record(dao.selDeviceInfraredByIrNo(3)));
		toast(R.string.ctrl_success, "click l310105");

		// With more records than one rt packet holds (72), the re-read spans two packets and ends.
		for (int no = 5; no <= 80; no++) {
			otherPhoneAdds(no, 11, String.valueOf(310100 + no), no);
		}
		Phone.act("long l310106");
		learn();
		assertEquals("81 10 310106 81", record(dao.selectAcByDeviceInfoNo(10, "310106")));
		Phone.act("click Back");
		enter("air_btn", "AirActivity");
		otherPhoneAdds(82, 10, "310182", 82);
		Phone.act("long stopFan_btn");
		learn();
		assertEquals("83 11 311011 83", record(dao.selectAcByDeviceInfoNo(11, "311011")));
	}
}
