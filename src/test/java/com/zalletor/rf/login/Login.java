package com.zalletor.rf.login;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalletor.rf.Phone;
import com.zalletor.rf.dao.GatewayDao;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * What the login tests share. Each job's test is a class of its own, so it runs in a JVM of its
 * own: the app's singletons (MinaClientHandler with its first context, the UDP acceptor) outlive a
 * test.
 */
class Login {

	static GatewayDao gateways() {
		return new GatewayDao(RuntimeEnvironment.getApplication());
	}

	static void reachMain(String what) {
		assertTrue(what + "\n" + Phone.screen(), Phone.waitFor(() -> Phone.top().getClass().getSimpleName().equals("MainActivity"), 30000));
	}

	static boolean listed() {
		return Phone.waitFor(() -> ((AdapterView<?>) Phone.top().findViewById(R.id.login_gatewayId_lv)).getChildCount() > 0, 15000);
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String shownText(String id) {
		return ((TextView) Phone.find(id, -1)).getText().toString();
	}

	static boolean visible(int id) {
		return Phone.top().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Whether a view with this id is shown in any window (a dialog or popup too). */
	static boolean showing(int id) {
		try {
			return Phone.find(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id), -1) != null;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** The stand-in's log, where it records each frame it gets. */
	static String standIn() {
		try {
			String ns = System.getenv().getOrDefault("GW_NS", "rfgw");
			return new String(Files.readAllBytes(Paths.get(System.getenv().getOrDefault("GW_RUN", "/tmp/rf-gateway-" + ns), "log")));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static int count(String s, String part) {
		return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}
}
