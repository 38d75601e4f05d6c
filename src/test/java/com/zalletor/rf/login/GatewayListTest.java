package com.zalletor.rf.login;

import static com.zalletor.rf.login.Login.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.LoginActivity;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs c and e: a long press deletes a listed gateway after asking; back on the login screen exits. */
@RunWith(RobolectricTestRunner.class)
public class GatewayListTest {

	/** A finger held on the view past the long-press time, then lifted. */
	private static void press(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		View root = v.getRootView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		Phone.idle(1200);
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		Phone.idle(300);
	}

	@Test
	public void longPressDeletesGatewayWithoutLoggingInAndBackExits() {
		Phone.freshGateway();
		Activity login = Phone.start();
		assertTrue(listed());
		AdapterView<?> list = login.findViewById(R.id.login_gatewayId_lv);
		press(list.getChildAt(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, list.getCount());

		press(list.getChildAt(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle(3000);
		assertEquals(0, list.getCount());
		assertTrue(gateways().selAllGateways().isEmpty());
		assertEquals("the release after a long press is no tap", login, Phone.top());
		assertEquals(0, count(standIn(), "local login"));

		// Back ends the process: System.exit(0), caught here so that the test's JVM goes on.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkPermission(java.security.Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		String exit = null;
		try {
			Phone.back();
		} catch (SecurityException e) {
			exit = e.getMessage();
		} finally {
			System.setSecurityManager(before);
		}
		assertEquals("exit 0", exit);
		assertTrue(login.isFinishing());
	}
}
