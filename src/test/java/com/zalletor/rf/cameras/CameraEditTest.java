/*
 * Starts with Hall cam in room 1 and Door cam in room 2, both stored in the gateway. It changes
 * only the first camera's room, then the second camera's name and room, and deletes the first with
 * a long press. Each step is checked against the toast, the list names and the gateway log.
 */
package com.zalletor.rf.cameras;

import static com.zalletor.rf.cameras.CameraSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalletor.rf.Phone;
import com.zalletor.rf.xuanhuakjactivitys.CameraListActivity;
import com.zalletor.rf.xuanhuakjactivitys.CameraModifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The edit screen changes a camera's name and room (tm modify); a long press deletes one (tm delete). */
@RunWith(RobolectricTestRunner.class)
public class CameraEditTest {
	@Test
	public void editChangesNameAndRoomAndLongPressDeletes() throws Exception {
		loginWithCameras(true);
		openList();
		Phone.act("row camera_lv 0");
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof CameraModifyActivity, 10000));
		// Saving with nothing changed is refused, and the edit screen stays open.
		save("The camera was not changed.");
		// The right arrow moves Hall cam from room 1 to room 2, as the log line below confirms.
		Phone.act("click showRightRoom_ib"); // the room alone
		Phone.act("click addDevice_ib");
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof CameraListActivity, 10000));
		assertEquals("摄像头修改成功", toast());
		assertTrue(gatewayLog().contains("camera 1 modified, version 4: 'Hall cam' did " + CAM1 + " room 2"));

		// Row 1 is Door cam (room 2); the left arrow moves it to room 1.
		Phone.act("row camera_lv 1");
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof CameraModifyActivity, 10000));
		Phone.act("type camera_name Porch cam");
		Phone.act("click showLeftRoom_ib");
		Phone.act("click addDevice_ib");
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof CameraListActivity, 10000));
		assertEquals(Arrays.asList("Hall cam", "Porch cam"), names("camera_lv"));
		assertTrue(gatewayLog().contains("camera 2 modified, version 5: 'Porch cam' did " + CAM2 + " room 1"));

		// A long press should raise only the delete dialog; the idle gives any stray edit screen
		// time to start before the check.
		Phone.act("longrow camera_lv 0");
		Phone.idle(700);
		assertTrue(Phone.top() instanceof CameraListActivity); // the dialog only, not the edit screen too
		Phone.act("click 删除");
		// Waits until the list refreshes to the one remaining camera.
		assertTrue(Phone.waitFor(() -> names("camera_lv").equals(Arrays.asList("Porch cam")), 10000));
		assertEquals("Camera deleted.", toast());
		assertTrue(gatewayLog().contains("camera 1 deleted"));
	}
}
