package com.zalletor.rf.devices;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.zalletor.rf.Phone;

import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** What the device tests share: the stand-in's log and pause, the toasts, the status images. */
final class Gw {
	private static final Map<String, String> ENV = System.getenv();
	private static final Path RUN = Path.of(ENV.getOrDefault("GW_RUN", "/tmp/rf-gateway-" + ENV.getOrDefault("GW_NS", "rfgw")));

	/** The stand-in's log (what it did with each frame). */
	static String log() {
		try {
			return Files.readString(RUN.resolve("log"));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits until the stand-in's log, past the first from characters, holds text. */
	static void logged(int from, String text) {
		assertTrue("stand-in did not log: " + text, Phone.waitFor(() -> log().indexOf(text, from) >= 0, 8000));
	}

	/** Pauses (STOP) or resumes (CONT) the stand-in, as a gateway that answers late. */
	static void signal(String sig) {
		try {
			String pid = Files.readString(RUN.resolve("pid")).trim();
			new ProcessBuilder("kill", "-" + sig, pid).inheritIO().start().waitFor();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The view once it shows (see Phone.find). */
	static View view(String name, int row) {
		View[] v = new View[1];
		assertTrue("no view " + name, Phone.waitFor(() -> {
			try {
				v[0] = Phone.find(name, row);
				return true;
			} catch (IllegalArgumentException e) {
				return false;
			}
		}, 8000));
		return v[0];
	}

	/** Does the action once its view shows. */
	static void act(String action) {
		assertTrue("no view for " + action, Phone.waitFor(() -> {
			try {
				Phone.act(action);
				return true;
			} catch (IllegalArgumentException e) {
				return false;
			}
		}, 8000));
	}

	/** Does the action, waits for the next toast and returns its text. */
	static String toast(String action) {
		int n = ShadowToast.shownToastCount();
		act(action);
		assertTrue("no toast after " + action, Phone.waitFor(() -> ShadowToast.shownToastCount() > n, 8000));
		return Phone.toastText(ShadowToast.getLatestToast());
	}

	static String text(int id) {
		return Phone.top().getString(id);
	}

	/** The drawable resource an ImageView shows. */
	static int image(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	static <T extends Activity> T opened(String action, Class<T> screen) {
		Activity before = Phone.top();
		act(action);
		assertTrue(action + " did not open " + screen.getSimpleName(), Phone.waitFor(() -> Phone.top() != before && screen.isInstance(Phone.top()), 8000));
		return screen.cast(Phone.top());
	}

	private Gw() {
	}
}
