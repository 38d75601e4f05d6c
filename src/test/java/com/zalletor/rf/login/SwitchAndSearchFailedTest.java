package com.zalletor.rf.login;

import static com.zalletor.rf.login.Login.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job d: switching between the LAN and remote forms, and the search-failed prompts' buttons. */
@RunWith(RobolectricTestRunner.class)
public class SwitchAndSearchFailedTest {

	@Test
	public void formsSwitchAndFailedSearchOffersSearchRetryAndRemote() {
		Phone.freshGateway("user1:pass1");
		Phone.stopGateway();
		Phone.start();
		assertTrue("prompt after a search nobody answers", Phone.waitFor(() -> showing(R.id.sendBroad_btn), 20000));
		assertEquals(text(R.string.query_null_error), shownText("about_tv"));
		Phone.act("click tcp_btn");
		assertTrue(visible(R.id.tcpLogin_rl));
		assertFalse(showing(R.id.sendBroad_btn));
		Phone.act("type login_userName_edittext user1");
		Phone.act("type login_pwd_et pass1");
		Phone.act("click tcpLogin_btn");
		assertTrue("relay unreachable", Phone.toasted(R.string.net_error));

		Phone.act("click tcp_switch_rl");
		assertTrue(visible(R.id.udpLogin_rl));
		assertTrue(Phone.waitFor(() -> showing(R.id.sendBroad_btn), 20000));
		Phone.freshGateway("user1:pass1");
		Phone.act("click sendBroad_btn");
		assertTrue("search again lists the gateway", listed());

		// A refused remote login, then the LAN form (only on Wi-Fi) and a LAN login in the same screen.
		Phone.act("click udp_switch_rl");
		Phone.act("type login_userName_edittext user1");
		Phone.act("type login_pwd_et wrong");
		Phone.act("click tcpLogin_btn");
		assertTrue(Phone.toasted(R.string.authentication_failed));
		// On mobile data the switch to the LAN form is refused with a toast, and the remote form
		// stays.
		Phone.net("mobile");
		Phone.act("click tcp_switch_rl");
		assertTrue(Phone.toasted(R.string.not_local_error));
		assertTrue(visible(R.id.tcpLogin_rl));
		Phone.net("wifi");
		Phone.act("click tcp_switch_rl");
		assertTrue(visible(R.id.udpLogin_rl));
		assertTrue(listed());
		Phone.act("row login_gatewayId_lv 0");
		reachMain("LAN login after a refused remote one");

		Phone.stopGateway();
		// After one LAN login, a start the gateway does not answer shows the retry prompt, whose
		// text contains "RF Gateway", instead of the search prompt.
		Phone.start();
		assertTrue("prompt when the last gateway does not answer", Phone.waitFor(() -> showing(R.id.reTry_btn), 20000));
		assertTrue(shownText("about_tv").contains("RF Gateway"));
		Phone.freshGateway("user1:pass1");
		Phone.act("click reTry_btn");
		reachMain("retry logs in");
	}
}
