package com.zalletor.rf.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.MainActivity;

import org.robolectric.RuntimeEnvironment;

import java.net.Socket;

/**
 * What the update tests share: the update stand-in (stubs/update) on 127.0.0.1:8087, the URL the
 * pom gives rf.update.url. The app keeps static state (its UDP socket), so each test class that
 * logs in holds one such test and runs in a JVM of its own.
 */
final class Updates {

	private static Process server;

	/** (Re)starts the update stand-in serving this version. */
	static void server(String version) throws Exception {
		stop();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/update/UpdateStandIn.java", version)
				.inheritIO().start();
		assertTrue(Phone.waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", 8087)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 30000));
	}

	static void stop() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}

	/** Logs in on a fresh gateway with the update stand-in at this version; waits for the update dialog when one is due. */
	static void mainScreen(String version, boolean dialog) throws Exception {
		Phone.freshGateway();
		server(version);
		assertEquals(MainActivity.class, Phone.loginLan().getClass());
		if (dialog) {
			assertTrue(Phone.screen(), Phone.waitFor(() -> Phone.windows().size() == 2, 30000));
			assertEquals("Version " + version + " is out: faster scenes.",
					((TextView) Phone.find("android:message", -1)).getText().toString());
		}
	}

	static Notification notification() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	static boolean notified(String title) {
		Notification n = notification();
		return n != null && title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
	}

	static int downloadFlag() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0).getInt("downloadFlag", -1);
	}
}
