package com.zalletor.rf.cameras;

import static com.zalletor.rf.cameras.CameraSteps.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The list shows the cameras the gateway keeps (table 7, read at login). */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest {
	@Test
	public void listShowsTheCamerasStoredInTheGateway() throws Exception {
		loginWithCameras(true);
		openList();
		assertEquals(Arrays.asList("Hall cam", "Door cam"), names("camera_lv"));
	}
}
