package com.zalletor.rf.airtv;

import static com.zalletor.rf.airtv.AirTv.*;
import static org.junit.Assert.*;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A long press on an air conditioner button learns its code, saved as a table-5 record; a tap sends it. */
@RunWith(RobolectricTestRunner.class)
public class AirButtonTest {

	@Test
	public void buttonLearnsItsCodeAndSendsIt() {
		open("air_btn", "AirActivity");
		toast(R.string.no_ir, "click powerOn_btn");
		Phone.net("none");
		toast(R.string.net_error, "click powerOn_btn");
		Phone.net("wifi");
		// Learned but not saved: still none.
		Phone.act("long powerOn_btn");
		Phone.act("click Next");
		assertTrue(Phone.waitFor(AirTv::saveAsked, 15000));
		Phone.act("click Cancel");
		toast(R.string.no_ir, "click powerOn_btn");

		Phone.act("long powerOn_btn");
		learn();
		toast(R.string.ctrl_success, "click powerOn_btn");
		toast(R.string.no_ir, "click powerOff_btn");
	}
}
