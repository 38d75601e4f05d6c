/*
 * Logs in with two cameras on the LAN and none in the gateway, then opens the LAN search. The
 * first camera is added to Bedroom after two refusals: its name is too long, and no room is
 * chosen. The second camera is refused for Bedroom and is then saved in the strip's first room.
 * The gateway log must show both adds with rising versions, and the list screen must show the new
 * names.
 */
package com.zalletor.rf.cameras;

import static com.zalletor.rf.cameras.CameraSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalletor.rf.Phone;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.dao.CameraDao;
import com.zalletor.rf.xuanhuakjactivitys.CameraAddActivity;
import com.zalletor.rf.xuanhuakjactivitys.CameraListActivity;
import com.zalletor.rf.xuanhuakjactivitys.LanSearchActivity;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The LAN search lists the cameras the SDK finds; the add screen saves each in a room of its own (tm add). */
@RunWith(RobolectricTestRunner.class)
public class CameraAddTest {
	@Test
	public void lanSearchListsCamerasAndAddSavesEachInARoomOfItsOwn() throws Exception {
		// false: the gateway holds no camera, so the search lists both CAM1 and CAM2.
		loginWithCameras(false);
		openList();
		Phone.act("click banner_add_ib");
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof LanSearchActivity, 10000));
		assertTrue(Phone.waitFor(() -> !shown("android:progress"), 10000)); // it stops at the first repeated answer
		assertEquals(Arrays.asList(CAM1, CAM2), names("lancamera_lv"));

		Phone.act("longrow lancamera_lv 0");
		Phone.idle(700);
		assertTrue(Phone.top() instanceof CameraAddActivity);
		// A long press must open a single add screen, so the test counts the windows that contain
		// a camera_name view.
		assertEquals(1, Phone.windows().stream().filter(w -> w.findViewById(R.id.camera_name) != null).count()); // one add screen, not two
		assertEquals(CAM1, text("camera_name"));
		// The name field starts out filled with the DID, so this refusal comes before any room
		// check.
		save("摄像头称过长，大于16个字节"); // the DID is 17 bytes
		Phone.act("type camera_name Door cam");
		save("未选择房间");
		Phone.find("Bedroom", -1).performClick();
		Phone.act("click addDevice_ib");
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof LanSearchActivity, 10000));
		assertEquals("添加摄像头成功", toast());
		// Once added, a camera drops out of the search list.
		assertEquals(Arrays.asList(CAM2), names("lancamera_lv"));

		Phone.act("row lancamera_lv 0");
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof CameraAddActivity, 10000));
		Phone.act("type camera_name Hall cam");
		Phone.find("Bedroom", -1).performClick();
		// Door cam already sits in Bedroom, so a second camera there is refused.
		save("此房间已经创建过摄像头");
		View strip = Phone.find("camera_hs", -1);
		// For a 960-pixel-wide screen this gives 960 * 715 / 960 = 715; the delta of 1 absorbs
		// integer rounding.
		assertEquals(ScreenPixel.SCREEN_WIDTH * 715 / 960, strip.getWidth(), 1); // five room cells
		// After the swipe, the idle lets the scroll settle so the save picks the first room, which
		// the log records as room 1.
		Phone.swipe(strip, 200, 0); // back to the strip's first room
		Phone.idle(500);
		Phone.act("click addDevice_ib");
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof LanSearchActivity, 10000));
		assertTrue(gatewayLog().contains("camera 1 added, version 2: 'Door cam' did " + CAM1 + " room 2"));
		assertTrue(gatewayLog().contains("camera 2 added, version 3: 'Hall cam' did " + CAM2 + " room 1"));
		// The stored IP is the address the search answered from (set in rf.cameras), not the one
		// in the test record.
		assertEquals("the address the camera answered from", "10.86.0.2", new CameraDao(Phone.top()).selAllCamera().get(0).getIp());

		Phone.back();
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof CameraListActivity, 10000));
		assertEquals(Arrays.asList("Door cam", "Hall cam"), names("camera_lv"));
	}
}
