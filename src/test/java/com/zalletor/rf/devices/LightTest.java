package com.zalletor.rf.devices;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletor.rf.Phone;
import com.zalletor.rf.dao.RoomDao;
import com.zalletor.rf.xuanhuakjactivitys.LightActivity;
import com.zalletor.rf.xuanhuakjactivitys.LockActivity;
import com.zalletor.rf.xuanhuakjactivitys.MainActivity;
import com.zalletor.rf.xuanhuakjactivitys.R;
import com.zalletor.rf.xuanhuakjactivitys.SocketActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Lights: a room's lights, switching a light and a dimmer, the slider; a late reply; a deleted room. */
@RunWith(RobolectricTestRunner.class)
public class LightTest {

	@Test
	public void lightsAndDimmerAnswerFromTheGatewayInEachRoom() {
		Phone.freshGateway();
		Phone.loginLan();
		Gw.opened("click light_btn", LightActivity.class);
		assertEquals("Entrance", ((TextView) Phone.find("room_tv", -1)).getText().toString());
		assertEquals("Hall dimmer", ((TextView) Phone.find("lightName_tv", 1)).getText().toString());

		int at = Gw.log().length();
		assertEquals(Gw.text(R.string.light_on_success), Gw.toast("click lightOn_tv 0"));
		Gw.logged(at, "device 2 ('Hall light' type 1 room 1) -> on/open");
		assertEquals(R.drawable.light_ctrl_n, Gw.image(Phone.find("lightStatus_iv", 0)));
		assertEquals(Gw.text(R.string.light_off_success), Gw.toast("click lightOff_tv 0"));
		Gw.logged(at, "device 2 ('Hall light' type 1 room 1) -> off/closed");
		assertEquals(Gw.text(R.string.light_on_success), Gw.toast("click lightOn_tv 1"));
		Gw.logged(at, "dimmer 3 -> level 5");
		assertEquals(Gw.text(R.string.light_off_success), Gw.toast("click lightOff_tv 1"));
		Gw.logged(at, "dimmer 3 -> level 0");

		// The slider: a tap in its middle sets level 4 of 7.
		SeekBar slider = (SeekBar) Phone.find("dimmerLight_sb", 1);
		assertEquals(Gw.text(R.string.light_on_success), Gw.toast("swipe dimmerLight_sb 5 0"));
		assertEquals(4, slider.getProgress());
		Gw.logged(at, "dimmer 3 -> level 4");

		// A gateway that answers late: the resend after 1 s repeats the dimmer frame (not the light frame
		// sent before it), then the timeout fails; the late answers change nothing.
		Gw.toast("click lightOn_tv 0");
		Gw.signal("STOP");
		try {
			at = Gw.log().length();
			assertEquals(Gw.text(R.string.light_on_fail), Gw.toast("swipe dimmerLight_sb 5 0"));
			assertEquals(R.drawable.light_ctrl_n, Gw.image(Phone.find("lightStatus_iv", 1)));
		} finally {
			Gw.signal("CONT");
		}
		Gw.logged(at, "dimmer 3 -> level 4");
		Gw.logged(at, "repeated dc, same answer");

		// The room popup: the second room lists its own light.
		Gw.act("click selectRoom_btn");
		Gw.act("click roomName_tv 1");
		assertEquals("Bedroom", ((TextView) Phone.find("room_tv", -1)).getText().toString());
		AdapterView<?> grid = (AdapterView<?>) Phone.find("lights_gv", -1);
		assertEquals(1, grid.getCount());
		assertEquals(Gw.text(R.string.light_on_success), Gw.toast("click lightOn_tv 0"));
		Gw.logged(at, "device 6 ('Bed lamp' type 1 room 2) -> on/open");

		// The chosen room is deleted (as the rooms screen does once the gateway agrees): the screens still open.
		new RoomDao(Gw.opened("click Back", MainActivity.class)).delRoom(2);
		for (Class<? extends Activity> screen : List.of(LightActivity.class, SocketActivity.class, LockActivity.class)) {
			Gw.opened("click " + screen.getSimpleName().replace("Activity", "").toLowerCase() + "_btn", screen);
			assertEquals("", ((TextView) Phone.find("room_tv", -1)).getText().toString());
			Gw.opened("click Back", MainActivity.class);
		}
	}
}
