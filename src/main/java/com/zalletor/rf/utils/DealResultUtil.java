/*
 * Turns raw gateway packets into app actions. dealReceData3 routes each received packet to
 * MinaService and/or the visible screen by local broadcast, keyed on the two command characters at
 * bytes 4 and 5. The deal* table parsers walk fixed-layout records that start at byte 12, build
 * bean lists and bulk-insert them through the matching DAO. dealTableVersion compares the server's
 * table versions with the local Version rows, clears stale tables, sends read-table commands
 * through MinaService and fills the caller's maps so the caller can track which replies are still
 * due. dealError turns a status code into a log line and a toast.
 */
package com.zalletor.rf.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.zalletor.rf.bo.Camera;
import com.zalletor.rf.bo.Crontab;
import com.zalletor.rf.bo.DeviceInfo;
import com.zalletor.rf.bo.DeviceInfrared;
import com.zalletor.rf.bo.Gateway;
import com.zalletor.rf.bo.Room;
import com.zalletor.rf.bo.Scene;
import com.zalletor.rf.bo.Version;
import com.zalletor.rf.constat.Constat;
import com.zalletor.rf.constat.Table;
import com.zalletor.rf.core.CmdManage;
import com.zalletor.rf.dao.CameraDao;
import com.zalletor.rf.dao.CrontabDao;
import com.zalletor.rf.dao.DeviceInfoDao;
import com.zalletor.rf.dao.DeviceInfraredDao;
import com.zalletor.rf.dao.GatewayDao;
import com.zalletor.rf.dao.RoomDao;
import com.zalletor.rf.dao.SceneDao;
import com.zalletor.rf.dao.VersionDao;
import com.zalletor.rf.mina.MinaService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DealResultUtil {
	private static final String TAG = "DealResultUtil";

	/**
	 * Bounds check used before each record is parsed: true when count bytes starting at offset fit
	 * inside data. Writing it as offset <= length - count keeps offset + count from overflowing.
	 * Example: a 34-byte packet with offset 12 and count 22 passes (12 <= 12), but a 33-byte
	 * packet fails and parsing stops.
	 */
	private static boolean hasBytes(byte[] data, int offset, int count) {
		return data != null && offset >= 0 && count >= 0
				&& offset <= data.length - count;
	}

	/**
	 * 处理接收到的数据
	 * 
	 * @param receData
	 *            数据
	 */
	public static void dealReceData3(Context context, byte[] receData,
			int activityFlag) {
		// Every path below except the two early returns ends in one broadcast with flag 0xFF
		// carrying the whole packet. Login ("cl") and gateway-query ("qg") replies may also send
		// an earlier 0xFE copy to MinaService. The packet must be at least 6 bytes long, because
		// bytes 4 and 5 are read without a check.
		Intent intent;
		// Bytes 4 and 5 hold the two-letter command code. Casting a byte to char keeps ASCII
		// letters as they are, so they compare directly with 'h', 'b' and the others.
		char receData1 = (char) receData[4];
		char receData2 = (char) receData[5];
		// Heartbeats go only to MinaService and never reach an activity.
		if (receData1 == 'h' && receData2 == 'b') {
			intent = new Intent(Constat.MINASERVICE_ACTION);
			Log.d(TAG, "将心跳包数据传递给MinaService");
		} else if (receData1 == 'c' && receData2 == 'l') {
			// 登录指令，将接收到的登录指令发送给MinaService
			if (activityFlag != Constat.LOGINACTIVITY) {
				// Unless the login screen itself is the receiver, MinaService gets its own 0xFE
				// copy. That way the service sees the login reply even while another screen is
				// showing.
				intent = new Intent(Constat.MINASERVICE_ACTION);
				intent.putExtra("flag", 0xFE);
				intent.putExtra("receData", receData);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				Log.d(TAG, "将登录数据传递给MinaService");
			}

			// When the receiver is MinaService, the 0xFE copy above was its delivery, so the 0xFF
			// broadcast is skipped. This avoids handing the service the same packet twice.
			if (activityFlag == Constat.MINASERVICE)
				return;
			String action = Constat.getCurrentActivityAction(activityFlag);
			intent = new Intent(action);

		} else if (receData1 == 'q' && receData2 == 'g') {
			// 查询指定网关指令
			if (activityFlag != Constat.LOGINACTIVITY) {
				// Handled the same way as login: MinaService gets a 0xFE copy unless the login
				// screen is the receiver, and a MinaService receiver returns before the 0xFF
				// broadcast.
				intent = new Intent(Constat.MINASERVICE_ACTION);
				intent.putExtra("flag", 0xFE);
				intent.putExtra("receData", receData);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				Log.d(TAG, "将查询指定网关数据传递给MinaService");
			}

			if (activityFlag == Constat.MINASERVICE) {
				Log.e(TAG, "发送广播给MinaService");
				return;
			}
			String action = Constat.getCurrentActivityAction(activityFlag);
			intent = new Intent(action);

			Log.e(TAG, "发送广播给" + Constat.getCurrentActivityAction(activityFlag));
		} else {
			// 获取当前显示的Activity的广播ACTION
			String action = Constat.getCurrentActivityAction(activityFlag);
			intent = new Intent(action);
			Log.i(TAG, "dealReceData3()-将读取到的数据广播给：" + action);
		}

		// The flag lets receivers tell this delivery apart from the 0xFE copy that MinaService may
		// already have received.
		intent.putExtra("flag", 0xFF);
		intent.putExtra("receData", receData);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	// 处理设备表
	public static void dealDeviceInfo(byte[] receData, int len,
			Context context) {
		Log.d(TAG, "start dealDeviceInfo");
		// Table payloads start at offset 12, and every record begins with a 2-byte length. Each
		// parser in this class uses this same layout.
		int j = 10 + 2;
		DeviceInfoDao ddd = new DeviceInfoDao(context);
		List<DeviceInfo> dsList = new ArrayList<DeviceInfo>();
		DeviceInfo ds = null;
		int devCount = 0;// 处理到的表数量
		while (len > j)// 遍历表里的所有数据
		{
			// 22 bytes are needed for length(2) + number(2) + name(16) + model(1) + room(1). A
			// short tail stops the loop rather than reading past the end of the array.
			if (!hasBytes(receData, j, 22)) {
				break;
			}
			int sceneInfo_len = StringUtil.byte2Int2(receData, j);
			// A zero or negative record length would stop the cursor from moving forward, so it is
			// treated as the end of the data.
			if (sceneInfo_len <= 0) {
				break;
			}
			j += 2;
			int deviceNo = StringUtil.byte2Int2(receData, j);
			j += 2;
			byte[] rem = new byte[16];// 设备名称
			for (int i = 0; i < rem.length; i++) {
				rem[i] = receData[j + i];
			}
			String deviceName = Tools.bytesToString(rem);
			j += 16;
			int deviceModel = receData[j] & 0xFF;
			j += 1;
			int sceneNo = receData[j] & 0xFF;
			j += 1;
			devCount++;
			// The cursor is recomputed from the record count instead of from the bytes read, so
			// every record is taken to share this stride. Example: with length 30, record 1 starts
			// at 12 and record 2 at 42, and any bytes after the 22 parsed ones are skipped.
			j = sceneInfo_len * devCount + 12;
			ds = new DeviceInfo();
			ds.setDeviceInfoNo(deviceNo);
			ds.setDeviceName(deviceName);
			ds.setDeviceType(deviceModel);
			ds.setRoomNo(sceneNo);
			Log.d(TAG, "dealDeviceInfo()-deviceInfo=" + ds);
			dsList.add(ds);
		}
		// Nothing is written when no record was parsed, so an empty or truncated packet leaves the
		// table untouched.
		if (dsList.size() > 0) {
			ddd.insDeviceInfos(dsList);
		}
		Log.d(TAG, "end dealDeviceInfo");
	}

	// 处理房间表
	public static void dealRoom(byte[] receData, int len, Context context) {
		Log.d(TAG, "start dealRoom");
		int j = 10 + 2;
		RoomDao ddd = new RoomDao(context);
		List<Room> dsList = new ArrayList<Room>();
		Room ds = null;
		int docount = 0;// 处理到的表数量
		while (len > j)// 遍历表里的所有数据
		{
			// A room record needs 20 bytes: length(2) + number(2) + name(16).
			if (!hasBytes(receData, j, 20)) {
				break;
			}
			int sceneInfo_len = StringUtil.byte2Int2(receData, j);
			if (sceneInfo_len <= 0) {
				break;
			}
			j += 2;
			int roomNo = StringUtil.byte2Int2(receData, j);
			j += 2;
			byte[] rem = new byte[16];// 房间名称
			for (int i = 0; i < rem.length; i++) {
				rem[i] = receData[j + i];
			}
			String name = Tools.bytesToString(rem);
			j += 16;
			docount++;
			// The same fixed-stride jump as the device table: the next room starts at 12 + length
			// × rooms parsed.
			j = sceneInfo_len * docount + 12;

			ds = new Room();
			ds.setRoomNo(roomNo);
			ds.setName(name);
			dsList.add(ds);
		}
		if (dsList.size() > 0) {
			ddd.insRooms(dsList);
		}
		Log.d(TAG, "end dealRoom");
	}

	// 处理情景表
	public static void dealScene(byte[] receData, int len, Context context) {
		Log.d(TAG, "start dealScene");
		int j = 10 + 2;
		SceneDao ddd = new SceneDao(context);
		List<Scene> dsList = new ArrayList<Scene>();
		Scene ds = null;
		int docount = 0;// 处理到的表数量
		while (len > j)// 遍历表里的所有数据
		{
			// Scene records use the same 22-byte minimum as devices: length, number, 16-byte name
			// and two single bytes.
			if (!hasBytes(receData, j, 22)) {
				break;
			}
			int sceneInfo_len = StringUtil.byte2Int2(receData, j);
			if (sceneInfo_len <= 0) {
				break;
			}
			j += 2;
			int sceneNo = StringUtil.byte2Int2(receData, j);
			j += 2;
			byte[] rem = new byte[16];// 情景名称
			for (int i = 0; i < rem.length; i++) {
				rem[i] = receData[j + i];
			}
			String rslName = Tools.bytesToString(rem);
			j += 16;
			// These two unsigned bytes are stored as the scene's picture id and its bak field.
			int rl = receData[j] & 0xFF;
			j += 1;
			int rr = receData[j] & 0xFF;
			j += 1;
			docount++;
			j = sceneInfo_len * docount + 12;

			ds = new Scene();
			ds.setSceneNo(sceneNo);
			ds.setSceneName(rslName);
			ds.setPicId(rl);
			ds.setBak(rr);
			dsList.add(ds);
		}
		if (dsList.size() > 0) {
			ddd.insScenes(dsList);
		}
		Log.d(TAG, "end dealScene");
	}

	// 处理红外表
	public static void dealDeviceInfrared(byte[] receData, int len,
			Context context) {
		Log.d(TAG, "start dealDeviceInfrared");
		int j = 10 + 2;

		DeviceInfraredDao ddd = new DeviceInfraredDao(context);
		List<DeviceInfrared> dsList = new ArrayList<DeviceInfrared>();
		DeviceInfrared ds = null;
		int docount = 0;// 处理到的表数量
		while (len > j)// 遍历表里的所有数据
		{
			// An infrared record needs 14 bytes: length(2) + device number(2) + index(2) +
			// command(6) + IR number(2).
			if (!hasBytes(receData, j, 14)) {
				break;
			}
			int sceneInfo_len = StringUtil.byte2Int2(receData, j);
			if (sceneInfo_len <= 0) {
				break;
			}
			j += 2;
			int deviceInfrared = StringUtil.byte2Int2(receData, j);
			j += 2;
			int deviceIndex = StringUtil.byte2Int2(receData, j);
			j += 2;
			byte[] rem = new byte[6];// 指令
			for (int i = 0; i < rem.length; i++) {
				rem[i] = receData[j + i];
			}
			// The 6 command bytes become a String in the platform default charset without
			// trimming. Any padding bytes therefore stay in the stored order value.
			String deviceName = new String(rem, 0, rem.length);
			j += 6;
			int sceneNo = StringUtil.byte2Int2(receData, j);
			j += 2;
			docount++;
			j = sceneInfo_len * docount + 12;

			ds = new DeviceInfrared();
			ds.setDeviceIndex(deviceIndex);
			ds.setDeviceInfraredNo(deviceInfrared);
			ds.setIrNo(sceneNo);
			ds.setOrder(deviceName);
			dsList.add(ds);
		}
		if (dsList.size() > 0) {
			ddd.insDeviceInfrareds(dsList);
		}
		Log.d(TAG, "end dealDeviceInfrared");
	}

	// 处理定时器表
	public static void dealCrontab(byte[] receData, int len, Context context) {
		Log.d(TAG, "start dealCrontab");
		int j = 10 + 2;
		CrontabDao ddd = new CrontabDao(context);
		List<Crontab> dsList = new ArrayList<Crontab>();
		Crontab ds = null;
		int docount = 0;// 处理到的表数量
		while (len > j)// 遍历表里的所有数据
		{
			// A timer record needs 32 bytes: length, number, 16-byte name, four flag bytes, a
			// 2-byte year and six date/time/week bytes.
			if (!hasBytes(receData, j, 32)) {
				break;
			}
			int sceneInfo_len = StringUtil.byte2Int2(receData, j);
			if (sceneInfo_len <= 0) {
				break;
			}
			j += 2;
			int timerNo = StringUtil.byte2Int2(receData, j);
			j += 2;
			byte[] rem = new byte[16];// 定时器名称
			for (int i = 0; i < rem.length; i++) {
				rem[i] = receData[j + i];
			}
			String timerName = Tools.bytesToString(rem);
			j += 16;
			int deviceType = receData[j] & 0xFF;
			j += 1;
			int state = receData[j] & 0xFF;
			j += 1;
			int onOffStyle = receData[j] & 0xFF;
			j += 1;
			int startAfterPower = receData[j] & 0xFF;
			j += 1;
			int year = StringUtil.byte2Int2(receData, j);
			j += 2;
			int month = receData[j] & 0xFF;
			j += 1;
			int day = receData[j] & 0xFF;
			j += 1;
			int hour = receData[j] & 0xFF;
			j += 1;
			int minute = receData[j] & 0xFF;
			j += 1;
			int second = receData[j] & 0xFF;
			j += 1;
			int weekCycle = receData[j] & 0xFF;
			j += 1;

			docount++;
			j = sceneInfo_len * docount + 12;
			ds = new Crontab();

			ds.setCrontabNo(timerNo);
			ds.setName(timerName);
			ds.setDeviceType(deviceType);
			// The state byte is stored as cmd, the on/off-style byte as data, and the
			// start-after-power byte as reserved.
			ds.setCmd(state);
			ds.setData(onOffStyle);
			ds.setReserved(startAfterPower);
			ds.setYear(year);
			ds.setMonth(month);
			ds.setDay(day);
			ds.setHour(hour);
			ds.setMinute(minute);
			ds.setSecond(second);
			ds.setWeek(weekCycle);
			dsList.add(ds);
		}
		if (dsList.size() > 0) {
			ddd.insCrontabs(dsList);
		}
		Log.d(TAG, "end dealCrontab");
	}

	// 处理摄像头表
	public static void dealCamera(byte[] receData, int len, Context context) {
		Log.d(TAG, "start dealCamera");
		int j = 10 + 2;
		CameraDao ddd = new CameraDao(context);
		List<Camera> dsList = new ArrayList<Camera>();
		Camera ds = null;
		int docount = 0;// 处理到的表数量
		while (len > j)// 遍历表里的所有数据
		{
			// A camera record needs 164 bytes: length(2) + number(2) + URL(50) + IP(4) + port(2) +
			// type(1) + UID(45) + user(20) + password(20) + room(2) + room name(16).
			if (!hasBytes(receData, j, 164)) {
				break;
			}
			int sceneInfo_len = StringUtil.byte2Int2(receData, j);
			if (sceneInfo_len <= 0) {
				break;
			}
			j += 2;
			int cameraNo = StringUtil.byte2Int2(receData, j);
			j += 2;
			byte[] rem = new byte[50];// URL
			for (int i = 0; i < rem.length; i++) {
				rem[i] = receData[j + i];
			}
			String domainName = new String(rem, 0, rem.length).trim();
			j += 50;
			// IP
			String ipString = (receData[j] & 0xFF) + "."
					+ (receData[j + 1] & 0xFF) + "." + (receData[j + 2] & 0xFF)
					+ "." + (receData[j + 3] & 0xFF);
			j += 4;
			int ipPort = StringUtil.byte2Int2(receData, j);
			j += 2;
			int cameraType = receData[j] & 0xFF;
			j += 1;
			rem = new byte[45];// UID
			for (int i = 0; i < rem.length; i++) {
				rem[i] = receData[j + i];
			}
			String cameraUID = new String(rem, 0, rem.length).trim();
			j += 45;
			rem = new byte[20];// 用户名
			for (int i = 0; i < rem.length; i++) {
				rem[i] = receData[j + i];
			}
			String name = new String(rem, 0, rem.length).trim();
			j += 20;
			rem = new byte[20];// 密码
			for (int i = 0; i < rem.length; i++) {
				rem[i] = receData[j + i];
			}
			String password = new String(rem, 0, rem.length).trim();
			j += 20;
			int roomNumber = StringUtil.byte2Int2(receData, j);
			j += 2;
			byte[] nameB=new byte[16];
			// The last 16 bytes are decoded with Tools.bytesToString, like the other names, and
			// then stored as the camera's name.
			System.arraycopy(receData, j, nameB, 0, 16);
			String roomName = Tools.bytesToString(nameB).trim();
			j += 16;
			docount++;
			j = sceneInfo_len * docount + 12;
			ds = new Camera();
			ds.setIndex(cameraNo);
			ds.setUrl(domainName);
			ds.setIp(ipString);
			ds.setPort(ipPort);
			ds.setType(cameraType);
			ds.setUid(cameraUID);
			ds.setUser(name);
			ds.setPassword(password);
			ds.setRoomNo(roomNumber);
			ds.setName(roomName);
			dsList.add(ds);
		}
		if (dsList.size() > 0) {
			ddd.insCameras(dsList);
		}
		Log.d(TAG, "end dealCamera");
	}
	

	/**
	 * 处理表的版本号
	 * 
	 * @param receData
	 *            接收到的数据
	 * @param len
	 *            包长度
	 * @param context
	 * @param tables_map
	 *            每个表对应的数据序号
	 * @param nullTable_map
	 *            收到版本号的表会从中删除
	 * @param tableVersion_map
	 *            数据库表对应的最新版本号
	 */
	public static HashMap<Integer, HashMap<Integer, Integer>> dealTableVersion(
			byte[] receData, int len, Context context,
			HashMap<Integer, HashMap<Integer, Integer>> tables_map,
			Map<Integer, Integer> nullTable_map,Map<Integer,Integer>tableVersion_map,Handler handler) {
		// Each version entry is exactly 8 bytes: length, version number, table number and table
		// version. The cursor moves by those 8 bytes, not by the length field.
		int j = 10 + 2;
		VersionDao vDao = new VersionDao(context);
		while (len > j) {
			// The loop stops once fewer than 8 bytes remain, so a partial trailing entry is
			// ignored.
			if (!hasBytes(receData, j, 8)) {
				break;
			}
			int recedata_len = StringUtil.byte2Int2(receData, j) + 2;
			j += 2;
			int recedata_versionNo = StringUtil.byte2Int2(receData, j);
			j += 2;
			int recedata_tableNo = StringUtil.byte2Int2(receData, j);
			j += 2;
			int recedata_version = StringUtil.byte2Int2(receData, j);
			j += 2;
			// Any table the server reports is taken off the caller's missing-table set. What
			// remains in nullTable_map afterwards are tables the server did not list.
			if (nullTable_map != null) {
				nullTable_map.remove(recedata_tableNo);// 版本接口返回数据，说明表存在，则在nullTable_map集合中删除此表对应的Key
			}
			byte[] deviceStatus_buff;
			// Table 8 is skipped here because it is always requested after the loop, whatever its
			// version.
			if (recedata_tableNo==8) {//设备状态表不比较版本号，直接删除所有数据后获取最新状态
				Log.e(TAG, "dealTableVersion2()-接收到"+recedata_tableNo+"号表，不用比较版本号");
				continue;
			}
			Log.e(TAG, "dealTableVersion2()-len=" + recedata_len
					+ ",versionNo=" + recedata_versionNo + ",tableNo="
					+ recedata_tableNo + ",tableVersion=" + recedata_version+",position="+j);
			Version version;
			// If the local version row cannot be read, this table is skipped and the remaining
			// entries are still processed.
			try {
				version = vDao.selVersionByTableNo(recedata_tableNo);
			} catch (Exception e1) {
				e1.printStackTrace();
				continue;
			}
			int oldTableVersion = version.getTableVersion();
			// A table is refreshed only when its version differs and the new version is at least
			// 1. Example: local 3 and server 5 means refresh; local 3 and server 0 means no
			// refresh.
			if (oldTableVersion != recedata_version&&recedata_version>=1) {
				tableVersion_map.put(recedata_tableNo, recedata_version);

				// Each table due for a reply gets a fresh map whose key 0 holds the table number.
				// The caller's tables_map is filled in place and also returned.
				HashMap<Integer, Integer> table_map = new HashMap<Integer, Integer>();
				table_map.put(0, recedata_tableNo);//第0个数据表类型
				tables_map.put(recedata_tableNo, table_map);

				
				Log.e(TAG,
						"dealTableVersion()-"
								+ Table.getTableNameByTableNo(recedata_tableNo)
								+ "表需要读取数据，客户端当前版本号=" + oldTableVersion
								+ ",最新版本号=" + recedata_version + ",tableNo="
								+ recedata_tableNo);
				
				// Table 1 is still recorded in both maps above, but its data is neither cleared
				// nor requested here.
				if (recedata_tableNo==1) {//1号表不删除也不重新读取
					continue;
				}
				// 删除并发送获取数据指令
				try {
					Log.e(TAG, "dealTableVersion()-需要删除"
							+ Table.getTableNameByTableNo(recedata_tableNo)
							+ "表");
					// 删除表内所有数据
					vDao.delTableAllDataByTableName(recedata_tableNo);
					// Local rows are deleted before the read command is sent, so the reply fills
					// an empty table. The request carries the old local version.
					deviceStatus_buff = CmdManage.getReadTableCmd(0,
							recedata_tableNo, oldTableVersion, 0, 0);

					int sentNum = MinaService.send(deviceStatus_buff);

					// 发送读取表数据指令
					if (sentNum == -1) {
						Log.e(TAG, "dealTableVersion()-UDP-发送读" + recedata_tableNo
								+ "表请求失败");
					} else {
						// 发送定时器检测是否全部数据是否接收完毕handler
						handler.removeMessages(204);
						// Removing the pending message first restarts the 5-second timer on each
						// successful request. Message 204 therefore fires 5 s after the last table
						// was requested.
						handler.sendEmptyMessageDelayed(204, 5000);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			} else {
				System.out.println(Table.getTableNameByTableNo(recedata_tableNo) + "表已经是最新，不用更新！oldTableVersion=" + oldTableVersion + ",version=" + recedata_version);
			}
		}
		// The status table (8) is requested on every call. Here success means send returned 0,
		// while inside the loop failure is tested as -1.
		byte[] deviceStatus_buff = CmdManage.getReadTableCmd(0, 8, 0, 0, 0);
		int result = MinaService.send(deviceStatus_buff);
		if (result!=0) {
			Log.e(TAG, "dealTableVersion()-UDP-发送读8表请求失败");
		} else {
			// Table 8 is only registered as expected and cleared once its request went out. It is
			// tracked with version 0.
			tableVersion_map.put(8, 0);

			HashMap<Integer, Integer> table_map = new HashMap<Integer, Integer>();
			table_map.put(0, 8);//第0个数据表类型
			tables_map.put(8, table_map);
			
			Log.e(TAG, "dealTableVersion()-需要删除"
					+ Table.getTableNameByTableNo(8)
					+ "表");
			try {
				vDao.delTableAllDataByTableName(8);
				Log.i(TAG, "dealTableVersion2()-删除设备状态表数据成功");
			} catch (Exception e1) {
				Log.e(TAG, "dealTableVersion2()-删除设备状态表数据失败");
				e1.printStackTrace();
			}
			
		}
		// The returned map is the tables_map the caller passed in, now holding every table whose
		// data is awaited.
		return tables_map;
	}

	
	 /**
     * 处理网关信息表
     * @param receData 数据
     * @param len 包长度
     */
	public static void dealGatewayInfo(byte[] receData, int len,
			Context context, Gateway gateway_pre) {
		Log.d(TAG, "start dealGatewayInfo");
		// The update below clears the last-login mark on every stored gateway before the parsed
		// ones are inserted with the mark set.
		int j = 10 + 2;
		GatewayDao gatewayDao = new GatewayDao(context);
		//重置所有网关的上次登陆标识
		gatewayDao.updLastLoginFlag();
		List<Gateway> gateways = new ArrayList<Gateway>();
		Gateway gateway;
		int devCount = 0;//处理到的表数量
		while (len > j) {
			// A gateway record needs 148 bytes, the sum of all the fields read below.
			if (!hasBytes(receData, j, 148)) {
				break;
			}
			int gateway_len = StringUtil.byte2Int2(receData, j);
			if (gateway_len <= 0) {
				break;
			}
			j += 2;
			int deviceNo = StringUtil.byte2Int2(receData, j);
			j += 2;
			int version_ID = StringUtil.byte2Int2(receData, j);
			j += 2;
			// Hardware and software versions each take 4 bytes, which is why the cursor moves by 4
			// after each one.
			int devModel = StringUtil.bytes2Int2(receData, j);// 硬件版本
			j += 4;
			int softwareVersion = StringUtil.bytes2Int2(receData, j);
			j += 4;
			int static_ServerPort = StringUtil.byte2Int2(receData, j);// 静态服务器端口
			j += 2;
			String static_ServerIP = Tools.bytes2IpString(receData, j);// 静态服务器IP
			j += 4;
			int domain_ServerPort = StringUtil.byte2Int2(receData, j);// 域名服务器端口
			j += 2;
			byte[] rem = new byte[40];// 域名服务器域名
			for (int i = 0; i < rem.length; i++) {
				rem[i] = receData[j + i];
			}
			String domain_ServerName = Tools.bytesToString(rem).trim();
			j += 40;
			String host = Tools.bytes2IpString(receData, j);// 本机静态IP
			j += 4;
			String networkGate = Tools.bytes2IpString(receData, j);// 网关
			j += 4;
			String networkMask = Tools.bytes2IpString(receData, j);// 子网掩码
			j += 4;
			int DHCP = StringUtil.byte2Int2(receData, j);// DHCP模式
			j += 2;
			rem = new byte[12];// 用户名
			for (int i = 0; i < rem.length; i++) {
				rem[i] = receData[j + i];
			}
			String userName = Tools.bytesToString(rem).trim();
			// A first byte of 0xFF marks the field as unset, so the user name, password and
			// gateway name become empty strings.
			if((rem[0]&0xFF)==0xFF){
				userName="";
			}
			j += 12;
			rem = new byte[12];// 密码
			for (int i = 0; i < rem.length; i++) {
				rem[i] = receData[j + i];
			}
			String password = Tools.bytesToString(rem).trim();
			if((rem[0]&0xFF)==0xFF){
				password="";
			}
			j += 12;
			rem = new byte[6];// 型号
			for (int i = 0; i < rem.length; i++) {
				rem[i] = receData[j + i];
			}
			String model = Tools.bytesToString(rem).trim();
			j += 6;
			rem = new byte[16];// 网关名称
			for (int i = 0; i < rem.length; i++) {
				rem[i] = receData[j + i];
			}
			String gatewayName = Tools.bytesToString(rem).trim();
			Log.d(TAG,Tools.bytesToHexString(rem));
			if ((rem[0]&0xFF)==0xFF) {
				gatewayName="";
			}
			j += 16;
			// 网关ID
			String gatewayId = StringUtil.bytesToHexString(receData, j, 12).trim();
			j += 12;
			Log.d(TAG, "网关信息表中存在网关ID["+gatewayId+"]");
			// 网关登录密码
			String host_password = StringUtil.bytesToHexString(receData,
					j, 12).trim();
			j += 12;
			
			int ntpSettings = receData[j] & 0xFF;
			j += 1;
			int timezone = receData[j] & 0xFF;// 时区
			j += 1;
			
			devCount++;
			// The same fixed stride as the other tables: record n ends at 12 + length × n.
			j = gateway_len * devCount + 12;
			gateway = new Gateway();
			gateway.setGatewayNo(deviceNo);
			gateway.setVersionID(version_ID);
			gateway.setHardwareVersion(devModel);
			gateway.setSoftwareVersion(softwareVersion);
			gateway.setStaticServerPort(static_ServerPort);
			gateway.setStaticServerIP(static_ServerIP);
			gateway.setDomainServerPort(domain_ServerPort);
			gateway.setDomainName(domain_ServerName);
			gateway.setLocalStaticIP(host);
			gateway.setLocalGateway(networkGate);
			gateway.setLocalNetMask(networkMask);
			gateway.setDHCPmode(DHCP);
			gateway.setUserName(userName);
			gateway.setPassword(password);
			gateway.setModel(model);
			gateway.setMyName(gatewayName);
			gateway.setGatewayId(gatewayId);
			gateway.setLocalPassword(host_password);
			gateway.setTimeZoneSet(ntpSettings);
			gateway.setTimeZone(timezone);
			// Login time, UDP address and the remember/auto-login choices do not come from the
			// packet. They are copied from the gateway the caller already holds, so inserting the
			// new rows keeps those values.
			if (gateway_pre != null) {
				gateway.setTime(gateway_pre.getTime());
				gateway.setUdpIp(gateway_pre.getUdpIp());
				gateway.setUdpPort(gateway_pre.getUdpPort());
				gateway.setiRemember(gateway_pre.getiRemember());
				gateway.setiAutoLogin(gateway_pre.getiAutoLogin());
			}
			// Each gateway parsed from this packet is marked as last logged in.
			gateway.setLastLoginFlag(1);//上次登陆成功标志
			gateways.add(gateway);
		}
		// Nothing is inserted when the packet held no complete record, but the last-login marks
		// cleared above stay cleared.
		if (gateways.size() > 0) {
			gatewayDao.insGateways(gateways);
		}
		Log.d(TAG, "end dealGatewayInfo");
	}
	
	 /**
     * 处理网关返回的Status指令
     * @param status
     */
    public void dealError(Context context,int status){
    	// Known status codes log and show their own message. Code 0 is treated as success and
    	// stays silent, and any other value shows a generic failure with the code in the log.
    	// Unlike the rest of the class this is an instance method, so callers need an object.
    	switch (status) {
			case 1:
				Log.e("DealResultUtil-1", "用户名或者密码错");
				Toast.makeText(context, "用户名或者密码错", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Log.e("DealResultUtil-2", "网关掉线");
				Toast.makeText(context, "网关掉线", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Log.e("DealResultUtil-3", "错误的设备编号：找不到设备记录");
				Toast.makeText(context, "错误的设备编号：找不到设备记录", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Log.e("DealResultUtil-4", "找不到设备所属的网关");
				Toast.makeText(context, "找不到设备所属的网关", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Log.e("DealResultUtil-5", "控制此网关的并发连接超过255个");
				Toast.makeText(context, "控制此网关的并发连接超过255个", Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Log.e("DealResultUtil-6", "用户未绑定网关");
				Toast.makeText(context, "用户未绑定网关", Toast.LENGTH_SHORT).show();
				break;
			case 10:
				Log.e("DealResultUtil-10", "输入的字符串里面含有非法字符");
				Toast.makeText(context, "输入的字符串里面含有非法字符", Toast.LENGTH_SHORT).show();
				break;
			case 11:
				Log.e("DealResultUtil-11", "时间格式不合法");
				Toast.makeText(context, "时间格式不合法", Toast.LENGTH_SHORT).show();
				break;
			case 12:
				Log.e("DealResultUtil-12", "该设备尚未配置红外数据");
				Toast.makeText(context, "该设备尚未配置红外数据", Toast.LENGTH_SHORT).show();
				break;
			case 13:
				Log.e("DealResultUtil-13", "遥控器绑定失败，已经存在绑定关系");
				Toast.makeText(context, "遥控器绑定失败，已经存在绑定关系", Toast.LENGTH_SHORT).show();
				break;
			case 137:
				Log.e("DealResultUtil-137", "一个设备里面添加的情景模式数量超过16个");
				Toast.makeText(context, "一个设备里面添加的情景模式数量超过16个", Toast.LENGTH_SHORT).show();
				break;
			case 253:
				Log.e("DealResultUtil-253", "网关里面能够保存的遥控器绑定数据已经达到最大值");
				Toast.makeText(context, "网关里面能够保存的遥控器绑定数据已经达到最大值", Toast.LENGTH_SHORT).show();
				break;
			case 254:
				Log.e("DealResultUtil-254", "网关里面能够保存的红外数据已经达到最大值");
				Toast.makeText(context, "网关里面能够保存的红外数据已经达到最大值", Toast.LENGTH_SHORT).show();
				break;
			case 255:
				Log.e("DealResultUtil-0xFF", "系统故障");
				ToastUtil.showToast(context, "系统故障");
				break;
			case 0:
				break;

			// Reached by any status without its own case, for example 7, 9 or 200.
			default:
				Log.e("DealResultUtil", "操作失败，status="+status);
				ToastUtil.showToast(context, "操作失败");
				break;
		}
    	
    }
}
