/*
 * Changes the remote password through the Settings screen's row 6, starting from a gateway seeded
 * with the account owner1 and secret1. The modify helper fills the old, new and confirm fields,
 * then submits. The first two tries fail in different ways and stay on the screen. The third
 * succeeds and returns to Settings. The new password is then proven by a remote login, and on that
 * TCP session a further change is refused.
 */
package com.zalletor.rf.settings;

import static org.junit.Assert.assertTrue;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.ModifyRemotePasswordActivity;
import com.zalletor.rf.xuanhuakjactivitys.R;
import com.zalletor.rf.xuanhuakjactivitys.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Changing the remote password over the LAN (mp): a mismatched confirmation, a wrong old password,
 * then success back in Settings, a remote login with the new password, and the refusal over TCP.
 */
@RunWith(RobolectricTestRunner.class)
public class ModifyRemotePasswordTest {

	/**
	 * Types into the three fields in order and presses confirm; the test checks the outcome
	 * through the toast that follows.
	 */
	static void modify(String old, String first, String second) {
		Phone.act("type oldPwd_et " + old);
		Phone.act("type fPwd_et " + first);
		Phone.act("type sPwd_et " + second);
		Phone.act("click confirmModifyPwd_btn");
	}

	@Test
	public void changeTheRemotePasswordThenLogInWithIt() {
		Phone.freshGateway("owner1:secret1");
		Phone.loginLan();
		Screens.settings();
		Screens.row(6);
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof ModifyRemotePasswordActivity, 10000));

		// Old password right, confirmation different: refused with secondPwdWrong.
		modify("secret1", "newpw2", "newpw3");
		assertTrue(Phone.toasted(R.string.secondPwdWrong));
		modify("wrong1", "newpw2", "newpw2");
		assertTrue(Phone.toasted(R.string.modify_password_fail));
		// The failed exchange with the gateway must not leave its progress popup open.
		assertTrue(Screens.nothingOver());
		modify("secret1", "newpw2", "newpw2");
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof SettingsActivity, 10000));
		assertTrue(Phone.toasted(R.string.modify_password_success));

		// remoteLogin goes through Switch account (row 9), so Settings is opened again before row
		// 6.
		assertTrue(Screens.remoteLogin("owner1", "newpw2"));
		Screens.settings();
		Screens.row(6);
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof ModifyRemotePasswordActivity, 10000));
		modify("newpw2", "newpw4", "newpw4");
		assertTrue(Phone.toasted(R.string.tcp_cannot_set));
	}
}
