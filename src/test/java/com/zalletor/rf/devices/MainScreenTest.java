/*
 * After a LAN login against a fresh gateway, clicks each of the ten main buttons and checks which
 * activity class each one requested. It toggles the left column with the check box and hides it
 * with the device button. Then three back presses give two hints, the second after more than 2 s,
 * and an exit. A temporary security manager turns System.exit into an exception the test can
 * catch.
 */
package com.zalletor.rf.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

/** The main screen: each button's screen, the left column, and the exit on a second back within 2 s. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void mainScreenOpensEachScreenHidesItsColumnAndExitsOnASecondBack() {
		Phone.freshGateway();
		Phone.loginLan();
		// Each entry is a view id and an activity name stem, split on the single space.
		String[] opens = { "light_btn Light", "socket_btn Socket", "curtain_btn Curtain", "lock_btn Lock", "air_btn Air", "tv_btn Tv",
				"camera_btn Camera", "scene_btn Scene", "security_btn Security", "setting_btn Settings" };
		for (String open : opens) {
			String[] o = open.split(" ");
			// getNextStartedActivity takes the oldest pending intent off Robolectric's queue, so
			// each check sees only this button's request.
			Phone.find(o[0], -1).performClick();
			// Taken before the host starts it: which screen the button asked for.
			assertEquals(o[0], "com.zalletor.rf.xuanhuakjactivitys." + o[1] + "Activity",
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		}

		View column = Phone.find("leftColoumn", -1);
		Phone.act("click left_top_check");
		assertEquals(View.GONE, column.getVisibility());
		Phone.act("click left_top_check");
		assertEquals(View.VISIBLE, column.getVisibility());
		// The device button also hides the column and unchecks the box, so the next click shows it
		// again.
		Phone.act("click device_btn");
		assertEquals(View.GONE, column.getVisibility());
		assertFalse(((CheckBox) Phone.find("left_top_check", -1)).isChecked());
		Phone.act("click left_top_check");
		assertEquals(View.VISIBLE, column.getVisibility());

		// Back once: the hint; again after 2 s: the hint again; again at once: the app exits.
		assertEquals(Gw.text(R.string.exitToast), Gw.toast("back"));
		// Waiting 2.1 s lets the 2 s window lapse, so this back shows the hint again instead of
		// exiting.
		Phone.idle(2100);
		assertEquals(Gw.text(R.string.exitToast), Gw.toast("back"));
		// checkPermission allows everything, including the reset to null below; checkExit throws
		// with the status so the catch can read it.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// This back comes within 2 s of the previous one, so the app calls exit, expected with
			// status 0.
			Phone.back();
			fail("no exit on the second back");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removes the manager so later code in the JVM can exit normally.
			System.setSecurityManager(null);
		}
	}
}
