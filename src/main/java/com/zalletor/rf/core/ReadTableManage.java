/*
 * Decodes table-read replies from a gateway host and stores the decoded records in the local
 * database through the DAO classes. processReceData is the entry point: it reads the table number,
 * packet number and end flag from the 13-byte header and hands the packet to one parser per table.
 * A reply for table 1 (the version table) goes to dealTableVersion, which clears changed tables
 * locally and requests them again along with table 8. Progress is shared through tables_map: each
 * table's inner map keeps its table number under key 0, every received packet number under itself,
 * and the last packet number under -1. Handler messages time packet-loss checks that call
 * reReadLosePacket and the overall read timeout.
 */
package com.zalletor.rf.core;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zalletor.rf.bo.Camera;
import com.zalletor.rf.bo.Crontab;
import com.zalletor.rf.bo.DeviceInfo;
import com.zalletor.rf.bo.DeviceInfrared;
import com.zalletor.rf.bo.Gateway;
import com.zalletor.rf.bo.Room;
import com.zalletor.rf.bo.Scene;
import com.zalletor.rf.bo.Version;
import com.zalletor.rf.constat.Table;
import com.zalletor.rf.constat.What;
import com.zalletor.rf.dao.CameraDao;
import com.zalletor.rf.dao.CrontabDao;
import com.zalletor.rf.dao.DeviceInfoDao;
import com.zalletor.rf.dao.DeviceInfraredDao;
import com.zalletor.rf.dao.GatewayDao;
import com.zalletor.rf.dao.RoomDao;
import com.zalletor.rf.dao.SceneDao;
import com.zalletor.rf.dao.VersionDao;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.utils.StringUtil;
import com.zalletor.rf.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 读数据库表类
 */
public class ReadTableManage{
	private static final String TAG = "ReadTableManage";
	
	/**
	 * 读取完设备信息表后,处理设备信息表
	 * @param cmd 完整命令
	 * @param length 实际命令中数据的长度
	 * @param context
	 */
	public static void dealDeviceInfo(byte[] cmd,int length,Context context){
		Log.d(TAG, "start dealDeviceInfo");
		System.out.println("设备信息表包长："+length);
		// Records start after the 13-byte header. Each one begins with a two-byte length that does
		// not count itself, so recordLen below is the full record size.
		int position=13;
		DeviceInfoDao deviceInfoDao=new DeviceInfoDao(context);
		List<DeviceInfo> deviceInfos=new ArrayList<DeviceInfo>();
		int nameLength=16;
		int recordLen=0,recordNo=0,deviceInfoNo,deviceType,roomNo;//推送消息包长,记录编号
		String deviceName;
		DeviceInfo deviceInfo=null;
		while(length>position){
			// A device record takes 2 (length) + 2 (number) + 16 (name) + 1 (type) + 1 (room) = 22
			// bytes, so parsing stops when fewer than 22 bytes remain.
			if(!hasRecord(cmd, position, 22)){
				break;
			}
			recordLen=StringUtil.byte2Int2(cmd, position)+2;//包长2个字节+包长具体长度=长度=
			position+=2;
			deviceInfoNo=StringUtil.byte2Int2(cmd, position);
			position+=2;
			//设备名称
			byte[] nameBuf = new byte[nameLength];
			System.out.println("设备信息表包位置"+position);
			for(int i=0;i<nameBuf.length;i++){
				nameBuf[i]=cmd[position+i];
			}
			System.out.println("设备信息表包位置"+position+"检验一下");
			deviceName=Tools.bytesToString(nameBuf);
			position+=nameLength;
			deviceType=cmd[position]&0xff;
			position+=1;
			roomNo=cmd[position]&0xff;
			position+=1;
			recordNo++;
			// The next start is found from the record count rather than from the bytes consumed,
			// so every record is taken to be as long as the current one. With recordLen 22, the
			// second record starts at 13+22*1=35 and the third at 57.
			position=13+recordLen*recordNo;//13字节包头长度+每条记录的长度*已解析的记录个数
			deviceInfo=new DeviceInfo();
			deviceInfo.setDeviceInfoNo(deviceInfoNo);
			deviceInfo.setDeviceName(deviceName);
			deviceInfo.setDeviceType(deviceType);
			deviceInfo.setRoomNo(roomNo);
			
			Log.d(TAG, deviceInfo+"");
			deviceInfos.add(deviceInfo);
		}
		// The DAO is called only when at least one record was decoded. A packet with no complete
		// record changes nothing.
		if (deviceInfos.size()>0){
			deviceInfoDao.insDeviceInfos(deviceInfos);
		}
		Log.d(TAG, "end dealDeviceInfo");
	}
	
	/**
	 * 读取完房间信息表后,处理房间信息表
	 * @param cmd 完整命令
	 * @param length 实际命令长度
	 * @param context
	 */
	public static void dealRoom(byte[] cmd,int length,Context context){
		Log.d(TAG, "start dealRoom");
		int position=13;
		RoomDao roomDao=new RoomDao(context);
		List<Room> rooms=new ArrayList<Room>();
		int nameLength=16;
		int recordLen=0,recordNo=0,roomNo;//推送消息包长,记录编号
		String name;
		Room room=null;
		while(length>position){
			// A room record is 2 (length) + 2 (number) + 16 (name) = 20 bytes.
			if(!hasRecord(cmd, position, 20)){
				break;
			}
			recordLen=StringUtil.byte2Int2(cmd, position)+2;//包长2个字节+包长具体长度
			position+=2;
			roomNo=StringUtil.byte2Int2(cmd, position);
			position+=2;
			byte[] nameBuf = new byte[nameLength];
			for(int i=0;i<nameBuf.length;i++){
				nameBuf[i]=cmd[position+i];
			}
			name=Tools.bytesToString(nameBuf);
			position+=nameLength;
			recordNo++;
			position=13+recordLen*recordNo;
			room=new Room();
			room.setRoomNo(roomNo);
			room.setName(name);
			rooms.add(room);
			
			Log.d(TAG, room+"");
		}
		if (rooms.size()>0){
			roomDao.insRooms(rooms);
		}
		Log.d(TAG, "end dealRoom");
	}
	
	/**
	 * 读取完情景表后,处理情景表
	 * @param cmd 完整命令
	 * @param length 实际命令长度
	 * @param context
	 * 
	 */
	public static void dealScene(byte[] cmd,int length,Context context){
		
		Log.d(TAG, "start dealScene");
		System.out.println("情景包的长度预期是："+length+" 实际长度是："+cmd.length);
		int position=13;
		SceneDao sceneDao=new SceneDao(context);
		List<Scene> scenes=new ArrayList<Scene>();
		int nameLength=16;
		int recordLen=0,recordNo=0,sceneNo,picId,bak;
		String sceneName;
		Scene scene=null;
		while(length>position){
			// A scene record is 2 + 2 + 16 (name) + 1 (picture id) + 1 (bak) = 22 bytes.
			if(!hasRecord(cmd, position, 22)){
				break;
			}
			recordLen=StringUtil.byte2Int2(cmd, position)+2;//包长2个字节+包长具体长度=长度=
			position+=2;
			sceneNo=StringUtil.byte2Int2(cmd, position);
			position+=2;
			byte[] nameBuf = new byte[nameLength];
			for(int i=0;i<nameBuf.length;i++){
				Log.d(TAG, "i = " + i);
				nameBuf[i]=cmd[position+i];
			}
			sceneName=Tools.bytesToString(nameBuf);
			position+=nameLength;
			picId=cmd[position]&0xff;//只取低8位！
			position+=1;
			bak=cmd[position]&0xff;
			position+=1;
			recordNo++;
			position=13+recordLen*recordNo;
			scene=new Scene();
			scene.setSceneNo(sceneNo);
			scene.setSceneName(sceneName);
			scene.setPicId(picId);
			scene.setBak(bak);
			scenes.add(scene);
			Log.d(TAG, scene+"");
		}
		if (scenes.size()>0){
			sceneDao.insScenes(scenes);
		}
		Log.d(TAG, "end dealScene");
	}
	
	/**
	 * 读取完设备红外表后,处理设备红外表
	 * @param cmd 完整命令
	 * @param length 实际命令长度
	 * @param context
	 */
	public static void dealDeviceInfrared(byte[] cmd,int length,Context context){
		Log.d(TAG, "start dealDeviceInfrared buf。length="+cmd.length);
		int position=13;
		DeviceInfraredDao deviceInfraredDao=new DeviceInfraredDao(context);
		List<DeviceInfrared> deviceInfrareds=new ArrayList<DeviceInfrared>();
		int cmdLength=6;
		int recordLen=0,recordNo=0,deviceInfraredNo,deviceIndex,irNo;
		String order;
		DeviceInfrared deviceInfrared=null;
		while(length>position){
			// An infrared record is 2 (length) + 2 (number) + 2 (device index) + 6 (command) + 2
			// (IR number) = 14 bytes.
			if(!hasRecord(cmd, position, 14)){
				break;
			}
			recordLen=StringUtil.byte2Int2(cmd, position)+2;//包长2个字节+包长具体长度=长度=
			position+=2;
			deviceInfraredNo=StringUtil.byte2Int2(cmd, position);
			position+=2;
			deviceIndex=StringUtil.byte2Int2(cmd, position);
			position+=2;
			byte[] cmdBuf = new byte[cmdLength];
			for(int i=0;i<cmdBuf.length;i++){
				cmdBuf[i]=cmd[position+i];
			}
			// The six command bytes are turned into a String with the platform default charset.
			// Unlike the name fields, no Tools.bytesToString is used here.
			order=new String(cmdBuf,0,cmdBuf.length);
			position+=cmdLength;
			
			irNo=StringUtil.byte2Int2(cmd, position);
			position+=2;
			recordNo++;
			position=13+recordLen*recordNo;
			deviceInfrared=new DeviceInfrared();
			deviceInfrared.setDeviceIndex(deviceIndex);
			deviceInfrared.setDeviceInfraredNo(deviceInfraredNo);
			deviceInfrared.setIrNo(irNo);
			deviceInfrared.setOrder(order);
			deviceInfrareds.add(deviceInfrared);
			Log.d(TAG, deviceInfrared+"");
		}
		if (deviceInfrareds.size()>0){
			deviceInfraredDao.insDeviceInfrareds(deviceInfrareds);
		}
		Log.d(TAG, "end dealDeviceInfrared");
	}
	
	/**
	 * 读取完定时任务表后,处理定时任务表
	 * @param cmd 完整命令
	 * @param length 实际命令长度
	 * @param context
	 */
	public static void dealCrontab(byte[] cmd,int length,Context context){
		Log.d(TAG, "start dealCrontab");
		int position=13;
		CrontabDao crontabDao=new CrontabDao(context);
		List<Crontab> crontabs=new ArrayList<Crontab>();
		int nameLength=16;
		int recordLen=0,recordNo=0,crontabNo,deviceType,cmdNo,data,reserved,year,month,day,hour,minute,second,week;
		String name;
		Crontab crontab=null;
		while(length>position){
			// A timer record is 2 + 2 + 16 (name) + 4 single bytes (type, command, data, reserved)
			// + 2 (year) + 6 single bytes (month through week) = 32 bytes.
			if(!hasRecord(cmd, position, 32)){
				break;
			}
			recordLen=StringUtil.byte2Int2(cmd, position)+2;//包长2个字节+包长具体长度=长度=
			position+=2;
			crontabNo=StringUtil.byte2Int2(cmd, position);
			position+=2;
			byte[] nameBuf = new byte[nameLength];
			for(int i=0;i<nameBuf.length;i++){
				nameBuf[i]=cmd[position+i];
			}
			name=Tools.bytesToString(nameBuf);
			position+=nameLength;
			deviceType=cmd[position]&0xff;
			position+=1;
			cmdNo=cmd[position]&0xff;
			position+=1;
			data=cmd[position]&0xff;
			position+=1;
			reserved=cmd[position]&0xff;
			position+=1;
			// Only the year takes two bytes. The other date and time fields are single unsigned
			// bytes.
			year=StringUtil.byte2Int2(cmd, position);
			position+=2;
			month=cmd[position]&0xff;
			position+=1;
			day=cmd[position]&0xff;
			position+=1;
			hour=cmd[position]&0xff;
			position+=1;
			minute=cmd[position]&0xff;
			position+=1;
			second=cmd[position]&0xff;
			position+=1;
			week=cmd[position]&0xff;
			position+=1;
			
			recordNo++;
			position=13+recordLen*recordNo;
			crontab=new Crontab();
			crontab.setCrontabNo(crontabNo);
			crontab.setName(name);
			crontab.setDeviceType(deviceType);
			crontab.setCmd(cmdNo);
			crontab.setData(data);
			crontab.setReserved(reserved);
			crontab.setYear(year);
			crontab.setMonth(month);
			crontab.setDay(day);
			crontab.setHour(hour);
			crontab.setMinute(minute);
			crontab.setSecond(second);
			crontab.setWeek(week);
			crontabs.add(crontab);
			
			Log.d(TAG, crontab+"");
		}
		if (crontabs.size()>0){
			crontabDao.insCrontabs(crontabs);
		}
		Log.d(TAG, "end dealCrontab");
	}

	/**
	 * 读取完摄像机表后,处理摄像机表
	 * @param cmd 完整命令
	 * @param length 实际命令长度
	 * @param context
	 */
	public static void dealCamera(byte[] cmd,int length,Context context){
		Log.d(TAG, "start dealCamera");
		int position=13;
		CameraDao cameraDao=new CameraDao(context);
		List<Camera> cameras=new ArrayList<Camera>();
		int index,port,roomNo;
		String url,ip,uid,user,password,name;
		int type;
		Camera camera=null;
		int recordNo=0;
		// The loop needs at least two bytes beyond position, where the other table parsers need
		// one. hasRecord below still sets the real limit.
		while(length-1>position){
			// A camera record is 2 + 2 + 50 (url) + 4 (ip) + 2 (port) + 1 (type) + 45 (uid) + 20
			// (user) + 20 (password) + 2 (room) + 16 (name) = 164 bytes.
			if(!hasRecord(cmd, position, 164)){
				break;
			}
			int recordLen=StringUtil.byte2Int2(cmd, position)+2;//包长2个字节+包长具体长度=长度=
			position+=2;
			index=StringUtil.byte2Int2(cmd, position);
			position+=2;
			
			byte[] urlBuf = new byte[50];
			for(int i=0;i<urlBuf.length;i++){
				urlBuf[i]=cmd[position+i];
			}
			// Text fields are trimmed, so padding spaces and control bytes at either end are
			// dropped.
			url=new String(urlBuf,0,urlBuf.length).trim();
			position+=50;
			
			ip=(cmd[position]&0xff)+"."+(cmd[position+1]&0xff)+"."+(cmd[position+2]&0xff)+"."+(cmd[position+3]&0xff);
			position+=4;
			
			port=StringUtil.byte2Int2(cmd, position);
			position+=2;
			
			type=cmd[position]&0xff;
			position+=1;
			
			byte[] UidBuf = new byte[45];
			for(int i=0;i<UidBuf.length;i++){
				UidBuf[i]=cmd[position+i];
			}
			uid=new String(UidBuf,0,UidBuf.length).trim();
			position+=45;
			
			byte[] userBuf = new byte[20];
			for(int i=0;i<userBuf.length;i++){
				userBuf[i]=cmd[position+i];
			}
			System.arraycopy(cmd, position, userBuf, 0, 20);
			user=Tools.bytesToString(userBuf).trim();
			position+=20;
			
			byte[] passwordBuf = new byte[20];
			System.arraycopy(cmd, position, passwordBuf, 0, 20);
			password=Tools.bytesToString(passwordBuf).trim();
			position+=20;
			
			roomNo=StringUtil.byte2Int2(cmd, position);
			position+=2;		
			
			byte[] nameB = new byte[16];
			System.arraycopy(cmd, position, nameB, 0, 16);
			name=Tools.bytesToString(nameB).trim();

			position+=16;
			
			recordNo++;
			position=13+recordLen*recordNo;
			camera=new Camera();
			camera.setIndex(index);
			camera.setUrl(url);
			camera.setIp(ip);
			camera.setPort(port);
			camera.setType(type);
			camera.setUid(uid);
			camera.setUser(user);
			camera.setPassword(password);
			camera.setRoomNo(roomNo);
			camera.setName(name);
			cameras.add(camera);
			Log.d(TAG, camera+"");
		}
		if (cameras.size()>0){
			cameraDao.insCameras(cameras);
		}
		Log.d(TAG, "end dealCamera");
	}
	
	/**
	 * 处理表版本表
	 * @param cmd 接收到的数据
	 * @param length 这包数据里面的数据长度
	 * @param context 上下文
	 * @param tables_map 记录要读取的表个数及每个表要读取的包、确定何时所有表数据读取完
	 * @param nullTable_map 记录主机中无数据的表
	 * @param tableVersion_map 记录表版本数，最后更新数据库用
	 * @param handler handler
	 * @return tables_map
	 */
	public static HashMap<Integer,HashMap<Integer,Integer>> dealTableVersion(byte[] cmd,
			int length,Context context,HashMap<Integer,HashMap<Integer,Integer>> tables_map,
			Map<Integer,Integer> nullTable_map,Map<Integer,Integer> tableVersion_map,Handler handler){
		int position=13;
		//推送消息包长,记录编号,表编号
		int recordLen=0,recordNo=0,tableNo,tableVersion;
		VersionDao versionDao=new VersionDao(context);
		HashMap<Integer,Integer> packets_map;//记录每个表都要读取的包
		// The whole received buffer, not just length bytes, is logged as comma-separated hex.
		String inputByte="";
		for(int w=0;w<cmd.length;w++){
			
			inputByte+=Integer.toHexString(cmd[w]&0xff)+",";	
		}
		Log.d(TAG, "接收到十六进制字符串:"+inputByte);
		// Each version record is 8 bytes: length, record number, table number and table version,
		// two bytes each.
		while(length-1>position){
			Log.d(TAG, "position="+position+",length="+length);
			if(!hasRecord(cmd, position, 8)){
				break;
			}
			
			recordLen=StringUtil.byte2Int2(cmd, position)+2;//包长2个字节+包长具体长度=长度=
			position+=2;
			recordNo=StringUtil.byte2Int2(cmd, position);
			position+=2;
			tableNo=StringUtil.byte2Int2(cmd, position);
			position+=2;
			tableVersion=StringUtil.byte2Int2(cmd, position);
			position+=2;
			
			// Table 1 is this version table itself and table 8 is always requested after the loop,
			// so neither is compared. Both also stay in nullTable_map when present there.
			if(tableNo==8||tableNo==1){//1：表版本表，8：网关信息表
				Log.e(TAG, "dealTableVersion()-接收到"+tableNo+"号表，不用比较版本号");
				continue;
			}
			// initNullTableMap fills this map with tables 2 to 7 before this call. Removing each
			// table the host lists leaves only the tables the host holds no data for.
			if(nullTable_map!=null){
				//在nullTable_map表中，移除从主机中获取到有数据的表号
				nullTable_map.remove(tableNo);
			}
			
			Log.e(TAG, "dealTableVersion()-len="+(recordLen)+"," +
					"versionNo="+recordNo+",tableNo="+tableNo+",tableVersion="+tableVersion+
					",position="+position);

			Version version;
			try {
				// If the local version row cannot be read, this table is skipped and is neither
				// cleared nor requested.
				version = versionDao.selVersionByTableNo(tableNo);
			} catch (Exception e1) {
				e1.printStackTrace();
				continue;
			}
			int oldTableVersion=version.getTableVersion();
			Log.e(TAG, "dealTabl111111111111111111111111111111111eVersion()-"+Table.getTableNameByTableNo(tableNo)+"表需要读取数据，" +
					"客户端当前版本号="+oldTableVersion+",最新版本号="+tableVersion+",tableNo="+tableNo);
			// A table is read again only when its version differs from the local one and is at
			// least 1. The new version is kept in tableVersion_map and written to the database
			// only once every packet of the table has arrived.
			if(oldTableVersion!=tableVersion&&tableVersion>=1){
				//表版本号有更新，把该表放入map,后面读完整个表，才会更新该表的表版本号。
				tableVersion_map.put(tableNo, tableVersion);
				packets_map=new HashMap<Integer, Integer>();
				packets_map.put(0, tableNo);
				tables_map.put(tableNo, packets_map);
				Log.e(TAG, "dealTableVersion()-"+Table.getTableNameByTableNo(tableNo)+"表需要读取数据，客户端当前版本号="+oldTableVersion+
						",最新版本号="+tableVersion+",tableNo="+tableNo);
				
				if(tableNo!=1){
					try {
						Log.e(TAG, "dealTableVersion()-需要删除"+Table.getTableNameByTableNo(tableNo)+"表");
						// Local rows are deleted before the read request is sent, so a failed send
						// still leaves the table empty locally.
						versionDao.delTableAllDataByTableName(tableNo);
						// The old local version is passed in the request. On a send failure the
						// table stays registered with only key 0, so reReadLosePacket treats it as
						// wholly lost and asks for it again.
						if(MinaService.send(CmdManage.getReadTableCmd(0, tableNo, oldTableVersion, 0, 0))==-1){
							Log.e(TAG, "dealTableVersion()-UDP-发送读"+tableNo+"表请求失败");
							continue;
						}
						// Both timers are restarted after each request: the loss check after 1 s
						// on UDP or 3 s on TCP, and the read timeout after 2 s or 5 s.
						handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
						handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, MinaService.getSocketType()==SocketType.UDP?1000:3000);
						handler.removeMessages(What.READ_TABLES_TIMEOUT_WHAT);//UDP每个包处理时间间隔
						handler.sendEmptyMessageDelayed(What.READ_TABLES_TIMEOUT_WHAT, MinaService.getSocketType()==SocketType.UDP?2000:5000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else{
				System.out.println(Table.getTableNameByTableNo(tableNo)+"表已经是最新，不用更新！oldTableVersion="+oldTableVersion+",version="+tableVersion);
			}
		}
		// Table 8 is requested after every version-table reply. It is registered for tracking,
		// with version 0, only when the send returns 0.
		if(MinaService.send(CmdManage.getReadTableCmd(0, 8, 0, 0, 0))==0){
			tableVersion_map.put(8, 0);
			packets_map=new HashMap<Integer, Integer>();
			packets_map.put(0, 8);
			tables_map.put(8, packets_map);//把网关信息表加入要读取的表中。
			handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
			handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, MinaService.getSocketType()==SocketType.UDP?1000:3000);
			handler.removeMessages(What.READ_TABLES_TIMEOUT_WHAT);//UDP每个包处理时间间隔
			handler.sendEmptyMessageDelayed(What.READ_TABLES_TIMEOUT_WHAT, MinaService.getSocketType()==SocketType.UDP?2000:5000);
		}else{
			Log.e(TAG, "dealTableVersion()-UDP-发送读8表请求失败");
		}
		return tables_map;
	}
	
	/**
	 * 处理网关信息表
	 * @param cmd 网关信息
	 * @param length 实际命令长度
	 * @param context
	 * @param oldGateway 上次登录的网关信息，用于更新网关信息表
	 */
	public static void dealGatewayInfo(byte[] cmd,int length,Context context,Gateway oldGateway){
		Log.d(TAG, "start dealGatewayInfo");
		GatewayDao gatewayDao=new GatewayDao(context);
		// Every stored gateway has its last-login flag reset first. The gateway decoded below is
		// then flagged with 1 as the last one used.
		gatewayDao.updLastLoginFlag();//更新全部网关的最后登录标志
		int position=13;
		int gatewayNo,version_ID,hardwareVersion,softwareVersion,static_ServerPort,domain_ServerPort,DHCP_mode;
		String static_ServerIP,domainName,localStaticIP,localGateway,localNetMask,
		userName,password,model,myName,gatewayId,localPassword;
		int timeZoneSet,timeZone;
		List<Gateway> gateways=new ArrayList<Gateway>();
		Gateway gateway=null;
		int recordNo=0;
		int recordLen;
		
		while(length>position){//遍历所有网关
		// A gateway record is 148 bytes, from the 2-byte length through the two single time-zone
		// bytes at its end.
		if(!hasRecord(cmd, position, 148)){
			break;
		}
		recordLen=StringUtil.byte2Int2(cmd, position)+2;//包长(2字节)+包长具体长度=长度
		position+=2;
		gatewayNo=StringUtil.byte2Int2(cmd, position);
		position+=2;
		version_ID=StringUtil.byte2Int2(cmd, position);
		position+=2;
		// The hardware and software versions each take four bytes and are read with bytes2Int2,
		// not the two-byte byte2Int2.
		hardwareVersion=StringUtil.bytes2Int2(cmd, position);
		position+=4;
		softwareVersion=StringUtil.bytes2Int2(cmd, position);
		position+=4;
		static_ServerPort=StringUtil.byte2Int2(cmd, position);
		position+=2;
		// Tools.bytes2IpString reads the four bytes at position, matching the 4-byte step that
		// follows.
		static_ServerIP=Tools.bytes2IpString(cmd, position);
		position+=4;
		domain_ServerPort=StringUtil.byte2Int2(cmd, position);
		position+=2;
		//域名
		byte[] domainNameBuf = new byte[40];
		for(int i=0;i<domainNameBuf.length;i++){
			domainNameBuf[i]=cmd[position+i];
		}
		domainName=Tools.bytesToString(domainNameBuf).trim();
		position+=40;
		localStaticIP=Tools.bytes2IpString(cmd, position);
		position+=4;
		localGateway=Tools.bytes2IpString(cmd, position);
		position+=4;
		localNetMask=Tools.bytes2IpString(cmd, position);
		position+=4;
		DHCP_mode=StringUtil.byte2Int2(cmd, position);
		position+=2;
		//用户名
		byte[] userNameBuf = new byte[12];
		for(int i=0;i<userNameBuf.length;i++){
			userNameBuf[i]=cmd[position+i];
		}
		userName=Tools.bytesToString(userNameBuf).trim();
		// A first byte of 0xff marks an unset field, so the user name, password and display name
		// fall back to an empty string instead of the decoded bytes.
		if((userNameBuf[0]&0xff)==0xff){
			userName="";
		}
		position+=12;

		//密码
		byte[] pwdBuf = new byte[12];
		for(int i=0;i<pwdBuf.length;i++){
			pwdBuf[i]=cmd[position+i];
		}
		password=Tools.bytesToString(pwdBuf).trim();
		if((pwdBuf[0]&0xff)==0xff){
			password="";
		}
		position+=12;
		//型号
		byte[] modelBuf = new byte[6];
		for(int i=0;i<modelBuf.length;i++){
			modelBuf[i]=cmd[position+i];
		}
		model=Tools.bytesToString(modelBuf).trim();
		position+=6;
		//名称
		byte[] myNameBuf = new byte[16];
		for(int i=0;i<myNameBuf.length;i++){
			myNameBuf[i]=cmd[position+i];
		}
		myName=Tools.bytesToString(myNameBuf).trim();
		Log.d(TAG, Tools.bytesToHexString(myNameBuf));
		if((myNameBuf[0]&0xff)==0xff){
			myName="";
		}
		position+=16;

		//网关id
		gatewayId=StringUtil.bytesToHexString(cmd, position, 12).trim();
		position+=12;
		Log.d(TAG,"网关信息表中存在网关ID["+gatewayId+"]");
		localPassword=StringUtil.bytesToHexString(cmd, position, 12).trim();
		position+=12;
		timeZoneSet=cmd[position]&0xff;
		position+=1;
		timeZone=cmd[position]&0xff;
		position+=1;
		recordNo++;
		position=13+recordLen*recordNo;
		gateway=new Gateway();
		gateway.setGatewayNo(gatewayNo);
		gateway.setVersionID(version_ID);
		gateway.setHardwareVersion(hardwareVersion);
		gateway.setSoftwareVersion(softwareVersion);
		gateway.setStaticServerPort(static_ServerPort);
		gateway.setStaticServerIP(static_ServerIP);
		gateway.setDomainServerPort(domain_ServerPort);
		gateway.setDomainName(domainName);
		gateway.setLocalStaticIP(localStaticIP);
		gateway.setLocalGateway(localGateway);
		gateway.setLocalNetMask(localNetMask);
		gateway.setDHCPmode(DHCP_mode);
		gateway.setUserName(userName);
		gateway.setPassword(password);
		gateway.setModel(model);
		gateway.setMyName(myName);
		gateway.setGatewayId(gatewayId);
		gateway.setLocalPassword(localPassword);
		gateway.setTimeZoneSet(timeZoneSet);
		gateway.setTimeZone(timeZone);

		// Time, UDP address and port, and the remember and auto-login settings do not come from
		// the host, so they are copied from the previous gateway record when one is given.
		if(oldGateway!=null){
			gateway.setTime(oldGateway.getTime());
			gateway.setUdpIp(oldGateway.getUdpIp());
			gateway.setUdpPort(oldGateway.getUdpPort());
			gateway.setiRemember(oldGateway.getiRemember());
			gateway.setiAutoLogin(oldGateway.getiAutoLogin());
		}
		gateway.setLastLoginFlag(1);//设为最后登录的网关
		Log.e(TAG, "查找到的网关表为:"+gateway.toString());
		gateways.add(gateway);
			
		Log.e(TAG, gateway+"");
		}
		
		
		// Only the last decoded gateway decides the path. If its id is already stored, that one
		// gateway is updated. Otherwise the whole list is inserted.
		if (gateway!=null){
			//判断数据，更新or插入
			if(gatewayDao.selGatewayByGatewayId(gateway.getGatewayId())!=null){
				Log.d(TAG, "更新网关");
				gatewayDao.updGateway(gateway);
			}else{
				Log.d(TAG, "新增网关");
				gatewayDao.insGateways(gateways);
			}
		}
		Log.d(TAG, "end dealGatewayInfo");
	}
	
	/**
	 * Sweeps all tracked tables and finishes each one whose end packet is known and whose packets
	 * have all arrived. For each finished table it removes the entry and stores the version kept
	 * in tableVersion_map. It returns 1 once the map becomes empty during the sweep, and 0
	 * otherwise, including when the map was already empty on entry.
	 */
	public static int judgePagketProcess2(Context context,HashMap<Integer,HashMap<Integer, Integer>> tables_map,Map<Integer, Integer> tableVersion_map){
		Iterator<Map.Entry<Integer, HashMap<Integer, Integer>>> iter=tables_map.entrySet().iterator();
		Map.Entry<Integer, HashMap<Integer, Integer>> entry;
		int tableNo,packetsCount;
		HashMap<Integer, Integer> packets_map;
		VersionDao versionDao=new VersionDao(context);
		int newVersion;
		while(iter.hasNext()){
			entry=iter.next();
			tableNo=entry.getKey();
			packets_map=entry.getValue();
			// Without key -1 the end packet has not arrived, so completeness cannot be judged yet.
			if(!packets_map.containsKey(-1)){
				continue;
			}
			// Two entries are bookkeeping (key 0 and key -1), so the rest are packets. With {0:3,
			// 1:1, 2:2, 3:3, -1:3}, size 5 minus 2 gives 3, which matches the last packet number
			// 3.
			packetsCount=packets_map.size()-2;
			//若包长key为-1的value值与包数量相等，则证明所有包已读完
			if(packetsCount==packets_map.get(-1)){
				iter.remove();
				Log.i(TAG, "读取完["+Table.getTableNameByTableNo(tableNo)+"]");
				newVersion=tableVersion_map.get(tableNo);
				versionDao.updTableVersion(tableNo, newVersion);
				if (tables_map.size()==0){
					return 1;
				}
			}
		}
		return 0;
	}
	
	/**
	 * 丢包处理
	 * @param context 上下文
	 * @param handler
	 * @param tables_map 记录要读取的表个数及每个表要读取的包
	 * @param tableVersion_map 记录表版本数，最后更新数据库用
	 * @param isLogin 是否为登录状态，登录成功后，预置的数据已经被写入数据库
	 */
	public static void reReadLosePacket(Context context,Handler handler,HashMap<Integer,HashMap<Integer, Integer>> tables_map,Map<Integer, Integer> tableVersion_map,boolean isLogin) {
		Log.e(TAG, "reReadLosePacket()-丢包处理！");
		// Removal through the iterator is not used here, so tables stay tracked while their
		// missing packets are requested again.
		Iterator<Map.Entry<Integer, HashMap<Integer, Integer>>> iter=tables_map.entrySet().iterator();
		Map.Entry<Integer, HashMap<Integer, Integer>> entry;
		int tableNo;
		byte[] out;
		int send_ret;
		HashMap<Integer, Integer> packets_map;
		int packetSize;
		String tableName;
		while(iter.hasNext()){
			entry=iter.next();
			tableNo=entry.getKey();
			packets_map=entry.getValue();
			tableName=Table.getTableNameByTableNo(tableNo);
			packetSize=packets_map.size();
			int maxPacketNo;
			if(!packets_map.containsKey(-1)){//估计有丢包
				// Only key 0 is present, so no data packet of this table arrived. The whole table
				// is requested again with packet arguments 0,0.
				if(packetSize==1){//只发送了读取表头指令，表数据包未收到
					Log.e(TAG, "processLoseData()-["+tableName+"]表包全部丢失，重新读取该表");
					// After login the target version from tableVersion_map is sent. Otherwise
					// version 0 is sent, as readTables does.
					out=CmdManage.getReadTableCmd(0, tableNo, isLogin?tableVersion_map.get(tableNo):0,0,0);
					send_ret=MinaService.send(out);
					if(send_ret==-1){
						Log.e(TAG, "processLoseData()-发送读取["+tableName+"]表请求失败，重新发送");
						send_ret=MinaService.send(out);
					}
					if(send_ret==-1){
						Log.e(TAG, "processLoseData()-重新发送读取["+tableName+"]表请求失败");
						handler.sendEmptyMessage(What.SEND_READ_TABLE_CMD_FAIL_WHAT);
						return;
					}
				}else{
					// getMapMaxValue is given a copy, so key 0 stays in this map for the completion check.
					maxPacketNo=getMapMaxValue(new HashMap<Integer, Integer>(packets_map));
					// Packets 1 up to the highest one received are checked. With {0:5, 1:1, 3:3},
					// the highest is 3 and packet 2 is requested again.
					for(int i=1;i<=maxPacketNo;i++){
						if(!packets_map.containsKey(i)){
							Log.d(TAG, "["+tableName+"]表的["+i+"]包没有读取，重新读取。");
							out=CmdManage.getReadTableCmd(0, tableNo, isLogin?tableVersion_map.get(tableNo):0,1,i);
							send_ret=MinaService.send(out);
							if(send_ret==-1){
								Log.e(TAG, "processLoseData()-发送读取请求失败");
								send_ret=MinaService.send(out);
							}
							if(send_ret==-1){
								Log.e(TAG, "processLoseData()-重新发送读取请求失败");
								handler.sendEmptyMessage(What.SEND_READ_TABLE_CMD_FAIL_WHAT);
								return;
							}
						}
					}
					// The end packet has not been seen, so the packet after the highest one is
					// requested too. In the example above, that is packet 4.
					Log.d(TAG, "["+tableName+"]表的["+(maxPacketNo+1)+"]包没有读取，重新读取。");
					out=CmdManage.getReadTableCmd(0, tableNo, isLogin?tableVersion_map.get(tableNo):0,1,maxPacketNo+1);
					send_ret=MinaService.send(out);
					// Each request is retried once. A second failure posts
					// SEND_READ_TABLE_CMD_FAIL_WHAT and returns before the loss check is
					// rescheduled, leaving later tables unchecked.
					if(send_ret==-1){
						Log.e(TAG, "processLoseData()-发送读取请求失败");
						send_ret=MinaService.send(out);
					}
					if(send_ret==-1){
						Log.e(TAG, "processLoseData()-重新发送读取请求失败");
						handler.sendEmptyMessage(What.SEND_READ_TABLE_CMD_FAIL_WHAT);
						return;
					}
				
				}
			}else{//不用重新读取该表或重新读取该表的缺失包。
				// With the end packet known, only tables that still lack packets are handled, and
				// each missing number from 1 up to the end packet number is requested.
				if((packetSize-2)<packets_map.get(-1)){
					for(int i=1;i<=packets_map.get(-1);i++){
						if(!packets_map.containsKey(i)){
							Log.d(TAG, "["+tableName+"]表的["+i+"]包没有读取，重新读取。");
							out=CmdManage.getReadTableCmd(0, tableNo,isLogin?tableVersion_map.get(tableNo):0,1,i);
							send_ret=MinaService.send(out);
							if(send_ret==-1){
								Log.e(TAG, "processLoseData()-发送读取请求失败");
								send_ret=MinaService.send(out);
							}
							if(send_ret==-1){
								Log.e(TAG, "processLoseData()-重新发送读取请求失败");
								handler.sendEmptyMessage(What.SEND_READ_TABLE_CMD_FAIL_WHAT);
								return;
							}
						}
					}
				}
			}
		}
		// The loss check is rescheduled after a pass with no fatal send failure, so missing
		// packets keep being requested until every table is complete.
		handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
		handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT,MinaService.getSocketType()==SocketType.UDP?1000:3000);
	}
	
	/**
	 * 处理命令
	 * @param context 上下文
	 * @param handler
	 * @param tables_map 记录要读取的表个数及每个表要读取的包、确定何时所有表数据读取完
	 * @param tableVersion_map 记录表版本数，最后更新数据库用
	 * @param nullTable_map 记录主机中无数据的表
	 * @param receData 接收到的实体数据包
	 * @param oldGateway 上次保存的网关信息
	 */
	public static void processReceData(Context context,Handler handler,HashMap<Integer,HashMap<Integer, Integer>> tables_map,Map<Integer, Integer> tableVersion_map,Map<Integer, Integer> nullTable_map,byte[] receData,Gateway oldGateway){
		Log.i(TAG, "start processReceData()");
		// Seven bytes are enough to read the length at offset 2 and the result code at offset 6.
		// Shorter or null input is ignored.
		if(receData==null||receData.length<7){
			Log.e(TAG, "processReceData()-数据包长度不足");
			return;
		}
		int packageLen=StringUtil.byte2Int(receData, 2);
		//读取表，主机返回读取失败，只有连接状态为TCP才会返回读表失败(UDP无连接)。
		if(packageLen==7&&MinaService.getSocketType()==SocketType.TCP){
			Log.e(TAG, "读表-主机返回读表失败");
			int result_code=receData[6]&0xff;//返回码
			// Result code 2 means the queried host is offline. All pending read-related messages,
			// including the timeout, are cancelled so no further requests or retries follow.
			if(result_code==2){//查询的主机不在线
				Log.e(TAG, "查询的主机不在线");
				handler.removeMessages(7);
				handler.removeMessages(8);
				handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
				handler.removeMessages(What.READ_TABLES_TIMEOUT_WHAT);
				handler.removeMessages(6);
			}
		}else{
			if(receData.length<13){
				Log.e(TAG, "processReceData()-数据包长度不足");
				return;
			}
			// Header layout: table number at offset 8, packet number at 10 (two bytes each) and
			// end flag at 12. An end flag of 0 marks the table's last packet.
			int tableNo=StringUtil.byte2Int2(receData, 8);
			int packetNum=StringUtil.byte2Int2(receData, 10);
			int endFlag=receData[12]&0xff;
			Log.i(TAG, "processReceData()-packageLen="+packageLen+",tableNo="+tableNo+",packetNum="+packetNum+",endFlag="+endFlag);
			HashMap<Integer, Integer> map;
			if(tableNo!=1){
				map=tables_map.get(tableNo);
				// A packet number already recorded for its table is a duplicate. It is dropped
				// before parsing, so its records are not inserted twice.
				if(map!=null&&map.containsKey(packetNum)){//确有此包，并且读取过了
					Log.e(TAG, tableNo+"表的第"+packetNum+"个包已经读取过！");
					return;
				}
			}else{
				// A version-table reply cancels message 2.
				handler.removeMessages(2);
			}
		switch(tableNo){
		case 1:
			handler.removeMessages(7);
			handler.removeMessages(8);
			// Both maps are rebuilt from scratch for each version-table reply, so leftovers from
			// an earlier read cannot affect the comparison.
			tableVersion_map.clear();//清空版本表数据
			nullTable_map.clear();//清空无数据表
			initNullTableMap(nullTable_map);
			// dealTableVersion returns the same map it receives, so the caller's tables_map holds
			// the newly registered tables.
			tables_map = dealTableVersion(receData, packageLen,context,tables_map,nullTable_map,tableVersion_map,handler);
			break;
		case 2:
			dealDeviceInfo(receData, packageLen,context);
			break;
		case 3:
			dealRoom(receData, packageLen,context);
			break;
		case 4:
			dealScene(receData, packageLen,context);
			break;
		case 5:
			dealDeviceInfrared(receData, packageLen,context);
			break;
		case 6:
			dealCrontab(receData, packageLen,context);
			break;
		case 7:
			dealCamera(receData, packageLen,context);
			break;
		case 8:
			dealGatewayInfo(receData, packageLen,context,oldGateway);
			break;
		default:break;
		}
		Log.e(TAG, "处理完第"+packetNum+"个数据包,endFlag="+endFlag+",tableNo="+tableNo);
		// Tables 2 to 9 are tracked here. Table 9 has no parser in the switch, but its packets are
		// still counted.
		if(tableNo!=1&&tableNo<=9){
			/*
			 * 判断各表是否读完整
			 */
			HashMap<Integer, Integer> packets_map=tables_map.get(tableNo);
			// A packet for a table not registered in tables_map leaves packets_map null. The put
			// then throws, and the exception is logged and swallowed.
			try {
				packets_map.put(packetNum, packetNum);
				// Only the end packet writes key -1, so its number becomes the expected packet
				// count for the completeness test below.
				if(endFlag==0){
					packets_map.put(-1, packetNum);
				}
				tables_map.put(tableNo, packets_map);
			} catch (Exception e) {
				Log.i(TAG, "processReceData()-packets_map="+packets_map+",tableNo="+tableNo+",tables_map.size()="+tables_map.size());
				e.printStackTrace();
			}
			if(packets_map!=null&&packets_map.containsKey(-1)){
				int packetsCount=packets_map.size()-2;
				//若包长key为-1的value值与包数量相等，则证明所有包已读完
				if(packetsCount==packets_map.get(-1)){
					tables_map.remove(tableNo);
					Log.i(TAG, "读取完["+Table.getTableNameByTableNo(tableNo)+"]");
					int newVersion=tableVersion_map.get(tableNo);
					VersionDao versionDao=new VersionDao(context);
					versionDao.updTableVersion(tableNo, newVersion);
					// READ_FINISH is sent once the last tracked table completes, and the function
					// returns without rescheduling the loss check.
					if (tables_map.size()==0){//所有表都已读完
						Log.e(TAG, "***************所有表数据包都处理完***************");
						handler.sendEmptyMessage(What.READ_FINISH);
						return;
					}
				}
			}
		
		// Each accepted data packet restarts the loss check: 2 s on UDP, 3 s on TCP. While packets
		// keep arriving, reReadLosePacket does not run.
		handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
		/*
		 * UDP 2秒没接收到数据，则处理
		 */
		handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, MinaService.getSocketType()==SocketType.UDP?2000:3000);
		}
		}
	}
	
	/**
	 * 读数据 表
	 * @param context 上下文
	 * @param handler
	 * @param tables_map 记录要读取的表个数及每个表要读取的包、确定何时所有表数据读取完
	 * @param tables 要读取表的表号
	 */
	public static void readTables(Context context,Handler handler,HashMap<Integer,HashMap<Integer, Integer>> tables_map,int[] tables){
		HashMap<Integer, Integer> packets_map;
		byte[] readTableCmd;
		VersionDao versionDao;
		int sendRet;
		// Any earlier tracking is discarded before the new tables are registered.
		if(tables_map==null){
			tables_map=new HashMap<Integer,HashMap<Integer, Integer>>();
		}else{
			tables_map.clear();
		}
		handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
		handler.removeMessages(What.READ_TABLES_TIMEOUT_WHAT);
		// Here the loss check (1 s) and timeout (2 s) use fixed delays whatever the socket type.
		handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, 1000);
		handler.sendEmptyMessageDelayed(What.READ_TABLES_TIMEOUT_WHAT, 2000);
		versionDao=new VersionDao(context);
	
		int needReadCount=tables.length;
		for(int i=0;i<needReadCount;i++){
			//每个表使用各自的包记录
			packets_map=new HashMap<Integer, Integer>();
			// Key 0 holds the table number. That gives reReadLosePacket a size of 1 for a table
			// with no packets received yet.
			packets_map.put(0, tables[i]);
			tables_map.put(tables[i], packets_map);
			readTableCmd=CmdManage.getReadTableCmd(0, tables[i], 0, 0, 0);
			sendRet=MinaService.send(readTableCmd);
			// Any nonzero result counts as a failure and triggers one retry.
			if(sendRet!=0){
				sendRet=MinaService.send(readTableCmd);
			}
			// Local rows are deleted only after a successful send, so a table whose request failed
			// keeps its old data.
			if(sendRet==0){
				//如果发送成功，删除历史数据
				versionDao.delTableAllDataByTableName(tables[i]);
			}
		}
	}
	
	/**
	 * 获取Map的最大value值。
	 * @param packets_map
	 * @return
	 */
	private static boolean hasRecord(byte[] cmd,int position,int size){
		// True when position is non-negative and at least size bytes remain from it. A 35-byte
		// buffer at position 13 with size 22 passes, since 13 <= 35-22.
		return position>=0&&position<=cmd.length-size;
	}
	
	private static int getMapMaxValue(Map<Integer, Integer> packets_map){
		// The map passed in loses its -1 and 0 keys, so callers hand in a copy. An empty remainder
		// yields 0.
		packets_map.remove(-1);//去掉结束包的记录
		packets_map.remove(0);//去掉tableNo的记录
		int max=0;
		for(Integer value:packets_map.values()){
			if(value>max){
				max=value;
			}
		}
		return max;
	}
	
	/**
	 * 初始化无数据表的记录
	 */
	private static void initNullTableMap(Map<Integer, Integer> nullTable_map){
		// Tables 2 to 7 are marked as having no data. Tables 8 and 9 are skipped, so they never
		// appear in this map.
		for(int i=2;i<=9;i++){
			if(i==8||i==9){
				continue;
			}
			nullTable_map.put(i, i);
		}
	}
}
