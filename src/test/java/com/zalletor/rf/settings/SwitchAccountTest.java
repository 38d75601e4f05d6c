/*
 * Checks Switch account (settings row 9) through what Robolectric records. The test expects the
 * MINA service to have been stopped, and the login screen to be started with event -3 while the
 * main screen is destroyed. It then waits for the login screen's gateway search to list the
 * gateway and logs in again through it. The stopped-service intent is read and then stopped for
 * real, before the login screen is waited for.
 */
package com.zalletor.rf.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;

import com.zalletor.rf.Phone;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.xuanhuakjactivitys.LoginActivity;
import com.zalletor.rf.xuanhuakjactivitys.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Switch account stops the service, closes the main screen and opens the login screen, which logs in again. */
@RunWith(RobolectricTestRunner.class)
public class SwitchAccountTest {

	@Test
	public void switchAccountStopsTheServiceAndTheLoginScreenSearchesAgain() {
		Phone.freshGateway();
		Activity main = Phone.loginLan();
		Screens.settings();
		Screens.row(9);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// getNextStoppedService only records the request; the service itself keeps running until
		// stopService below.
		Intent stopped = app.getNextStoppedService();
		assertEquals(MinaService.class.getName(), stopped.getComponent().getClassName());
		RuntimeEnvironment.getApplication().stopService(stopped); // handed back to the host, which destroys it
		// peek rather than getNext leaves the intent queued for the host to launch.
		Intent login = app.peekNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The default of 0 makes a missing extra fail this check.
		assertEquals(-3, login.getIntExtra("event", 0));
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof LoginActivity && main.isDestroyed(), 10000));
		// The list fills only once the new search has found the gateway, hence the longer wait.
		assertTrue(Phone.waitFor(() -> ((AdapterView<?>) Phone.find("login_gatewayId_lv", -1)).getChildCount() > 0, 15000));
		Phone.act("row login_gatewayId_lv 0");
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof MainActivity, 30000));
	}
}
