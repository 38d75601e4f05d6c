/*
 * Starts the app through Phone and checks that the login screen first shows the LAN form and hides
 * the remote one, then that clicking each switch row flips which of the two is visible.
 */
package com.zalletor.rf;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.zalletor.rf.xuanhuakjactivitys.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher opens the login screen, and its switch moves between the LAN and the remote form. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void loginScreenSwitchesBetweenLanAndRemoteForms() {
		assertEquals(LoginActivity.class, Phone.start().getClass());
		// Lets the main looper run 300 ms of real time, so work the login screen has posted is
		// done before its forms' visibility is read.
		Phone.idle(300);
		View udp = Phone.top().findViewById(com.zalletor.rf.xuanhuakjactivitys.R.id.udpLogin_rl);
		View tcp = Phone.top().findViewById(com.zalletor.rf.xuanhuakjactivitys.R.id.tcpLogin_rl);
		assertEquals(View.VISIBLE, udp.getVisibility());
		assertEquals(View.GONE, tcp.getVisibility());

		// Finds the view by its id name in the topmost shown window and clicks it, or clicks its
		// nearest clickable ancestor.
		Phone.act("click udp_switch_rl");
		assertEquals(View.GONE, udp.getVisibility());
		assertEquals(View.VISIBLE, tcp.getVisibility());

		Phone.act("click tcp_switch_rl");
		Phone.idle(300);
		assertEquals(View.VISIBLE, udp.getVisibility());
		assertEquals(View.GONE, tcp.getVisibility());
	}
}
