package com.zalletor.rf.airtv;

import static com.zalletor.rf.airtv.AirTv.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ProgressBar;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fan-speed and mode bars send their band's order; held still for a second, a bar learns it. */
@RunWith(RobolectricTestRunner.class)
public class AirBarsTest {

	@Test
	public void barsChooseFanSpeedAndMode() {
		open("air_btn", "AirActivity");
		View fan = Phone.find("left_seekbar", -1);
		// The bar's centre is mid fan.
		toast(R.string.no_ir, () -> touch(fan, 0, 0));
		assertEquals(SELECTED, color("mFan_tv"));
		touch(fan, 0, 1500);
		learn();
		toast(R.string.no_ir, "swipe left_seekbar 0 -200");
		assertEquals(SELECTED, color("auto_fan_tv"));
		assertNotEquals(SELECTED, color("mFan_tv"));
		toast(R.string.ctrl_success, () -> touch(fan, 0, 0));
		assertEquals(SELECTED, color("mFan_tv"));

		toast(R.string.no_ir, "swipe right_seekbar 0 200");
		assertEquals(SELECTED, color("dry_tv"));
		assertEquals(0, ((ProgressBar) Phone.find("right_seekbar", -1)).getProgress());
	}
}
