package com.zalletor.rf.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zalletor.rf.bo.Camera;
import com.zalletor.rf.bo.Room;
import com.zalletor.rf.dao.CameraDao;
import com.zalletor.rf.dao.RoomDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A record written by TableManage (tm) and read back by ReadTableManage from an rt packet, the
 * way the gateway hands the same bytes back, lands in the database unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class TableRecordTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** An rt packet of one table holding the record that a tm frame carries from byte 11 on. */
	private static byte[] rtPacket(byte[] tm, int table) {
		int len = 13 + tm.length - 11;
		byte[] rt = new byte[len];
		rt[0] = 'h';
		rt[1] = 'd';
		rt[2] = (byte) (len >> 8);
		rt[3] = (byte) len;
		rt[4] = 'r';
		rt[5] = 't';
		rt[8] = (byte) table;
		rt[12] = 1;
		System.arraycopy(tm, 11, rt, 13, tm.length - 11);
		return rt;
	}

	@Test
	public void roomRecordRoundTrips() throws Exception {
		Room room = new Room();
		room.setRoomNo(258);
		room.setName("客厅 Living");
		byte[] tm = new TableManage().getTableManagementReq(0, room, "room");
		assertEquals(tm.length, (tm[2] & 0xff) << 8 | (tm[3] & 0xff));
		assertEquals(2, tm[13]);
		assertEquals(1, tm[14]);

		byte[] rt = rtPacket(tm, 3);
		ReadTableManage.dealRoom(rt, rt.length, context);

		Room read = new RoomDao(context).selRoomByRoomNo(258);
		assertEquals("客厅 Living", read.getName());
	}

	@Test
	public void cameraRecordRoundTrips() throws Exception {
		Camera camera = new Camera();
		camera.setIndex(3);
		camera.setUrl("VIEW-000001-ABCDE");
		camera.setIp("192.168.1.104");
		camera.setPort(8080);
		camera.setType(20);
		camera.setUid("examplecam188");
		camera.setUser("admin");
		camera.setPassword("123456");
		camera.setRoomNo(300);
		camera.setName("门口");
		byte[] tm = new TableManage().getTableManagementReq(0, camera, "camera");

		byte[] rt = rtPacket(tm, 7);
		ReadTableManage.dealCamera(rt, rt.length, context);

		Camera read = new CameraDao(context).selAllCamera().get(0);
		assertEquals(camera.toString(), read.toString());
	}
}
