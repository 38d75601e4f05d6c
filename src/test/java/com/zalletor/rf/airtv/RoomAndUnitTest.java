/*
 * Drives the air-conditioner and TV screens through the AirTv helpers. On each screen it picks
 * room 1 (Bedroom), steps forward and back through that room's units, and returns to room 0
 * (Hall). The text view shows "room type" for the first unit and adds " 2" for the second.
 */
package com.zalletor.rf.airtv;

import static com.zalletor.rf.airtv.AirTv.*;
import static org.junit.Assert.*;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each screen lists the units of its type in the chosen room and steps through them. */
@RunWith(RobolectricTestRunner.class)
public class RoomAndUnitTest {

	@Test
	public void eachScreenChoosesRoomAndUnit() {
		open("air_btn", "AirActivity");
		assertEquals("Hall AC", text("airName_tv"));
		// Each row holds the button id, the activity's simple name, the name view's id and the
		// type word the name ends with.
		String[][] screens = {{"air_btn", "AirActivity", "airName_tv", "AC"}, {"tv_btn", "TvActivity", "tvName_tv", "TV"}};
		for (String[] s : screens) {
			// On the first pass AirActivity is already on top from open, so only the TV pass goes
			// back and enters its screen.
			if (!Phone.top().getClass().getSimpleName().equals(s[1])) {
				Phone.act("click Back");
				enter(s[0], s[1]);
			}
			room(1);
			assertEquals("Bedroom " + s[3], text(s[2]));
			Phone.act("click nextCurtain_iv");
			assertEquals("Bedroom " + s[3] + " 2", text(s[2]));
			Phone.act("click nextCurtain_iv");
			// Bedroom has two units of each type, and a second next stays on the last unit instead
			// of wrapping round.
			assertEquals("Bedroom " + s[3] + " 2", text(s[2]));
			Phone.act("click previouCurtain_iv");
			assertEquals("Bedroom " + s[3], text(s[2]));
			room(0);
			assertEquals("Hall " + s[3], text(s[2]));
		}
	}
}
