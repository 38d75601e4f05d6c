/*
 * Checks that the settings list routes each row to its screen and that About shows the app's name
 * and version. Rows 0 to 6 are tapped in turn. After each tap, the intent Robolectric recorded is
 * compared with the expected class. Row 8 opens the About dialog, which is checked and closed;
 * rows 7 and 9 are not tapped here.
 */
package com.zalletor.rf.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each row of the settings list opens its management screen; About shows the app's name and version. */
@RunWith(RobolectricTestRunner.class)
public class SettingsListTest {

	@Test
	public void eachRowOpensItsScreenAndAboutShowsTheVersion() {
		Phone.freshGateway();
		Phone.loginLan();
		Screens.settings();
		// Ordered as the list's rows 0 to 6; a reordered list must change this array too.
		Class<?>[] screens = {DevicesListActivity.class, CameraListActivity.class, RoomsListActivity.class,
				SceneListActivity.class, TimingsListActivity.class, RegisterRemoteUserActivity.class,
				ModifyRemotePasswordActivity.class};
		for (int i = 0; i < screens.length; i++) {
			Screens.row(i);
			// Taken before the host launches it: the intent, not the screen.
			assertEquals("row " + i, screens[i].getName(),
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		}
		// Row 8 makes Screens.row scroll first, like every row above 6.
		Screens.row(8);
		Phone.idle(300);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("Software: RF Home\nVersion: 1.0", shadowOf(about).getMessage().toString());
		Phone.act("click android:button1");
		Phone.idle(300);
		assertFalse(about.isShowing());
		assertTrue(Phone.top() instanceof SettingsActivity);
	}
}
