package com.zalletor.rf.timings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.CrontabAddActivity;
import com.zalletor.rf.xuanhuakjactivitys.R;
import com.zalletor.rf.xuanhuakjactivitys.TimingsListActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Helpers of the timer tests (table 6) against the gateway stand-in. Each test class runs in a JVM
 * of its own: the app's static sockets and singletons outlive one test. Device popup rows: 0 Front
 * door (lock), 1 Hall light, 2 Hall dimmer, 3 Hall socket, 4 Hall curtain, 5-8 the bedroom's
 * devices, then the scenes 9 Home, 10 Away...
 */
final class Timers {

	/** Logs in on the LAN to a fresh gateway and opens the timer list. */
	static void list() {
		Phone.freshGateway();
		Phone.loginLan();
		Application app = app();
		app.startActivity(new Intent(app, TimingsListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof TimingsListActivity, 20000));
	}

	/** From the list, adds a timer for popup row target: weekly on the days given, or once on 1 January next year. */
	static void add(String name, int target, boolean on, String... days) {
		open(CrontabAddActivity.class, "click banner_add_ib");
		act("type crontab_editname_et " + name, "click crontab_device_select_btn", "row timing_device_select " + target);
		if (on) {
			act("click crontab_status_openclose_bt");
		}
		time(days);
		saved(R.string.create_crontab_success);
	}

	/** Saves on the add or edit screen: the toast, back on the list, no progress popup left. */
	static void saved(int success) {
		assertEquals(s(success), toast("click banner_add_ib"));
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof TimingsListActivity, 20000));
		noPopup();
	}

	/** No progress popup is left open. */
	static void noPopup() {
		for (View w : Phone.windows()) {
			assertFalse(w.getClass().getSimpleName().contains("Popup"));
		}
	}

	/** The time popup: the days given, or once on the next year; the hour wheel moved on. */
	static void time(String... days) {
		act("click crontab_time_select_bt");
		if (days.length == 0) {
			act("click singleOnce", "swipe year 0 -35");
		}
		for (String day : days) {
			act("click " + day);
		}
		act("swipe hour 0 -150", "click close");
	}

	/** Checks list row n: target, on/off image (0: none shown), time (null: any) and days. */
	static void row(int n, String target, int image, String time, String days) {
		assertEquals(target, ((TextView) Phone.find("timing_describle_tv", n)).getText().toString());
		if (time != null) {
			assertEquals(time, ((TextView) Phone.find("timing_time_tv", n)).getText().toString());
		}
		assertEquals(days, ((TextView) Phone.find("timing_circle_tv", n)).getText().toString());
		if (image == 0) {
			assertFalse(shown("timing_OnOff_iv", n));
		} else {
			ImageView onOff = (ImageView) Phone.find("timing_OnOff_iv", n);
			assertEquals(image, shadowOf(onOff.getDrawable()).getCreatedFromResId());
		}
	}

	static boolean shown(String id, int row) {
		try {
			return Phone.find(id, row) != null;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	static void open(Class<?> screen, String action) {
		act(action);
		assertTrue(Phone.waitFor(() -> screen.isInstance(Phone.top()), 20000));
	}

	static void act(String... actions) {
		for (String a : actions) {
			Phone.act(a);
			Phone.idle(200);
		}
	}

	/** Does the actions and returns the text of the toast they bring. */
	static String toast(String... actions) {
		int before = ShadowToast.shownToastCount();
		act(actions);
		assertTrue(Phone.waitFor(() -> ShadowToast.shownToastCount() > before, 20000));
		Phone.idle(500);
		return Phone.toastText(ShadowToast.getLatestToast());
	}

	static String text(String id) {
		return ((TextView) Phone.find(id, -1)).getText().toString();
	}

	static String s(int id) {
		return app().getString(id);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
