package com.zalletor.rf.rooms;

import static com.zalletor.rf.rooms.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.DevicesListActivity;
import com.zalletor.rf.xuanhuakjactivitys.SettingsActivity;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;



/** A device can be added only once a room exists. One class a test: the app keeps its socket and its reply handler in statics, so a JVM logs in with one application only. */
@RunWith(RobolectricTestRunner.class)
public class DevicesNeedRoomTest {

	@Test
	public void devicesNeedARoom() {
		Phone.freshGateway();
		Phone.loginLan();
		// A factory reset (settings, last rows) leaves the gateway and the phone with no room.
		act("click setting_btn", SettingsActivity.class);
		Phone.swipe(Phone.find("seting_select_lv", -1), 0, -600);
		Phone.act("row seting_select_lv 7");
		Phone.idle(300);
		Phone.act("type projectPwd_et 888888");
		Phone.act("click confirmReset_btn");
		assertTrue(Phone.toasted(R.string.reset_success));

		open(DevicesListActivity.class);
		assertEquals(text(R.string.noDevice), lastToast());
		Phone.act("click addDevice_ib");
		assertEquals(text(R.string.noRoom), lastToast());
		assertEquals(DevicesListActivity.class, Phone.top().getClass());
	}
}
