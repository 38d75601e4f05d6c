package com.zalletor.rf.settings;

import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.LoginActivity;
import com.zalletor.rf.xuanhuakjactivitys.MainActivity;
import com.zalletor.rf.xuanhuakjactivitys.SettingsActivity;

/**
 * Steps the settings tests share. One login per test class: the app's MINA acceptor and handler
 * are static and stay bound to the first test's application, so each class runs in its own fork.
 */
class Screens {

	/** From the main screen to Settings. */
	static void settings() {
		Phone.act("click setting_btn");
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof SettingsActivity, 10000));
		Phone.idle(300);
	}

	/** Taps row n of the settings list, scrolling to the last rows first (a phone shows seven). */
	static void row(int n) {
		if (n > 6) {
			Phone.swipe(Phone.find("seting_select_lv", -1), 0, -600);
			Phone.idle(300);
		}
		Phone.row((AdapterView<?>) Phone.find("seting_select_lv", -1), n, false);
	}

	/** True when no popup or dialog is open over the top screen. */
	static boolean nothingOver() {
		return Phone.windows().get(Phone.windows().size() - 1) == Phone.top().getWindow().getDecorView();
	}

	/** From Settings: switch account, then the remote (TCP) login form with this account; true when the main screen opens. */
	static boolean remoteLogin(String user, String password) {
		row(9);
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof LoginActivity, 10000));
		Phone.idle(1000);
		Phone.act("click udp_switch_rl");
		Phone.act("type login_userName_edittext " + user);
		Phone.act("type login_pwd_et " + password);
		Phone.act("click tcpLogin_btn");
		return Phone.waitFor(() -> Phone.top() instanceof MainActivity, 30000);
	}
}
