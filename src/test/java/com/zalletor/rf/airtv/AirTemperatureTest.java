/*
 * Sets the air conditioner to 20 with the keys and learns that temperature's code. It then checks
 * that keys and list drags change the temperature, showing no_ir or ctrl_success, and that at 30
 * the up key does nothing.
 */
package com.zalletor.rf.airtv;

import static com.zalletor.rf.airtv.AirTv.*;
import static org.junit.Assert.*;

import android.view.View;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** The up and down keys and the scroll list set the temperature (16 to 30) and send its order. */
@RunWith(RobolectricTestRunner.class)
public class AirTemperatureTest {

	@Test
	public void stepsAndScrollSendTheTemperature() {
		open("air_btn", "AirActivity");
		while (temperature() > 20) {
			Phone.act("click reduce_ib");
		}
		while (temperature() < 20) {
			Phone.act("click add_ib");
		}
		// Long-presses the view whose text is 20, which starts learning that temperature's code.
		Phone.act("long 20");
		learn();
		// 21 has no learned code, so the app answers no_ir; 20 does, so going back answers
		// ctrl_success.
		toast(R.string.no_ir, "click add_ib");
		assertEquals(21, temperature());
		toast(R.string.ctrl_success, "click reduce_ib");
		assertEquals(20, temperature());

		View list = Phone.find("temp_sv", -1);
		// One list row scales with screen height: a 640 px screen gives 60 px and a 1280 px screen
		// gives 120 px.
		int row = Phone.top().getResources().getDisplayMetrics().heightPixels * 60 / 640;
		toast(R.string.no_ir, () -> touch(list, -2 * row, 300));
		assertTrue(Phone.waitFor(() -> temperature() == 22, 3000));
		toast(R.string.ctrl_success, () -> touch(list, 2 * row, 300));
		assertTrue(Phone.waitFor(() -> temperature() == 20, 3000));

		// At 30 the up key sends nothing.
		while (temperature() < 30) {
			Phone.act("click add_ib");
		}
		// The toast count before the click lets the check show that the click at 30 adds no toast.
		int toasts = ShadowToast.shownToastCount();
		Phone.act("click add_ib");
		Phone.idle(1000);
		assertEquals(30, temperature());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}
}
