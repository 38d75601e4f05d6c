package com.zalletor.rf.login;

import static com.zalletor.rf.login.Login.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.zalletor.rf.Phone;
import com.zalletor.rf.bo.Gateway;
import com.zalletor.rf.dao.RoomDao;
import com.zalletor.rf.xuanhuakjactivitys.LoginActivity;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job a: LAN search and login, and the next start logging in to the last gateway alone. */
@RunWith(RobolectricTestRunner.class)
public class LanLoginTest {

	@Test
	public void lanLoginReadsTablesAndNextStartLogsInAlone() {
		Phone.freshGateway();
		Phone.loginLan();
		assertEquals("Entrance", new RoomDao(Phone.top()).selRoomByRoomNo(1).getName());
		AlertDialog clock = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no clock prompt while the clocks agree", clock == null || !clock.isShowing());

		Phone.act("launch");
		reachMain("the next launch logs in to the last gateway without input");

		// The gateway's local password has changed since: its login is refused.
		Gateway g = gateways().selLastLoginUser();
		g.setLocalPassword("000000000000000000000000");
		gateways().updGateway(g);
		Phone.start();
		assertTrue(Phone.toasted(R.string.authentication_failed));
		assertEquals(LoginActivity.class, Phone.top().getClass());
	}
}
