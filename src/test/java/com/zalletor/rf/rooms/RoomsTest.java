package com.zalletor.rf.rooms;

import static com.zalletor.rf.rooms.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalletor.rf.Phone;
import com.zalletor.rf.bo.Room;
import com.zalletor.rf.xuanhuakjactivitys.RoomActivity;
import com.zalletor.rf.xuanhuakjactivitys.RoomsListActivity;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;


/** Rooms are listed, added and renamed over the LAN, and deleted by a long press, against the gateway stand-in. One class a test: the app keeps its socket and its reply handler in statics, so a JVM logs in with one application only. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

	@Test
	public void roomsAreAddedRenamedAndDeleted() {
		Phone.freshGateway();
		Phone.loginLan();
		Room garage = new Room();
		garage.setRoomNo(3);
		garage.setName("Garage");
		otherPhoneAdds(garage, "room");
		open(RoomsListActivity.class);
		act("click add_ib", RoomActivity.class);
		save("", R.string.nameNull);
		save("abcdefghijklmnopq", R.string.nameTooLong);
		save("Living room", R.string.nameIllegalCharacter);
		save("Living_room", RoomsListActivity.class); // number 3 is taken: the rooms are read again, and it is added as 4
		act("click add_ib", RoomActivity.class);
		typeName("Kitchen");
		Phone.act("click btnOK"); // a second tap while the first request is in flight is ignored
		act("click btnOK", RoomsListActivity.class);
		act("row rooms_lv 4", RoomActivity.class);
		save("Kitchen", R.string.roomNotModify);
		save("Pantry", RoomsListActivity.class);
		assertEquals(Arrays.asList("Entrance", "Bedroom", "Garage", "Living_room", "Pantry"), rows("rooms_lv", R.id.roomName_tv));

		Phone.act("longrow rooms_lv 0");
		confirmDelete();
		assertEquals(text(R.string.delete_error_room_has_devices), lastToast());
		Phone.act("longrow rooms_lv 3");
		confirmDelete();
		assertTrue(Phone.waitFor(() -> rows("rooms_lv", R.id.roomName_tv).size() == 4, 10000));
		assertEquals(text(R.string.delete_room_success), lastToast());

		freshInstallLogin();
		open(RoomsListActivity.class);
		assertEquals(Arrays.asList("Entrance", "Bedroom", "Garage", "Pantry"), rows("rooms_lv", R.id.roomName_tv));
	}
}
