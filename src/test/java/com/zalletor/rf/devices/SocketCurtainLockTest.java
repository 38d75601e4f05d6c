package com.zalletor.rf.devices;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.zalletor.rf.Phone;
import com.zalletor.rf.core.TableManage;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.xuanhuakjactivitys.CurtainActivity;
import com.zalletor.rf.xuanhuakjactivitys.LockActivity;
import com.zalletor.rf.xuanhuakjactivitys.MainActivity;
import com.zalletor.rf.xuanhuakjactivitys.R;
import com.zalletor.rf.xuanhuakjactivitys.SocketActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sockets on and off, curtains open, stop and close, locks lock and unlock, in both rooms; a device the gateway dropped. */
@RunWith(RobolectricTestRunner.class)
public class SocketCurtainLockTest {

	private static String name(String id) {
		// The curtain name is looked up with index -1 and every other name with row 0, so callers
		// pass only the view id.
		return ((TextView) Gw.view(id, id.equals("curtainName_tv") ? -1 : 0)).getText().toString();
	}

	/**
	 * Opens the room picker and taps a row; row 0 leads to the devices of room 1 (Hall) and row 1
	 * to those of room 2 (Bed).
	 */
	private static void room(int row) {
		Gw.act("click selectRoom_btn");
		Gw.act("click roomName_tv " + row);
	}

	@Test
	public void socketsCurtainsAndLocksAnswerFromTheGateway() throws Exception {
		Phone.freshGateway();
		Phone.loginLan();
		// The log length right after login is passed to every later log check in this test.
		int at = Gw.log().length();
		Gw.opened("click socket_btn", SocketActivity.class);
		assertEquals("Hall socket", name("socketName_tv"));
		assertEquals(Gw.text(R.string.socket_on_success), Gw.toast("click socketOn_tv 0"));
		Gw.logged(at, "device 4 ('Hall socket' type 4 room 1) -> on/open");
		assertEquals(R.drawable.socket_ctrl_n, Gw.image(Phone.find("socketStatus_iv", 0)));
		room(1);
		assertEquals("Bed socket", name("socketName_tv"));
		assertEquals(Gw.text(R.string.socket_off_success), Gw.toast("click socketOff_tv 0"));
		Gw.logged(at, "device 7 ('Bed socket' type 4 room 2) -> off/closed");
		// Another phone deletes the socket on the gateway: this phone still lists it, the gateway refuses it.
		MinaService.send(new TableManage().getTableManagementReq(2, 7, "deviceInfo"));
		// Device 7 is the bedroom socket still shown on screen, so the next tap targets a device
		// the gateway no longer has.
		Gw.logged(at, "deviceInfo 7 deleted");
		assertEquals(Gw.text(R.string.socket_on_fail), Gw.toast("click socketOn_tv 0"));
		Gw.opened("click Back", MainActivity.class);

		// The room chosen last (Bedroom) is where the curtain screen starts.
		Gw.opened("click curtain_btn", CurtainActivity.class);
		assertEquals("Bed curtain", name("curtainName_tv"));
		assertEquals(Gw.text(R.string.curtain_on_success), Gw.toast("click curtainOn_btn"));
		Gw.logged(at, "device 8 ('Bed curtain' type 8 room 2) -> on/open");
		assertEquals(R.drawable.curtain_on, Gw.image(Phone.find("curtainStatus_iv", 0)));
		// Row 0 moves the curtain screen from the bedroom curtain (device 8) to the hall curtain
		// (device 5), which then takes stop and close.
		room(0);
		assertEquals("Hall curtain", name("curtainName_tv"));
		assertEquals(Gw.text(R.string.curtain_stop_success), Gw.toast("click curtainStop_btn"));
		Gw.logged(at, "device 5 ('Hall curtain' type 8 room 1) -> stopped");
		assertEquals(R.drawable.curtain_stop, Gw.image(Phone.find("curtainStatus_iv", 0)));
		assertEquals(Gw.text(R.string.curtain_off_success), Gw.toast("click curtainOff_btn"));
		Gw.logged(at, "device 5 ('Hall curtain' type 8 room 1) -> off/closed");
		assertEquals(R.drawable.curtain_off, Gw.image(Phone.find("curtainStatus_iv", 0)));
		Gw.opened("click Back", MainActivity.class);

		Gw.opened("click lock_btn", LockActivity.class);
		assertEquals("Front door", name("lockName_tv"));
		assertEquals(Gw.text(R.string.lock_on_success), Gw.toast("click lockOn_tv 0"));
		Gw.logged(at, "device 1 ('Front door' type 2 room 1) -> on/open");
		assertEquals(R.drawable.lock_ctrl_n, Gw.image(Phone.find("lockStatus_iv", 0)));
		room(1);
		assertEquals("Back door", name("lockName_tv"));
		assertEquals(Gw.text(R.string.lock_off_success), Gw.toast("click lockOff_tv 0"));
		Gw.logged(at, "device 9 ('Back door' type 2 room 2) -> off/closed");
	}
}
