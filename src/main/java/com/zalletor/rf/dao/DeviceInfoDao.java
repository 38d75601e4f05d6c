/*
 * Reads and writes rows of the SQLite table deviceInfo, turning each row's four columns
 * (deviceInfoNo, deviceName, deviceType, roomNo) into a DeviceInfo and back. Every public method
 * holds DBHelder.LOCK for its whole run, gets a database from the shared helper, does its query or
 * write, then closes the cursor and the database before returning. Holding the lock from open to
 * close keeps two calls of this class from interleaving those steps. List queries return an empty
 * list when nothing matches, and most of them catch exceptions and print them instead of passing
 * them up.
 */
package com.zalletor.rf.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalletor.rf.bo.DeviceInfo;
import com.zalletor.rf.db.DBHelder;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备信息  访问数据库类
 * 
 */
public class DeviceInfoDao {

	/**
	 * Created once per DAO in the constructor; every method asks it for a readable or writable
	 * database and closes that database before leaving.
	 */
	private DBHelder helper;
	private String TAG = DeviceInfoDao.class.getSimpleName();

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            上下文
	 */
	public DeviceInfoDao(Context context) {
		this.helper = new DBHelder(context);
	}

	/**
	 * 通过设备id查询设备信息（单条）
	 * 
	 * @param deviceInfoNo
	 *            设备id
	 * @return 设备信息
	 */
	public DeviceInfo queryDeviceInfoByDeviceInfoNo(int deviceInfoNo) {
		// Reads only the first matching row and returns null when no row matches. Both the null
		// path and the found path close the cursor and the database first. The int id is bound as
		// text, so id 5 becomes the argument "5".
		synchronized (DBHelder.LOCK) {
			// 初始化一个数据库对象，只读
			SQLiteDatabase db = helper.getReadableDatabase();
			DeviceInfo deviceInfo;
			// 执行sql语句，返回Cursor对象
			Cursor c = db.rawQuery("select * from deviceInfo where deviceInfoNo=?", new String[] { deviceInfoNo + "" });
			// 读取第一条记录
			if (c.moveToFirst()) {
				deviceInfo = new DeviceInfo();
				// Columns are looked up by name, so this mapping still works if the table's column
				// order changes.
				deviceInfo.setDeviceInfoNo((c.getInt(c.getColumnIndex("deviceInfoNo"))));
				deviceInfo.setDeviceName((c.getString(c.getColumnIndex("deviceName"))));
				deviceInfo.setDeviceType((c.getInt(c.getColumnIndex("deviceType"))));
				deviceInfo.setRoomNo((c.getInt(c.getColumnIndex("roomNo"))));
			} else {
				// No matching row: release the cursor and database here, because the early return
				// skips the clean-up at the end of the method.
				if (c != null) {
					c.close();
				}
				db.close();
				return null;
			}
			// 释放资源
			if (c != null) {
				c.close();
			}
			db.close();
			return deviceInfo;
		}
	}

	/**
	 * 根据设备类型查询设备信息
	 * 
	 * @param deviceType
	 *            设备类型
	 * @return 某种设备的信息集合
	 */
	public List<DeviceInfo> queryDeviceInfoByDeviceType(int deviceType) {
		// Returns every device whose deviceType equals the argument, or an empty list if none
		// match.
		synchronized (DBHelder.LOCK) {
			// 初始化一个数据库对象，只读
			SQLiteDatabase db = helper.getReadableDatabase();
			List<DeviceInfo> deviceInfos_list = new ArrayList<DeviceInfo>();
			// 执行sql语句，返回Cursor对象
			Cursor c = db.rawQuery("select * from deviceInfo where deviceType=?", new String[] { deviceType + "" });
			// 查询数据
			try {
				// The loop goes from the first row until the cursor passes the last one. The
				// moveToNext at the end of each pass is what ends it; without it the loop would
				// never stop.
				if (c.getCount() > 0) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						DeviceInfo deviceInfo = new DeviceInfo();
						deviceInfo.setDeviceInfoNo(c.getInt(c.getColumnIndex("deviceInfoNo")));
						deviceInfo.setDeviceName(c.getString(c.getColumnIndex("deviceName")));
						deviceInfo.setDeviceType(c.getInt(c.getColumnIndex("deviceType")));
						deviceInfo.setRoomNo(c.getInt(c.getColumnIndex("roomNo")));
						deviceInfos_list.add(deviceInfo);
						c.moveToNext();
					}
				}
			} catch (Exception e) {
				// A failure part-way through is printed and not rethrown, so the caller gets
				// whatever rows were read before it.
				e.printStackTrace();
			} finally {
				// Runs on success and on failure, so the cursor and database are closed either
				// way.
				if (c != null) {
					c.close();
				}
				db.close();
			}
			return deviceInfos_list;
		}
	}

	/**
	 * 根据房间NO号查询设备信息
	 * 
	 * @param roomNo
	 *            房间No号
	 * @return 该房间对应的所有设备集合
	 */
	public List<DeviceInfo> queryDeviceInfoByRoomNo(int roomNo) {
		// Same walk as the type query, but filtered on roomNo alone; a room with no devices gives
		// an empty list.
		synchronized (DBHelder.LOCK) {
			// 初始化一个数据库对象，只读
			SQLiteDatabase db = helper.getReadableDatabase();
			List<DeviceInfo> deviceInfos_list = new ArrayList<DeviceInfo>();
			// 执行sql语句，返回Cursor对象
			Cursor c = db.rawQuery("select * from deviceInfo where roomNo=?", new String[] { roomNo + "" });
			// 查询数据
			try {
				if (c.getCount() > 0) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						DeviceInfo deviceInfo = new DeviceInfo();
						deviceInfo.setDeviceInfoNo(c.getInt(c.getColumnIndex("deviceInfoNo")));
						deviceInfo.setDeviceName(c.getString(c.getColumnIndex("deviceName")));
						deviceInfo.setDeviceType(c.getInt(c.getColumnIndex("deviceType")));
						deviceInfo.setRoomNo(c.getInt(c.getColumnIndex("roomNo")));
						deviceInfos_list.add(deviceInfo);
						c.moveToNext();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
				db.close();
			}
			return deviceInfos_list;
		}
	}

	/**
	 * 根据房间NO号查询灯光类设备（设备类型0、1）
	 * 
	 * @param roomNo
	 *            房间No号
	 * @return 该房间的灯光类设备集合
	 */
	public List<DeviceInfo> queryLightsByRoomNo(int roomNo) {
		// Returns only the devices in the room whose deviceType is 0 or 1.
		synchronized (DBHelder.LOCK) {
			// 初始化一个数据库对象，只读
			SQLiteDatabase db = helper.getReadableDatabase();
			List<DeviceInfo> deviceInfos_list = new ArrayList<DeviceInfo>();
			// 执行sql语句，返回Cursor对象
			Cursor c = null;
			try {
				// The cursor starts as null and is assigned inside try, so the finally block can
				// tell whether rawQuery got as far as returning a cursor.
				c = db.rawQuery("select * from deviceInfo where roomNo=? and deviceType in (0,1)", new String[] { roomNo + "" });

				// 查询数据
				if (c.getCount() > 0) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						DeviceInfo deviceInfo = new DeviceInfo();
						deviceInfo.setDeviceInfoNo(c.getInt(c.getColumnIndex("deviceInfoNo")));
						deviceInfo.setDeviceName(c.getString(c.getColumnIndex("deviceName")));
						deviceInfo.setDeviceType(c.getInt(c.getColumnIndex("deviceType")));
						deviceInfo.setRoomNo(c.getInt(c.getColumnIndex("roomNo")));
						deviceInfos_list.add(deviceInfo);
						c.moveToNext();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
				db.close();
			}

			return deviceInfos_list;
		}
	}

	/**
	 * 根据设备类型和房间NO号查询设备信息
	 * 
	 * @param deviceType
	 *            设备类型
	 * @param roomNo
	 *            房间NO号
	 * @return 指定房间，类型的设备集合
	 */
	public List<DeviceInfo> queryDeviceInfoByDeviceTypeAndRoomNo(int deviceType, int roomNo) {
		// Both filters must match. A new cursor sits before its first row, so the first moveToNext
		// lands on row 0. An empty result makes moveToNext return false at once, so the list stays
		// empty.
		synchronized (DBHelder.LOCK) {
			List<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
			SQLiteDatabase db = null;
			db = helper.getReadableDatabase();
			Cursor c = null;
			try {
				c = db.rawQuery("select * from deviceInfo where deviceType=?  and roomNo = ?", new String[] { deviceType + "", roomNo + "" });
				while (c.moveToNext()) {
					DeviceInfo deviceInfo = new DeviceInfo();
					deviceInfo.setDeviceInfoNo(c.getInt(c.getColumnIndex("deviceInfoNo")));
					deviceInfo.setDeviceName(c.getString(c.getColumnIndex("deviceName")));
					deviceInfo.setDeviceType(c.getInt(c.getColumnIndex("deviceType")));
					deviceInfo.setRoomNo(c.getInt(c.getColumnIndex("roomNo")));
					deviceInfoList.add(deviceInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
				db.close();
			}
			return deviceInfoList;
		}
	}

	/**
	 * 添加设备信息(多条)
	 * 
	 * @param deviceInfos
	 *            多个设备信息的集合
	 */
	public void insDeviceInfos(List<DeviceInfo> deviceInfos) {
		// Inserts every item inside one transaction, so the rows are committed together at
		// endTransaction. The return value of insert is not checked, so a row that fails to insert
		// does not stop the rest. An empty list commits an empty transaction.
		synchronized (DBHelder.LOCK) {
			// 获取sqlitedatabase对象
			SQLiteDatabase db = helper.getWritableDatabase();
			// 数据库操作，事务开启
			db.beginTransaction();
			// 创建一个键值集合存放对象
			ContentValues cv = new ContentValues();
			// 遍历设备集合
			for (DeviceInfo deviceInfo : deviceInfos) {
				// One ContentValues is reused for every item. Each pass puts the same four keys,
				// so it overwrites all of the previous item's values.
				cv.put("deviceInfoNo", deviceInfo.getDeviceInfoNo());
				cv.put("deviceName", deviceInfo.getDeviceName());
				cv.put("deviceType", deviceInfo.getDeviceType());
				cv.put("roomNo", deviceInfo.getRoomNo());
				db.insert("deviceInfo", null, cv);
			}
			// 标示事务完成，不回滚
			db.setTransactionSuccessful();
			// 提交事务，释放资源
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * 添加设备信息(单条)
	 * 
	 * @param deviceInfo
	 *            设备信息
	 * @return 0 添加成功，1 添加失败
	 */
	public int insDeviceInfo(DeviceInfo deviceInfo) {
		// Returns 0 when the insert succeeds and 1 when it fails; the failure is also written to
		// the error log.
		synchronized (DBHelder.LOCK) {
			int result = 0;
			// 获取sqlitedatabase对象
			SQLiteDatabase db = helper.getWritableDatabase();
			// 创建一个键值集合存放对象
			ContentValues cv = new ContentValues();
			cv.put("deviceInfoNo", deviceInfo.getDeviceInfoNo());
			cv.put("deviceName", deviceInfo.getDeviceName());
			cv.put("deviceType", deviceInfo.getDeviceType());
			cv.put("roomNo", deviceInfo.getRoomNo());
			// insert returns the new row id, or -1 on failure. For example, row id 7 gives flag 7
			// and result 0, while -1 gives result 1.
			int flag = (int) db.insert("deviceInfo", null, cv);
			if (flag < 0) {
				result = 1;
				Log.e(TAG, "insDeviceInfo(),添加设备失败  ");
			} else {
				result = 0;
				Log.i(TAG, "insDeviceInfo(),添加设备成功 row=" + result);
			}
			if (db != null) {
				db.close();
			}
			return result;

		}
	}

	/**
	 * 通过设备名称查询设备
	 * 
	 * @param deviceName
	 *            设备名称
	 * @return 设备信息的集合
	 */
	public List<DeviceInfo> queryDeviceByName(String deviceName) {
		// Matches deviceName exactly. The name is passed as a bound argument, so quotes inside it
		// are treated as text and not as SQL.
		synchronized (DBHelder.LOCK) {
			SQLiteDatabase db = helper.getReadableDatabase();
			List<DeviceInfo> deviceInfos_list = new ArrayList<DeviceInfo>();
			Cursor c = null;
			try {
				c = db.rawQuery("select * from deviceInfo where deviceName=?", new String[] { deviceName });
				while (c.moveToNext()) {
					DeviceInfo deviceInfo = new DeviceInfo();
					deviceInfo.setDeviceInfoNo(c.getInt(c.getColumnIndex("deviceInfoNo")));
					deviceInfo.setDeviceName(c.getString(c.getColumnIndex("deviceName")));
					deviceInfo.setDeviceType(c.getInt(c.getColumnIndex("deviceType")));
					deviceInfo.setRoomNo(c.getInt(c.getColumnIndex("roomNo")));
					deviceInfos_list.add(deviceInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}

				if (db != null) {
					db.close();
				}
			}
			return deviceInfos_list;
		}
	}

	/**
	 * 分页查询设备，每页9条
	 * 
	 * @param roomNo
	 *            房间No号
	 * @param deviceType
	 *            设备类型
	 * @param currentPager
	 *            当前页
	 * @return 设备信息的集合
	 */
	public List<DeviceInfo> selPagerLights(int roomNo, int deviceType, int currentPager) {
		// Pages are counted from zero with nine rows per page. The offset is currentPager * 9, so
		// page 0 returns rows 0–8 and page 2 skips 18 rows and returns rows 18–26. The int
		// arguments are joined straight into the SQL text.
		synchronized (DBHelder.LOCK) {
			SQLiteDatabase db = null;
			Cursor c = null;
			List<DeviceInfo> deviceInfos_list = null;
			try {
				db = helper.getReadableDatabase();
				// The list is created only after the database has opened.
				deviceInfos_list = new ArrayList<DeviceInfo>();
				c = db.rawQuery("select * from deviceInfo where roomNo = " + roomNo + " and deviceType = " + deviceType + " limit " + 9 + " offset "
						+ currentPager * 9, null);
				if (c.getCount() > 0) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						DeviceInfo deviceInfo = new DeviceInfo();
						deviceInfo.setDeviceInfoNo(c.getInt(c.getColumnIndex("deviceInfoNo")));
						deviceInfo.setDeviceName(c.getString(c.getColumnIndex("deviceName")));
						deviceInfo.setDeviceType(c.getInt(c.getColumnIndex("deviceType")));
						deviceInfo.setRoomNo(c.getInt(c.getColumnIndex("roomNo")));
						deviceInfos_list.add(deviceInfo);
						c.moveToNext();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}

				db.close();
			}
			return deviceInfos_list;
		}
	}

	/**
	 * 查询所有设备
	 * 
	 * @return 所有设备的集合
	 */
	public List<DeviceInfo> queryAllDevice() {
		// Returns every row in the table, or an empty list when the table is empty.
		synchronized (DBHelder.LOCK) {
			List<DeviceInfo> deviceInfos_list = new ArrayList<DeviceInfo>();
			SQLiteDatabase db = null;
			Cursor c = null;
			try {
				db = helper.getReadableDatabase();
				c = db.rawQuery("select * from deviceInfo", null);
				while (c.moveToNext()) {
					DeviceInfo deviceInfo = new DeviceInfo();
					deviceInfo.setDeviceInfoNo(c.getInt(c.getColumnIndex("deviceInfoNo")));
					deviceInfo.setDeviceName(c.getString(c.getColumnIndex("deviceName")));
					deviceInfo.setDeviceType(c.getInt(c.getColumnIndex("deviceType")));
					deviceInfo.setRoomNo(c.getInt(c.getColumnIndex("roomNo")));
					deviceInfos_list.add(deviceInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				c.close();
				db.close();
			}
			return deviceInfos_list;
		}
	}

	/**
	 * 查询所有可定时设备
	 * 
	 * @return 可定时设备的集合
	 */
	public List<DeviceInfo> queryAllCrontabDevice() {
		// Returns the devices whose deviceType is one of 0, 1, 2, 4, 8 or 13; these are the ones
		// this method lists as schedulable.
		synchronized (DBHelder.LOCK) {
			List<DeviceInfo> deviceInfos_list = new ArrayList<DeviceInfo>();
			SQLiteDatabase db = null;
			Cursor c = null;
			try {
				db = helper.getReadableDatabase();
				c = db.rawQuery("select * from deviceInfo where deviceType in (0, 1, 2, 4, 8, 13) ", null);
				while (c.moveToNext()) {
					DeviceInfo deviceInfo = new DeviceInfo();
					deviceInfo.setDeviceInfoNo(c.getInt(c.getColumnIndex("deviceInfoNo")));
					deviceInfo.setDeviceName(c.getString(c.getColumnIndex("deviceName")));
					deviceInfo.setDeviceType(c.getInt(c.getColumnIndex("deviceType")));
					deviceInfo.setRoomNo(c.getInt(c.getColumnIndex("roomNo")));
					deviceInfos_list.add(deviceInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				c.close();
				db.close();
			}
			return deviceInfos_list;
		}
	}

	/**
	 * 查询所有红外设备
	 * 
	 * @return 红外设备的全部集合
	 */
	public List<DeviceInfo> queryAllIrDeviceInfo() {
		// Returns the devices whose deviceType is 5 or 6.
		synchronized (DBHelder.LOCK) {
			SQLiteDatabase db = null;
			List<DeviceInfo> deviceInfos_list = new ArrayList<DeviceInfo>();
			Cursor c = null;
			try {
				db = helper.getReadableDatabase();
				c = db.rawQuery("select * from deviceInfo where deviceType in (5,6)", null);
				while (c.moveToNext()) {
					DeviceInfo deviceInfo = new DeviceInfo();
					deviceInfo.setDeviceInfoNo(c.getInt(c.getColumnIndex("deviceInfoNo")));
					deviceInfo.setDeviceName(c.getString(c.getColumnIndex("deviceName")));
					deviceInfo.setDeviceType(c.getInt(c.getColumnIndex("deviceType")));
					deviceInfo.setRoomNo(c.getInt(c.getColumnIndex("roomNo")));
					deviceInfos_list.add(deviceInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
				db.close();
			}
			return deviceInfos_list;
		}
	}

	/**
	 * 查询数据库中已添加设备的所有deviceNo
	 * 
	 * @return 所有设备id的集合
	 */
	public List<Integer> queryAllDeviceInfoNos() {
		// Selects only the id column and sorts it in ascending order, so the list comes back in
		// order, for example [1, 3, 8]. This method has no try block, so a query failure reaches
		// the caller.
		synchronized (DBHelder.LOCK) {
			// 初始化一个数据库对象，只读
			SQLiteDatabase db = helper.getReadableDatabase();
			List<Integer> deviceInfoNo_list = new ArrayList<Integer>();
			// 执行sql语句，返回Cursor对象
			Cursor cursor = db.rawQuery("select deviceInfoNo from deviceInfo order by deviceInfoNo", null);

			while (cursor.moveToNext()) {
				deviceInfoNo_list.add(cursor.getInt(cursor.getColumnIndex("deviceInfoNo")));
			}

			if (cursor != null) {
				cursor.close();
			}
			db.close();
			return deviceInfoNo_list;
		}
	}

	/**
	 * 通过设备id修改设备名称和设备房间id
	 * 
	 * @param deviceInfoNo
	 *            设备id
	 * @param deviceName
	 *            设备名称
	 * @param roomNo
	 *            房间No号
	 */
	public void updDeviceNameAndRoomNoByDeviceNo(int deviceInfoNo, String deviceName, int roomNo) {
		// Changes the name and room of the row with this id; the device type is left as it is. If
		// no row has this id, nothing changes and no error is raised.
		synchronized (DBHelder.LOCK) {
			// 初始化一个数据库对象，可写
			SQLiteDatabase db = helper.getWritableDatabase();
			String sql = "update deviceInfo set deviceName = ?,  roomNo = ? where deviceInfoNo = ?";
			db.execSQL(sql, new Object[] { deviceName, roomNo, deviceInfoNo });
			db.close();
		}
	}

	/**
	 * 通过设备id删除设备
	 * 
	 * @param deviceInfoNo
	 *            设备id
	 */
	public void delDeviceByDeviceNo(int deviceInfoNo) {
		// Deletes the row with this id; an id that matches no row is a no-op. An SQLException is
		// printed and not rethrown, and the database is closed in finally.
		synchronized (DBHelder.LOCK) {
			// 初始化一个数据库对象，可写
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
				db.execSQL("delete from deviceInfo where deviceInfoNo = ?", new Object[] { deviceInfoNo });
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

}
