/*
 * Opens the live view from the main screen and waits for 640x360 frames. It pans right and left,
 * comparing the picture's top pixel row, and saves one snapshot file under SmartHome/<DID>. It
 * then switches to the second room's camera, disconnects to a 320-wide placeholder and reconnects.
 * Finally it rewrites every stored password and expects no full-size frame within 3 s.
 */
package com.zalletor.rf.cameras;

import static com.zalletor.rf.cameras.CameraSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.zalletor.rf.Phone;
import com.zalletor.rf.bo.Camera;
import com.zalletor.rf.dao.CameraDao;
import com.zalletor.rf.xuanhuakjactivitys.CameraActivity;
import com.zalletor.rf.xuanhuakjactivitys.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** The live view from the main screen: picture, PTZ, snapshot, another room, disconnect and connect, back; a changed password. */
@RunWith(RobolectricTestRunner.class)
public class CameraLiveViewTest {
	@Test
	public void liveViewShowsMovesSnapsSwitchesRoomsAndReconnects() throws Exception {
		loginWithCameras(true);
		Phone.act("click camera_btn");
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof CameraActivity, 10000));
		assertEquals("Hall cam", text("cameraName_tv"));
		// picture() is read again on each poll because the ImageView's drawable changes as frames
		// arrive.
		assertTrue(Phone.waitFor(() -> picture().getWidth() == 640 && picture().getHeight() == 360, 10000));

		// Taken before the pan, so the right move must change both the row and the screen line,
		// and the left move must restore the exact row.
		int[] row = topRow();
		String shown = pictureLine();
		Phone.act("click right_ib");
		assertTrue(Phone.waitFor(() -> !Arrays.equals(row, topRow()), 10000));
		assertNotEquals(shown, pictureLine());
		Phone.act("click left_ib");
		assertTrue(Phone.waitFor(() -> Arrays.equals(row, topRow()), 10000));

		Phone.act("click photo_ib");
		Phone.act("click Save");
		assertTrue(Phone.waitFor(() -> "Snapshot saved.".equals(toast()), 10000));
		// Snapshots go to a folder named after the camera's DID, and exactly one file must be
		// there.
		File[] shots = new File(Environment.getExternalStorageDirectory(), "SmartHome/" + CAM1).listFiles();
		assertEquals(1, shots.length);
		// ImageIO reads the saved file on the host JVM to confirm it holds the full 640-wide
		// frame.
		assertEquals(640, ImageIO.read(shots[0]).getWidth());

		Phone.act("click cameraName_tv");
		assertTrue(Phone.waitFor(() -> shown("roomName_tv"), 10000));
		// Picks the second row of the room popup, which holds Door cam's room.
		Phone.act("click roomName_tv 1");
		assertEquals("Door cam", text("cameraName_tv"));
		assertTrue(Phone.waitFor(() -> picture().getWidth() == 640, 10000));

		Phone.act("click disconnect_ib");
		Phone.idle(500);
		// While disconnected the view shows a 320-wide placeholder instead of a 640-wide frame.
		assertEquals(320, picture().getWidth()); // the placeholder
		Phone.act("click connect_ib");
		assertTrue(Phone.waitFor(() -> picture().getWidth() == 640, 10000));

		Phone.act("back");
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof MainActivity, 10000));

		// The cameras' passwords have changed since: the stored one logs in, and is refused.
		CameraDao cameras = new CameraDao(Phone.top());
		// Each camera is saved again with a password different from the 123456 stored at login.
		for (Camera c : cameras.selAllCamera()) {
			c.setPassword("654321");
			cameras.updCamera(c);
		}
		Phone.act("click camera_btn");
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof CameraActivity, 10000));
		// assertFalse: within 3 s no 640-wide frame may appear, because the camera refuses the
		// stored password.
		assertFalse(Phone.waitFor(() -> picture().getWidth() == 640, 3000));
	}

	/**
	 * The casts throw if jpgview is not an ImageView holding a BitmapDrawable.
	 */
	private static Bitmap picture() {
		return ((BitmapDrawable) ((ImageView) Phone.find("jpgview", -1)).getDrawable()).getBitmap();
	}

	/** The screen's line for the picture: its size and a hash of its pixels. */
	private static String pictureLine() {
		// Scans the screen dump for the jpgview line; get() throws if there is no such line.
		String line = Phone.screen().lines().map(String::trim).filter(l -> l.startsWith("jpgview ")).findFirst().get();
		// The line itself is the failure message; the pattern fixes the size at 640x360 and
		// requires a six-digit hex hash.
		assertTrue(line, line.matches("jpgview ImageView 640x360 #[0-9a-f]{6}"));
		return line;
	}

	/** The picture's top row: the pattern there moves only with the camera. */
	private static int[] topRow() {
		int[] row = new int[640];
		// Copies row 0 with a stride of 640, which assumes the frame width checked earlier.
		picture().getPixels(row, 0, 640, 0, 0, 640, 1);
		return row;
	}
}
