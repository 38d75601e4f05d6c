/*
 * Logs in over the relay on mobile data. First comes a table of bad inputs, each with its own
 * toast. Then a login remembers the password, and the saved-account popup is used and emptied.
 * Last, auto-login runs on the next start.
 */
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

/** Job b: remote login through the relay, its checks, saved accounts and auto-login. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLoginTest {

	/**
	 * Types both fields and taps the remote login button.
	 */
	private static void login(String user, String password) {
		Phone.act("type login_userName_edittext " + user);
		Phone.act("type login_pwd_et " + password);
		Phone.act("click tcpLogin_btn");
	}

	@Test
	public void remoteLoginChecksInputKeepsAccountsAndAutoLogsIn() {
		Phone.freshGateway("user1:pass1");
		Phone.startOn("mobile");
		Phone.idle(1000);
		assertTrue(visible(R.id.tcpLogin_rl));
		Object[][] mistakes = { { "", "pass1", R.string.userName_null_error }, { "user1", "", R.string.password_null_error },
				{ "user1user1use", "pass1", R.string.userName_tooLong_error }, { "user1", "用户名用户名用", R.string.password_tooLong_error },
				{ "user1", "wrong", R.string.authentication_failed } };
		for (Object[] m : mistakes) {
			login((String) m[0], (String) m[1]);
			assertTrue(m[0] + "/" + m[1], Phone.toasted((Integer) m[2]));
			Phone.act("type login_userName_edittext");
		}

		Phone.act("click rememberPwd_cb");
		login("user1", "pass1");
		reachMain("remote login");
		Phone.startOn("mobile");
		Phone.idle(1000);
		assertEquals("the password is remembered", "pass1", shownText("login_pwd_et"));
		// Clearing the user name also empties the remembered password field.
		Phone.act("type login_userName_edittext");
		assertEquals("", shownText("login_pwd_et"));
		Phone.act("click login_user_drop_iv");
		Phone.idle(500);
		Phone.act("row listView 0");
		assertEquals("user1", shownText("login_userName_edittext"));
		assertEquals("pass1", shownText("login_pwd_et"));

		Phone.act("click login_user_drop_iv");
		Phone.idle(500);
		Phone.act("click login_user_delete_iv 0");
		// Deleting the only saved account closes the popup, clears the user name and leaves no
		// remote user in the local store.
		assertFalse("the popup closes once empty", showing(R.id.listView));
		assertEquals("", shownText("login_userName_edittext"));
		assertTrue(gateways().selAllTcpUser().isEmpty());
		Phone.act("click login_user_drop_iv");
		assertFalse("no saved account, no popup", showing(R.id.listView));

		Phone.act("type login_userName_edittext user1");
		Phone.act("type login_pwd_et pass1");
		Phone.act("click autoLogin_cb");
		Phone.act("click tcpLogin_btn");
		reachMain("remote login");
		Phone.startOn("mobile");
		reachMain("auto-login on the next start");
		// Three accepted logins: the typed one, the one after the popup was emptied, and the
		// auto-login.
		assertEquals(3, count(standIn(), "remote login as 'user1' accepted"));
	}
}
