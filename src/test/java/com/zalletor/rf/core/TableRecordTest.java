package com.zalletor.rf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalletor.rf.bo.Camera;
import com.zalletor.rf.bo.Room;
import com.zalletor.rf.constat.What;
import com.zalletor.rf.dao.CameraDao;
import com.zalletor.rf.dao.RoomDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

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

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HashMap<Integer, HashMap<Integer, Integer>> tables = new HashMap<Integer, HashMap<Integer, Integer>>();
	private final HashMap<Integer, Integer> versions = new HashMap<Integer, Integer>();

	/** Table 3 is being read, and no packet of it is in yet. */
	private void readingTable3() {
		HashMap<Integer, Integer> packets = new HashMap<Integer, Integer>();
		packets.put(0, 3);
		tables.put(3, packets);
		versions.put(3, 1);
	}

	/** Packet packet of table 3 arrives, holding no record; end 0 marks the last one. */
	private void receive(int packet, int end) {
		byte[] rt = {'h', 'd', 0, 13, 'r', 't', 0, 0, 3, 0, (byte) packet, 0, (byte) end};
		ReadTableManage.processReceData(context, handler, tables, versions, null, rt, null);
	}

	@Test
	public void tableCompletesWhenTheLossCheckRanBeforeTheEndPacket() {
		readingTable3();
		receive(1, 1);
		ReadTableManage.reReadLosePacket(context, handler, tables, versions, false);
		receive(2, 0);
		assertTrue(tables.isEmpty());
	}

	@Test
	public void lossCheckAsksAgainForAPacketMissingBeforeTheEndPacket() {
		readingTable3();
		receive(1, 1);
		receive(3, 0);
		ReadTableManage.reReadLosePacket(context, handler, tables, versions, false);
		// No gateway address is set, so the request for packet 2 cannot go out.
		assertTrue(handler.hasMessages(What.SEND_READ_TABLE_CMD_FAIL_WHAT));
	}
}
