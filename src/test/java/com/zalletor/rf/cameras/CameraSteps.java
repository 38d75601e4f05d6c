package com.zalletor.rf.cameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalletor.rf.Phone;
import com.zalletor.rf.bo.Camera;
import com.zalletor.rf.core.TableManage;
import com.zalletor.rf.xuanhuakjactivitys.CameraListActivity;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The steps the camera tests share. One test a class: a login binds the app's UDP port for the rest
 * of the JVM (surefire forks one for each class).
 */
final class CameraSteps {
	static final String CAM1 = "VIEW-000001-ABCDE", CAM2 = "VIEW-000002-FGHIJ";

	/** Fresh stand-ins: two cameras on the LAN and, with inGateway, Hall cam (room 1) and Door cam (room 2) in the gateway; then the LAN login. */
	static void loginWithCameras(boolean inGateway) throws Exception {
		System.setProperty("rf.cameras", CAM1 + "@10.86.0.2," + CAM2 + "@10.86.0.2");
		Phone.freshGateway();
		if (inGateway) {
			storeInGateway(1, CAM1, 1, "Hall cam");
			storeInGateway(2, CAM2, 2, "Door cam");
		}
		Phone.loginLan();
	}

	/** A camera record as CameraAddActivity makes it, sent to the gateway (tm add, table 7). */
	static void storeInGateway(int index, String did, int room, String name) throws Exception {
		Camera c = new Camera();
		c.setIndex(index);
		c.setUrl(did);
		c.setIp("192.168.1.104");
		c.setPort(80);
		c.setType(20);
		c.setUid("examplecam188");
		c.setUser("admin");
		c.setPassword("123456");
		c.setRoomNo(room);
		c.setName(name);
		byte[] f = new TableManage().getTableManagementReq(0, c, "camera");
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(f, f.length, InetAddress.getByName(System.getProperty("rf.broadcast")), 8086));
		}
		assertTrue(Phone.waitFor(() -> gatewayLog().contains("camera " + index + " added"), 10000));
	}

	/** The camera list, started as the settings screen's row starts it. */
	static void openList() {
		Application app = RuntimeEnvironment.getApplication();
		app.startActivity(new Intent(app, CameraListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Phone.idle(500);
		assertTrue(Phone.top() instanceof CameraListActivity);
	}

	/** Taps the save button and expects this refusal. */
	static void save(String toast) {
		Phone.act("click addDevice_ib");
		assertEquals(toast, Phone.toastText(ShadowToast.getLatestToast()));
	}

	static String toast() {
		return Phone.toastText(ShadowToast.getLatestToast());
	}

	/** The camera names a list shows. */
	static List<String> names(String list) {
		ListView lv = (ListView) Phone.find(list, -1);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			names.add(((TextView) lv.getChildAt(i).findViewById(R.id.cameraName_tv)).getText().toString());
		}
		return names;
	}

	static boolean shown(String id) {
		try {
			return Phone.find(id, -1) != null;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	static String text(String id) {
		return ((TextView) Phone.find(id, -1)).getText().toString();
	}

	/** What the gateway stand-in logged since its start. */
	static String gatewayLog() {
		String dir = System.getenv().getOrDefault("GW_RUN", "/tmp/rf-gateway-" + System.getenv().getOrDefault("GW_NS", "rfgw"));
		try {
			return new String(Files.readAllBytes(Paths.get(dir, "log")), "UTF-8");
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
