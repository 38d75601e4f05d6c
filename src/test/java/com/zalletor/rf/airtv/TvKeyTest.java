package com.zalletor.rf.airtv;

import static com.zalletor.rf.airtv.AirTv.*;
import static org.junit.Assert.*;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A long press on a TV key learns its code, saved as a table-5 record; a tap sends it. Pressed and
 * held, a learned key learns again, and its release sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class TvKeyTest {

	@Test
	public void keysLearnTheirCodesAndSendThem() {
		open("tv_btn", "TvActivity");
		toast(R.string.no_ir, "click l310105");
		Phone.act("long l310105");
		Phone.act("click Cancel");
		assertFalse(shown("Next", -1));
		toast(R.string.no_ir, "click l310105");
		for (String key : new String[] {"l310105", "l310120"}) {
			Phone.act("long " + key);
			learn();
			toast(R.string.ctrl_success, "click " + key);
		}
		toast(R.string.no_ir, "click l310106");

		int toasts = ShadowToast.shownToastCount();
		touch(Phone.find("l310105", -1), 0, 1000);
		assertTrue(shown("Next", -1));
		Phone.act("click Next");
		assertTrue(Phone.waitFor(AirTv::saveAsked, 15000));
		assertEquals("nothing sent on release", toasts, ShadowToast.shownToastCount());
		toast(R.string.learn_success, "click OK");
		toast(R.string.ctrl_success, "click l310105");
	}
}
