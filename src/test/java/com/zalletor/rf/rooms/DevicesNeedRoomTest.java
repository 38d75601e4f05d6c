package com.zalletor.rf.rooms;

import static com.zalletor.rf.rooms.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.DevicesListActivity;
import com.zalletor.rf.xuanhuakjactivitys.RoomsListActivity;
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
		open(DevicesListActivity.class);
		Phone.act("longrow devices_lv 0");
		confirmDelete();
		assertTrue(Phone.waitFor(() -> rows("devices_lv", R.id.deviceName_tv).isEmpty(), 10000));
		open(RoomsListActivity.class);
		Phone.act("longrow rooms_lv 0");
		confirmDelete();
		assertTrue(Phone.waitFor(() -> rows("rooms_lv", R.id.roomName_tv).isEmpty(), 10000));

		open(DevicesListActivity.class);
		assertEquals(text(R.string.noDevice), lastToast());
		Phone.act("click addDevice_ib");
		assertEquals(text(R.string.noRoom), lastToast());
		assertEquals(DevicesListActivity.class, Phone.top().getClass());
	}
}
