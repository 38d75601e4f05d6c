/*
 * Builds "tm" table-management request frames for the device, room, scene, infrared, crontab and
 * camera tables. getTableManagementReq routes each request by operation type (0 add, 1 modify, 2
 * delete) and table name to a per-table builder. Each builder first sets length, command and
 * timeout on the inherited BaseReq state, and only then calls super.getReq() for the header. After
 * the header it writes an expect byte, a 2-byte table id and the type byte. An add or modify then
 * carries a 2-byte payload length and the record fields, while a delete carries a 2-byte index.
 * Unsupported combinations are logged and return null. Because the header fields are instance
 * state, each call overwrites the state left by the previous call.
 */
package com.zalletor.rf.core;

import android.util.Log;

import com.zalletor.rf.bo.Camera;
import com.zalletor.rf.bo.Crontab;
import com.zalletor.rf.bo.DeviceInfo;
import com.zalletor.rf.bo.DeviceInfrared;
import com.zalletor.rf.bo.Room;
import com.zalletor.rf.bo.Scene;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.utils.Tools;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 处理tm 数据库操作请求 发送消息到服务器
 */
public class TableManage extends BaseReq {
	
	private static final long serialVersionUID = 1L;
	private String TAG = "TableManagementReq";// 表操作请求

	/**
	 * Every delete goes through getDeleteTableReq, which needs an Integer index as the object and
	 * looks up the table id with Constat.getTableId. "gateway" is accepted only for delete, and
	 * "rfSystem" is refused.
	 */
	public byte[] getTableManagementReq(int type, Object object, String tableName)// 这里必须是object类型，用于表的修改
			throws UnsupportedEncodingException {
		byte[] tm = null;
		if (type == 2) {
			if (tableName.equals("rfSystem")) {
				Log.e(TAG, "错误：rfSystem表不允许修改");
			} else if (tableName.equals("deviceInfo")
					|| tableName.equals("room")
					|| tableName.equals("scene")
					|| tableName.equals("deviceInfrared")
					|| tableName.equals("crontab")
					|| tableName.equals("camera")
					|| tableName.equals("gateway")) {
				tm = getDeleteTableReq(type, object, tableName);
			} else {
				Log.e(TAG, "错误的表名字");
			}
		} else {
			if (tableName.equals("deviceInfo")) {// 设备表
				tm = getDeviceInfoTableReq(type, object);
			} else if (tableName.equals("room")) {// 房间表
				tm = getFloorAndRoomTableReq(type, object);
			} else if (tableName.equals("scene")) {// 模块情景表
				tm = getSceneTableReq(type, object);
			} else if (tableName.equals("deviceInfrared")) {// 设备红外表
				tm = getDeviceInfraredTableReq(type, object);
			} else if (tableName.equals("crontab")) {// 定时任务表
				tm = getCrontabTableReq(type, object);
			} else if (tableName.equals("camera")) {
				tm = getCameraTableReq(type, object);
			} else {
				Log.e(TAG, "错误的表名字");
			}
		}
		return tm;
	}

	private byte[] getDeleteTableReq(int type, Object object, String tableName) {
		byte[] tm = null;
		if (type == 0 || type == 1) {
			Log.e(TAG, "操作类型错误 type不等于2");
		} else if (type == 2) {
			int index = (Integer) object;
			// The 4 bytes are expect (1), table id (2) and type (1), and the 2 is the index. For a
			// default header length of h, the frame is h + 6 bytes.
			int len = getDefaultLen() + 4 + 2;
			setLen(len);
			setCmd("tm");
			setTimeOut(0);
			// The buffer is sized exactly to the frame. flip() is called through Buffer so that it
			// binds to Buffer.flip(), and get() then copies all getLen() bytes into the returned
			// array.
			ByteBuffer bb = ByteBuffer.allocate(getLen());
			bb.put(super.getReq());
			bb.put((byte) 0x00);// expect
			bb.put(Tools.itoReverseb(Constat.getTableId(tableName), 2));
			bb.put((byte) type);// type 0增加，1修改，2删除
			bb.put(Tools.itoReverseb(index, 2));
			((Buffer) bb).flip();
			tm = new byte[getLen()];
			bb.get(tm);
		} else {
			Log.e(TAG, "错误的操作类型 type = " + type);
		}
		return tm;
	}

	private byte[] getDeviceInfoTableReq(int type, Object object)
			throws UnsupportedEncodingException {
		byte[] tm = null;
		if (type == 0 || type == 1) {
			DeviceInfo deviceInfo = (DeviceInfo) object;
			// The 22 is a 2-byte length field plus a 20-byte payload: number 2 + name 16 + device
			// type 1 + room number 1.
			int len = getDefaultLen() + 4 + 22;
			setLen(len);
			setCmd("tm");
			setTimeOut(0);
			ByteBuffer bb = ByteBuffer.allocate(getLen());
			bb.put(super.getReq());
			bb.put((byte) 0x00);// expect
			bb.put(Tools.itoReverseb(2, 2));// 属于表2
			bb.put((byte) type);// type 0增加，1修改，2删除
			bb.put(Tools.itoReverseb(20, 2));// 增加20字节
			bb.put(Tools.itoReverseb(deviceInfo.getDeviceInfoNo(), 2));
			String s = deviceInfo.getDeviceName();
			byte[] data = Tools.StringToBytes(s, 16);
			bb.put(data);// 设备名称16字节
			// Casting to byte keeps only the low 8 bits, so a value of 256 or more wraps around
			// (256 is sent as 0).
			bb.put((byte) deviceInfo.getDeviceType());// 设备类型
			bb.put((byte) deviceInfo.getRoomNo());// 房间编号
			((Buffer) bb).flip();
			tm = new byte[getLen()];
			bb.get(tm);
		} else if (type == 2) {
			int index = (Integer) object;
			int len = getDefaultLen() + 4 + 2;
			setLen(len);
			setCmd("tm");
			setTimeOut(0);
			ByteBuffer bb = ByteBuffer.allocate(getLen());
			bb.put(super.getReq());
			bb.put((byte) 0x00);// expect
			bb.put(Tools.itoReverseb(2, 2));// 属于表2
			bb.put((byte) type);// type 0增加，1修改，2删除
			bb.put(Tools.itoReverseb(index, 2));
			((Buffer) bb).flip();
			tm = new byte[getLen()];
			bb.get(tm);
		} else {
			Log.e(TAG, "错误的操作类型 type = " + type);
		}
		return tm;
	}

	private byte[] getCameraTableReq(int type, Object object)
			throws UnsupportedEncodingException {
		byte[] tm = null;
		if (type == 0 || type == 1) {
			Camera camera = (Camera) object;
			// The 164 is a 2-byte length field plus 162 payload bytes: index 2 + URL 50 + IP 4 +
			// port 2 + type 1 + UID 45 + user 20 + password 20 + room number 2 + name 16.
			int len = getDefaultLen() + 4 + 164;// 设置包长度
			setLen(len);
			setCmd("tm");
			setTimeOut(0);
			ByteBuffer bb = ByteBuffer.allocate(getLen());
			bb.put(super.getReq());
			bb.put((byte) 0x00);// expect
			bb.put(Tools.itoReverseb(7, 2));// 属于表7
			bb.put((byte) type);// type 0增加，1修改，2删除
			bb.put(Tools.itoReverseb(162, 2));// 增加162个字节
			bb.put(Tools.itoReverseb(camera.getIndex(), 2));
			bb.put(Tools.StringToBytes(camera.getUrl(), 50));
			// The IP must be dotted text with at least four numeric parts, one byte each. Fewer
			// parts throw ArrayIndexOutOfBoundsException, non-numeric parts throw
			// NumberFormatException, and a part above 255 wraps around (for example 300 is sent as
			// 44).
			String[] split = camera.getIp().split("\\.");
			for (int i = 0; i < 4; i++) {
				int num = Integer.valueOf(split[i]);
				bb.put((byte) num);
			}
			bb.put(Tools.itoReverseb(camera.getPort(), 2));
			bb.put((byte) camera.getType());
			bb.put(Tools.StringToBytes(camera.getUid(), 45));
			bb.put(Tools.StringToBytes(camera.getUser(), 20));
			bb.put(Tools.StringToBytes(camera.getPassword(), 20));
			bb.put(Tools.itoReverseb(camera.getRoomNo(), 2));
			bb.put(Tools.StringToBytes(camera.getName(), 16));
			// 处理以上封装好的数据
			((Buffer) bb).flip();
			tm = new byte[getLen()];
			bb.get(tm);
		} else if (type == 2) {
			int index = (Integer) object;
			int len = getDefaultLen() + 4 + 2;// 设置包长度
			setLen(len);
			setCmd("tm");
			setTimeOut(0);
			ByteBuffer bb = ByteBuffer.allocate(getLen());
			bb.put(super.getReq());
			bb.put((byte) 0x00);// expect
			bb.put(Tools.itoReverseb(7, 2));// 属于表7
			bb.put((byte) type);// type 0增加，1修改，2删除
			bb.put(Tools.itoReverseb(index, 2));
			((Buffer) bb).flip();
			tm = new byte[getLen()];
			bb.get(tm);
		} else {
			Log.e(TAG, "错误的操作类型 type = " + type);
		}
		return tm;
	}

	private byte[] getCrontabTableReq(int type, Object object)
			throws UnsupportedEncodingException {
		byte[] tm = null;
		if (type == 0 || type == 1) {
			Crontab crontab = (Crontab) object;
			// The 32 is a 2-byte length field plus 30 payload bytes: number 2 + name 16 + device
			// type, cmd, data and reserved 4 + year 2 + month, day, hour, minute, second and week
			// 6.
			int len = getDefaultLen() + 4 + 32;// 设置包长度
			setLen(len);
			setCmd("tm");
			setTimeOut(0);
			ByteBuffer bb = ByteBuffer.allocate(getLen());
			bb.put(super.getReq());
			bb.put((byte) 0x00);// expect
			bb.put(Tools.itoReverseb(6, 2));// 属于表6
			bb.put((byte) type);// type 0增加，1修改，2删除
			bb.put(Tools.itoReverseb(30, 2));// 增加30个字节
			bb.put(Tools.itoReverseb(crontab.getCrontabNo(), 2));
			bb.put(Tools.StringToBytes(crontab.getName(), 16));
			bb.put((byte) crontab.getDeviceType());
			bb.put((byte) crontab.getCmd());
			bb.put((byte) crontab.getData());
			bb.put((byte) crontab.getReserved());
			bb.put(Tools.itoReverseb(crontab.getYear(), 2));
			bb.put((byte) crontab.getMonth());
			bb.put((byte) crontab.getDay());
			bb.put((byte) crontab.getHour());
			bb.put((byte) crontab.getMinute());
			bb.put((byte) crontab.getSecond());
			bb.put((byte) crontab.getWeek());
			((Buffer) bb).flip();
			tm = new byte[getLen()];
			bb.get(tm);
		} else if (type == 2) {
			// Unlike the other builders, this delete branch expects a Crontab object and takes the
			// index from its number.
			Crontab crontab = (Crontab) object;
			int index = crontab.getCrontabNo();
			int len = getDefaultLen() + 4 + 2;// 设置包长度
			setLen(len);
			setCmd("tm");
			setTimeOut(0);
			ByteBuffer bb = ByteBuffer.allocate(getLen());
			bb.put(super.getReq());
			bb.put((byte) 0x00);// expect
			bb.put(Tools.itoReverseb(6, 2));// 属于表6
			bb.put((byte) type);// type 0增加，1修改，2删除
			bb.put(Tools.itoReverseb(index, 2));
			((Buffer) bb).flip();
			tm = new byte[getLen()];
			bb.get(tm);
		} else {
			Log.e(TAG, "错误的操作类型 type = " + type);
		}
		return tm;
	}

	private byte[] getDeviceInfraredTableReq(int type, Object object) {
		byte[] tm = null;
		if (type == 0 || type == 1) {
			DeviceInfrared deviceInfrared = (DeviceInfrared) object;
			// The 14 is a 2-byte length field plus 12 payload bytes: number 2 + device index 2 +
			// order + IR number 2, so the order must encode to exactly 6 bytes in the platform
			// charset. A longer order overflows the buffer. A shorter one leaves the limit below
			// getLen() after flip, so the get() call throws BufferUnderflowException.
			int len = getDefaultLen() + 4 + 14;// 设置包长度
			setLen(len);
			setCmd("tm");
			setTimeOut(0);
			ByteBuffer bb = ByteBuffer.allocate(getLen());
			bb.put(super.getReq());
			bb.put((byte) 0x00);// expect
			bb.put(Tools.itoReverseb(5, 2));// 属于表5
			bb.put((byte) type);// type 0增加，1修改，2删除
			bb.put(Tools.itoReverseb(12, 2));// 附加12个字节
			bb.put(Tools.itoReverseb(deviceInfrared.getDeviceInfraredNo(), 2));
			bb.put(Tools.itoReverseb(deviceInfrared.getDeviceIndex(), 2));
			bb.put(deviceInfrared.getOrder().getBytes());
			bb.put(Tools.itoReverseb(deviceInfrared.getIrNo(), 2));
			((Buffer) bb).flip();
			tm = new byte[getLen()];
			bb.get(tm);
		} else if (type == 2) {
			int index = (Integer) object;
			int len = getDefaultLen() + 4 + 2;// 设置包长度
			setLen(len);
			setCmd("tm");
			setTimeOut(0);
			ByteBuffer bb = ByteBuffer.allocate(getLen());
			bb.put(super.getReq());
			bb.put((byte) 0x00);// expect
			bb.put(Tools.itoReverseb(5, 2));// 属于表5
			bb.put((byte) type);// type 0增加，1修改，2删除
			bb.put(Tools.itoReverseb(index, 2));
			((Buffer) bb).flip();
			tm = new byte[getLen()];
			bb.get(tm);
		} else {
			Log.e(TAG, "错误的操作类型 type = " + type);
		}
		return tm;
	}

	private byte[] getSceneTableReq(int type, Object object)
			throws UnsupportedEncodingException {
		byte[] tm = null;
		// A scene can only be modified; an add or delete request is logged and returns null.
		if (type == 0 || type == 2) {
			Log.e(TAG, "情景不能添加或删除");
		} else if (type == 1) {
			Scene scene = (Scene) object;
			// The 22 is a 2-byte length field plus 20 payload bytes: number 2 + name 16 + picture
			// id 1 + reserved 1.
			int len = getDefaultLen() + 4 + 22;// 设置包长度
			setLen(len);
			setCmd("tm");
			setTimeOut(0);
			ByteBuffer bb = ByteBuffer.allocate(getLen());
			bb.put(super.getReq());
			bb.put((byte) 0x00);// expect
			bb.put(Tools.itoReverseb(4, 2));// 属于表4
			bb.put((byte) type);// type 0增加，1修改，2删除
			bb.put(Tools.itoReverseb(20, 2));
			bb.put(Tools.itoReverseb(scene.getSceneNo(), 2));
			bb.put(Tools.StringToBytes(scene.getSceneName(), 16));
			bb.put((byte) scene.getPicId());// 图片ID
			bb.put((byte) scene.getBak());// 保留
			((Buffer) bb).flip();
			tm = new byte[getLen()];
			bb.get(tm);
		} else {
			Log.e(TAG, "错误的操作类型 type = " + type);
		}
		return tm;
	}

	private byte[] getFloorAndRoomTableReq(int type, Object object)
			throws UnsupportedEncodingException {
		byte[] tm = null;
		if (type == 0 || type == 1) {
			Room room = (Room) object;
			// The 20 is a 2-byte length field plus 18 payload bytes: room number 2 + name 16.
			int len = getDefaultLen() + 4 + 20;// 设置包长度
			setLen(len);
			setCmd("tm");
			setTimeOut(0);
			ByteBuffer bb = ByteBuffer.allocate(getLen());
			bb.put(super.getReq());
			bb.put((byte) 0x00);// expect
			bb.put(Tools.itoReverseb(3, 2));// 属于表3
			bb.put((byte) type);// type 0增加，1修改，2删除
			bb.put(Tools.itoReverseb(18, 2));// 附加18个字节
			bb.put(Tools.itoReverseb(room.getRoomNo(), 2));
			bb.put(Tools.StringToBytes(room.getName(), 16));
			((Buffer) bb).flip();
			tm = new byte[getLen()];
			bb.get(tm);
		} else if (type == 2) {
			int index = (Integer) object;
			int len = getDefaultLen() + 4 + 2;// 设置包长度
			setLen(len);
			setCmd("tm");
			setTimeOut(0);
			ByteBuffer bb = ByteBuffer.allocate(getLen());
			bb.put(super.getReq());
			bb.put((byte) 0x00);// expect
			bb.put(Tools.itoReverseb(3, 2));// 属于表3
			bb.put((byte) type);// type 0增加，1修改，2删除
			bb.put(Tools.itoReverseb(index, 2));
			((Buffer) bb).flip();
			tm = new byte[getLen()];
			bb.get(tm);
		} else {
			Log.e(TAG, "错误的操作类型 type = " + type);
		}
		return tm;
	}
	
}
