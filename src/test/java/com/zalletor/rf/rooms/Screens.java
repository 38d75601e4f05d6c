package com.zalletor.rf.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.R;
import com.zalletor.rf.xuanhuakjactivitys.RoomActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** What the room, device and scene tests do on the screens, as a person would. */
final class Screens {

	/** Opens a settings screen with the intent the settings list uses. */
	static void open(Class<? extends Activity> screen) {
		RuntimeEnvironment.getApplication().startActivity(
				new Intent(RuntimeEnvironment.getApplication(), screen).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		assertTrue(Phone.waitFor(() -> Phone.top().getClass() == screen, 10000));
	}

	static void act(String line, Class<? extends Activity> then) {
		Phone.act(line);
		assertTrue(line + " did not reach " + then.getSimpleName() + ":\n" + Phone.screen(),
				Phone.waitFor(() -> Phone.top().getClass() == then && !Phone.top().isFinishing(), 10000));
	}

	/** Types the name into the screen's name field and saves; the screen then shows this message. */
	static void save(String name, int message) {
		typeName(name);
		int before = ShadowToast.shownToastCount();
		Phone.act("click btnOK");
		assertTrue("no toast", Phone.waitFor(() -> ShadowToast.shownToastCount() > before, 3000));
		assertEquals(text(message), lastToast());
	}

	/** Types the name and saves; the gateway's answer leads to this screen. */
	static void save(String name, Class<? extends Activity> then) {
		typeName(name);
		act("click btnOK", then);
	}

	static void typeName(String name) {
		int field = Phone.top() instanceof RoomActivity ? R.id.roomName_et : R.id.deviceInfoName_et;
		((TextView) Phone.top().findViewById(field)).setText(name);
	}

	/** Presses the delete button of the dialog a long press opened. */
	static void confirmDelete() {
		Phone.act("click Delete");
		Phone.idle(500);
	}

	static String lastToast() {
		return Phone.toastText(ShadowToast.getLatestToast());
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The texts of the view with this id in each shown row of the list. */
	static List<String> rows(String list, int id) {
		Phone.idle(300);
		AdapterView<?> lv = (AdapterView<?>) Phone.find(list, -1);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			texts.add(((TextView) lv.getChildAt(i).findViewById(id)).getText().toString().trim());
		}
		return texts;
	}

	static void chooseRoom(int row) {
		Phone.act("click selectRoom_btn");
		assertTrue(Phone.waitFor(() -> ((AdapterView<?>) Phone.find("selectRoom_lv", -1)).getChildCount() > row, 5000));
		Phone.act("click roomName_tv " + row);
		Phone.idle(300);
	}

	/** Another phone on the LAN adds this record (a Room, DeviceInfo ...) to the gateway's table. */
	static void otherPhoneAdds(Object record, String table) {
		try (java.net.DatagramSocket socket = new java.net.DatagramSocket()) {
			byte[] tm = new com.zalletor.rf.core.TableManage().getTableManagementReq(0, record, table);
			socket.send(new java.net.DatagramPacket(tm, tm.length, java.net.InetAddress.getByName(System.getProperty("rf.relay.host")), 8086));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		Phone.idle(500);
	}

	/** Another phone, newly installed, logs in to the same gateway and reads its tables. */
	static void freshInstallLogin() {
		RuntimeEnvironment.getApplication().deleteDatabase("rf.db");
		Phone.loginLan();
	}
}
