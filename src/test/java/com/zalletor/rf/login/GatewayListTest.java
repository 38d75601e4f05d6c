package com.zalletor.rf.login;

import static com.zalletor.rf.login.Login.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.AdapterView;

import com.zalletor.rf.Phone;
import com.zalletor.rf.bo.Gateway;
import com.zalletor.rf.xuanhuakjactivitys.LoginActivity;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs c and e: a long press deletes a listed gateway after asking; back on the login screen exits. */
@RunWith(RobolectricTestRunner.class)
public class GatewayListTest {

	@Test
	public void longPressDeletesGatewayWithoutLoggingInAndBackExits() {
		Phone.freshGateway();
		Activity login = Phone.start();
		assertTrue(listed());
		// The list reads the gateway's clock (seconds since 1900, past the int range) as stored.
		Gateway found = gateways().selAllGateways().get(0);
		assertTrue(found.getTime() > Integer.MAX_VALUE);
		assertEquals(gateways().selGatewayByGatewayId(found.getGatewayId()).getTime(), found.getTime());
		AdapterView<?> list = login.findViewById(R.id.login_gatewayId_lv);
		Phone.hold(list.getChildAt(0));
		Phone.idle(300);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, list.getCount());

		Phone.hold(list.getChildAt(0));
		Phone.idle(300);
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
