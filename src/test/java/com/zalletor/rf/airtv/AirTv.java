package com.zalletor.rf.airtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalletor.rf.Phone;
import com.zalletor.rf.bo.DeviceInfrared;
import com.zalletor.rf.core.TableManage;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * What the air conditioner and TV tests share. The stand-in's seed has "Hall TV" (device 10) and
 * "Hall AC" (11) in room 1 "Entrance", and "Bedroom AC" (12), "Bedroom TV" (13), "Bedroom AC 2" (14)
 * and "Bedroom TV 2" (15) in room 2 "Bedroom". The app keeps static state (its socket, its
 * handler's context), so each test class holds one test and runs in a JVM of its own.
 */
final class AirTv {

	static final int SELECTED = 0xff0099ff;

	/** Logs in on a fresh gateway, opens the screen from the main menu and chooses room 1. */
	static void open(String menuButton, String screen, String... accounts) {
		Phone.freshGateway(accounts);
		Phone.loginLan();
		enter(menuButton, screen);
		room(0);
	}

	static void enter(String menuButton, String screen) {
		Phone.act("click " + menuButton);
		assertTrue(Phone.waitFor(() -> Phone.top().getClass().getSimpleName().equals(screen), 10000));
	}

	static void room(int row) {
		Phone.act("click selectRoom_btn");
		assertTrue(Phone.waitFor(() -> shown("roomName_tv", row), 5000));
		Phone.act("click roomName_tv " + row);
	}

	static String text(String id) {
		return ((TextView) Phone.find(id, -1)).getText().toString();
	}

	static int color(String id) {
		return ((TextView) Phone.find(id, -1)).getCurrentTextColor();
	}

	static boolean shown(String name, int row) {
		try {
			Phone.find(name, row);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	static boolean saveAsked() {
		return shown(Phone.top().getString(R.string.stadying_infrarednow), -1);
	}

	/** Runs the action and waits for the toast with this text. */
	static void toast(int res, Runnable action) {
		int seen = ShadowToast.shownToastCount();
		String want = Phone.top().getString(res);
		action.run();
		assertTrue("toast " + want, Phone.waitFor(() -> ShadowToast.shownToastCount() > seen
				&& want.equals(Phone.toastText(ShadowToast.getLatestToast())), 15000));
	}

	static void toast(int res, String action) {
		toast(res, () -> Phone.act(action));
	}

	/** After a long press: Next (dc 3/255, then the code's number), then save in "learned, save?". */
	static void learn() {
		Phone.act("click Next");
		assertTrue(Phone.waitFor(AirTv::saveAsked, 15000));
		toast(R.string.learn_success, "click OK");
	}

	/** A finger on the view's centre: down, a move by dy (after a first move past the touch slop), held still, up, then a rest. */
	static void touch(View v, float dy, long holdMs) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f, s = Math.signum(dy) * 30;
		View root = v.getRootView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		if (dy != 0) {
			Phone.idle(50);
			root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + s, 0));
			Phone.idle(50);
			root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + s + dy, 0));
		}
		Phone.idle(holdMs);
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + s + dy, 0));
		// The temperature list snaps 100 ms after the lift and scrolls for 250 ms; a finger that lands
		// while it still moves catches it, so the next touch waits until it rests.
		Phone.idle(700);
	}

	/** The temperature the list shows as chosen. */
	static int temperature() {
		ViewGroup rows = (ViewGroup) Phone.find("temp_ll", -1);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView row = (TextView) rows.getChildAt(i);
			if (row.getCurrentTextColor() == SELECTED) {
				return Integer.parseInt(row.getText().toString());
			}
		}
		throw new AssertionError("no temperature chosen");
	}

	/** Another phone, logged in through the relay as other/secret, adds a table-5 record the app has not read. */
	static void otherPhoneAdds(int no, int device, String order, int irNo) throws Exception {
		try (Socket s = new Socket("10.86.0.2", 8099)) {
			s.setSoTimeout(5000);
			OutputStream out = s.getOutputStream();
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] cl = {'h', 'd', 0, 31, 'c', 'l', 0, 'o', 't', 'h', 'e', 'r', 0, 0, 0, 0, 0, 0, 0, 's', 'e', 'c', 'r', 'e', 't', 0, 0, 0, 0, 0, 0};
			out.write(cl);
			byte[] reply = new byte[13];
			in.readFully(reply);
			assertEquals(0, reply[6]);
			DeviceInfrared r = new DeviceInfrared();
			r.setDeviceInfraredNo(no);
			r.setDeviceIndex(device);
			r.setOrder(order);
			r.setIrNo(irNo);
			out.write(new TableManage().getTableManagementReq(0, r, "deviceInfrared"));
			reply = new byte[8];
			in.readFully(reply);
			assertEquals(0, reply[7]);
		}
	}

	static String record(DeviceInfrared r) {
		return r.getDeviceInfraredNo() + " " + r.getDeviceIndex() + " " + r.getOrder() + " " + r.getIrNo();
	}
}
