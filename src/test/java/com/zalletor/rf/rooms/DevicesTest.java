package com.zalletor.rf.rooms;

import static com.zalletor.rf.rooms.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalletor.rf.Phone;
import com.zalletor.rf.dao.DeviceInfoDao;
import com.zalletor.rf.xuanhuakjactivitys.DeviceAddActivity;
import com.zalletor.rf.xuanhuakjactivitys.DeviceModifyActivity;
import com.zalletor.rf.xuanhuakjactivitys.DevicesListActivity;
import com.zalletor.rf.xuanhuakjactivitys.RoomActivity;
import com.zalletor.rf.xuanhuakjactivitys.RoomsListActivity;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.ArrayList;


/** Devices of a room are listed, added, edited, moved and deleted, against the gateway stand-in. One class a test: the app keeps its socket and its reply handler in statics, so a JVM logs in with one application only. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	@Test
	public void devicesAreAddedEditedMovedAndDeleted() {
		Phone.freshGateway();
		Phone.loginLan();
		open(RoomsListActivity.class);
		act("click add_ib", RoomActivity.class);
		save("Kitchen", RoomsListActivity.class);
		act("click add_ib", RoomActivity.class);
		save("Study", RoomsListActivity.class);
		open(DevicesListActivity.class);
		chooseRoom(2);
		act("click addDevice_ib", DeviceAddActivity.class);
		// Saving before a room is picked is refused with a prompt to pick one.
		save("Lamp", R.string.pleaseSelectRoom);
		Phone.act("click Kitchen");
		Phone.act("click showLeftDevice_ib"); // from the socket to the light
		// The space in the name is refused as an illegal character.
		save("Desk lamp", R.string.nameIllegalCharacter);
		// The window count before the test step lets the wait below tell when its popup has gone.
		int windows = Phone.windows().size();
		Phone.act("click next_btn");
		assertTrue("the test step's popup closes on the gateway's answer", Phone.waitFor(() -> Phone.windows().size() == windows, 5000));
		save("Lamp", DevicesListActivity.class);
		assertEquals(Arrays.asList("Lamp"), rows("devices_lv", R.id.deviceName_tv));
		act("click addDevice_ib", DeviceAddActivity.class);
		Phone.act("click Study");
		Phone.act("click 普通灯光"); // a tap on the cell's text: from the socket to the light
		save("Bulb", DevicesListActivity.class);
		assertTrue(new DeviceInfoDao(RuntimeEnvironment.getApplication()).queryDeviceInfoByDeviceType(1).stream()
				.anyMatch(d -> d.getDeviceName().trim().equals("Bulb")));

		// Saving the unchanged name is refused; picking Study and renaming moves the device there,
		// leaving Kitchen empty.
		act("row devices_lv 0", DeviceModifyActivity.class);
		save("Lamp", R.string.deviceNotModify);
		Phone.act("click Study");
		save("Desk_lamp", DevicesListActivity.class);
		assertEquals(new ArrayList<String>(), rows("devices_lv", R.id.deviceName_tv));
		chooseRoom(3);
		List<String> study = rows("devices_lv", R.id.deviceName_tv);
		// Sorted because the test does not rely on the list's order.
		assertEquals(Arrays.asList("Bulb", "Desk_lamp"), study.stream().sorted().collect(Collectors.toList()));

		// The long press targets Bulb by its position in the unsorted list.
		Phone.act("longrow devices_lv " + study.indexOf("Bulb"));
		Phone.idle(500);
		assertEquals("a long press opens no editor", DevicesListActivity.class, Phone.top().getClass());
		confirmDelete();
		assertTrue(Phone.waitFor(() -> rows("devices_lv", R.id.deviceName_tv).size() == 1, 10000));
		assertEquals(text(R.string.del_success), lastToast());

		// After a fresh install the rows come from the gateway, so Desk_lamp must be in Study
		// only.
		freshInstallLogin();
		open(DevicesListActivity.class);
		chooseRoom(3);
		assertEquals(Arrays.asList("Desk_lamp"), rows("devices_lv", R.id.deviceName_tv));
		chooseRoom(2);
		assertEquals(new ArrayList<String>(), rows("devices_lv", R.id.deviceName_tv));
		assertTrue(new DeviceInfoDao(RuntimeEnvironment.getApplication()).queryDeviceInfoByDeviceType(1).stream()
				.anyMatch(d -> d.getDeviceName().trim().equals("Desk_lamp")));
	}
}
