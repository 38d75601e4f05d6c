/*
 * Drives the factory reset popup on a LAN session with a freshly started gateway, then checks the
 * result in the app's SQLite tables. The rows helper counts a table before and after each attempt,
 * so the login must run first to fill them. A refused password must leave both the device count
 * and the popup in place. Only the accepted one brings the device, room and scene counts to zero.
 */
package com.zalletor.rf.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalletor.rf.Phone;
import com.zalletor.rf.db.DBHelder;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Factory reset: a wrong project password is refused; 888888 sends rs and empties the local tables. */
@RunWith(RobolectricTestRunner.class)
public class FactoryResetTest {

	/**
	 * Opens a readable database on each call and returns count(*) of the named table; the name is
	 * pasted into the SQL as given.
	 */
	static int rows(String table) {
		SQLiteDatabase db = new DBHelder(RuntimeEnvironment.getApplication()).getReadableDatabase();
		try (Cursor c = db.rawQuery("select count(*) from " + table, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void resetNeedsTheProjectPasswordThenEmptiesTheLocalTables() {
		Phone.freshGateway();
		Phone.loginLan();
		Screens.settings();
		int devices = rows("deviceInfo");
		assertTrue(devices > 0);
		assertEquals(4, rows("scene"));
		// Row 7 is past the seventh row, so Screens.row scrolls the list before tapping it.
		Screens.row(7);
		Phone.idle(300);
		Phone.act("type projectPwd_et 123456");
		Phone.act("click confirmReset_btn");
		assertTrue(Phone.toasted(R.string.project_password_wrong));
		// The pause gives the refused attempt time to change the device count, which must still
		// match.
		Phone.idle(2500);
		assertEquals(devices, rows("deviceInfo"));
		Phone.find("projectPwd_et", -1); // the reset popup is still open

		Phone.act("type projectPwd_et 888888");
		Phone.act("click confirmReset_btn");
		assertTrue(Phone.toasted(R.string.reset_success));
		assertTrue(Phone.waitFor(() -> rows("deviceInfo") + rows("room") + rows("scene") == 0, 10000));
		assertTrue(Screens.nothingOver());
	}
}
