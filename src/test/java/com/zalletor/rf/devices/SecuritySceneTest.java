package com.zalletor.rf.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.R;
import com.zalletor.rf.xuanhuakjactivitys.SceneActivity;
import com.zalletor.rf.xuanhuakjactivitys.SecurityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Arming and disarming; running scenes and learning an infrared code for one, and a cancelled learn. */
@RunWith(RobolectricTestRunner.class)
public class SecuritySceneTest {

	private static int picture() {
		return shadowOf(((BitmapDrawable) ((ImageView) Phone.find("security_iv", -1)).getDrawable()).getBitmap()).getCreatedFromResId();
	}

	@Test
	public void armDisarmAndScenesAnswerFromTheGateway() {
		Phone.freshGateway();
		Phone.loginLan();
		int at = Gw.log().length();
		Gw.opened("click security_btn", SecurityActivity.class);
		assertEquals(Gw.text(R.string.ctrl_success), Gw.toast("click Arm"));
		Gw.logged(at, "security armed (type 0)");
		assertEquals(R.drawable.fortification, picture());
		assertEquals(Gw.text(R.string.ctrl_success), Gw.toast("click Disarm"));
		Gw.logged(at, "security disarmed (type 1)");
		assertEquals(R.drawable.disarming, picture());

		Gw.opened("click scene_btn", SceneActivity.class);
		assertEquals(Gw.text(R.string.ctrl_success), Gw.toast("click scene_tv 0"));
		Gw.logged(at, "scene 1 ('Home' picture 1) run");
		assertEquals(Gw.text(R.string.ctrl_success), Gw.toast("click scene_tv 1"));
		Gw.logged(at, "scene 2 ('Away' picture 2) run");

		// A long press learns a code for the scene: Next arms the gateway, the scene then takes the code.
		Gw.act("longrow scene_gv 2");
		Gw.act("click Next");
		assertEquals(Gw.text(R.string.learn_success), Gw.toast("click OK"));
		Gw.logged(at, "IR code learned for scene 3");

		// A cancelled learn: the next tap runs its own scene and says so.
		Gw.act("longrow scene_gv 3");
		Gw.act("click Cancel");
		assertEquals(Gw.text(R.string.ctrl_success), Gw.toast("click scene_tv 0"));
	}
}
