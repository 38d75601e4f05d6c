/*
 * Numbers the gateway's data tables 1 to 9 and converts between a number and a table name in both
 * directions. The two lookups cover different sets: getTableNameByTableNo knows all nine numbers,
 * while getTableNoByTableName knows only six names, so "rfVersion", "gateway" and "rfSystem" do
 * not round-trip.
 */
package com.zalletor.rf.constat;

public class Table {
	// 版本表
	public static final int RFVERSION = 1;
	// 设备配置表
	public static final int DEVICEINFO = 2;
	// 房间表
	public static final int ROOM = 3;
	// 情景表
	public static final int SCENE = 4;
	// 红外学习数据表
	public static final int DEVICEINFRARED = 5;
	// 定时表
	public static final int CRONTAB = 6;
	// 摄像头表
	public static final int CAMERA = 7;
	// 网关表
	public static final int GATEWAY = 8;
	// 系统配置表
	public static final int RFSYSTEM = 9;

	/**
	 * An unknown number returns the empty string, not null; for example, 9 gives "rfSystem" and 10
	 * gives "".
	 */
	public static String getTableNameByTableNo(int tableNo) {
		String tableName = "";
		if (tableNo == Table.RFVERSION) {
			tableName = "rfVersion";
		} else if (tableNo == Table.DEVICEINFO) {
			tableName = "deviceInfo";
		} else if (tableNo == Table.ROOM) {
			tableName = "room";
		} else if (tableNo == Table.SCENE) {
			tableName = "scene";
		} else if (tableNo == Table.DEVICEINFRARED) {
			tableName = "deviceInfrared";
		} else if (tableNo == Table.CRONTAB) {
			tableName = "crontab";
		} else if (tableNo == Table.CAMERA) {
			tableName = "camera";
		} else if (tableNo == Table.GATEWAY) {
			tableName = "gateway";
		}else if (tableNo == Table.RFSYSTEM) {
			tableName = "rfSystem";
		}
		return tableName;
	}

	/**
	 * Compares names case-sensitively with equals, so a null name throws NullPointerException;
	 * "rfVersion", "gateway", "rfSystem" and any unknown name fall through to -1.
	 */
	public static int getTableNoByTableName(String tableName) {
		int tableNo = -1;
		if (tableName.equals("deviceInfo")) {
			tableNo = Table.DEVICEINFO;
		} else if (tableName.equals("room")) {
			tableNo = Table.ROOM;
		} else if (tableName.equals("scene")) {
			tableNo = Table.SCENE;
		} else if (tableName.equals("deviceInfrared")) {
			tableNo = Table.DEVICEINFRARED;
		} else if (tableName.equals("crontab")) {
			tableNo = Table.CRONTAB;
		} else if (tableName.equals("camera")) {
			tableNo = Table.CAMERA;
		}
		return tableNo;
	}

}
