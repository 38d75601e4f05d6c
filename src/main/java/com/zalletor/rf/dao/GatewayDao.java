/*
 * Stores and reads gateway login records in the SQLite table "gateway", mapping each row to and
 * from a Gateway object with one column per field. Every method other than the constructor takes
 * DBHelder.LOCK, gets a database from the shared helper, runs one statement or one transaction,
 * and closes the database at its end, so calls through this class run one after another. Writers
 * that report a result return 0 for success and 1 for failure. Readers return null, an empty list
 * or zero when nothing matches or the query throws. The lastLoginFlag column ties the methods
 * together: clearing it on every row before marking one gateway lets selLastLoginUser find that
 * gateway.
 */
package com.zalletor.rf.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalletor.rf.bo.Gateway;
import com.zalletor.rf.db.DBHelder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GatewayDao {
	/**
	 * Shared by every method. Each call asks it for a database and closes that database itself, so
	 * no open database is kept between calls.
	 */
	private DBHelder helper;
	/**
	 * Log tag for the success and failure messages written below.
	 */
	private String TAG = "GatewayDao";

	/**
	 * Only constructs the helper; the database is fetched later, inside each method.
	 */
	public GatewayDao(Context context) {
		helper = new DBHelder(context);
	}

	/**
	 * Clears lastLoginFlag on every row. Returns 0 when at least one row changed and 1 when none
	 * did, so an empty table reports failure: with three rows the update count is 3 and the result
	 * is 0, with no rows it is 0 and the result is 1. Calling this before
	 * updLastLoginFlag(Gateway) leaves only the chosen gatewayId flagged for selLastLoginUser.
	 */
	public int updLastLoginFlag() {
		synchronized (DBHelder.LOCK) {
			int resultCode = 0;
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("lastLoginFlag", 0);
			// A null where clause and null arguments match the whole table. The returned count is
			// the number of rows changed.
			int i = db.update("gateway", cv, null, null);
			if (i > 0) {
				resultCode = 0;
				Log.i(TAG, "updLastLoginFlag()," + "最后登录标志修改成功");
			} else {
				resultCode = 1;
				Log.e(TAG, "updLastLoginFlag()," + "最后登录标志修改失败");
			}
			db.close();
			return resultCode;
		}
	}

	/**
	 * Writes one queryAllGatewayFlag value into every row. selHostOnLineCount counts rows whose
	 * value is 1, so passing 1 makes that count equal the row count and passing 0 makes it zero.
	 * The result code follows the same 0/1 rule as updLastLoginFlag().
	 */
	public int updQueryAllGatewayFlag(int queryAllGatewayFlag) {
		synchronized (DBHelder.LOCK) {
			int resultCode = 0;
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("queryAllGatewayFlag", queryAllGatewayFlag);
			int i = db.update("gateway", cv, null, null);
			if (i > 0) {
				resultCode = 0;
				Log.i(TAG, "updQueryAllGatewayFlag()-修改成功");
			} else {
				resultCode = 1;
				Log.e(TAG, "updQueryAllGatewayFlag()-修改失败");
			}
			db.close();
			return resultCode;
		}
	}

	/**
	 * Sets lastLoginFlag to the given value on the rows whose gatewayId equals the argument, with
	 * both values bound as parameters rather than joined into the SQL. Nothing is returned: an id
	 * with no row changes nothing, and an SQLException is printed and swallowed, so the caller
	 * cannot tell either case from success.
	 */
	public void updLastLoginFlag(String gatewayId, int lastLoginFlag) {
		synchronized (DBHelder.LOCK) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				String sql = "update gateway set lastLoginFlag = ? where gatewayId = ?";
				db.execSQL(sql, new Object[] { lastLoginFlag, gatewayId });
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Rewrites every column of the rows matching gateway.getGatewayId() from the object, but
	 * stores lastLoginFlag as 1 whatever the object holds, which marks this gateway as the last
	 * login. It only updates: if no row has that gatewayId nothing is written, and no result is
	 * returned. Call updLastLoginFlag() first so other rows lose their flag.
	 */
	public void updLastLoginFlag(Gateway gateway) {
		synchronized (DBHelder.LOCK) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				ContentValues cv = new ContentValues();
				// The hardware version column is named "hardwVersion" here and in every reader
				// below, so a rename must change all of them together.
				cv.put("gatewayNo", gateway.getGatewayNo());
				cv.put("versionID", gateway.getVersionID());
				cv.put("hardwVersion", gateway.getHardwareVersion());
				cv.put("softwareVersion", gateway.getSoftwareVersion());
				cv.put("staticServerIP", gateway.getStaticServerIP());
				cv.put("staticServerPort", gateway.getStaticServerPort());
				cv.put("domainServerPort", gateway.getDomainServerPort());
				cv.put("domainName", gateway.getDomainName());
				cv.put("localStaticIP", gateway.getLocalStaticIP());
				cv.put("localGateway", gateway.getLocalGateway());
				cv.put("localNetMask", gateway.getLocalNetMask());
				cv.put("DHCPmode", gateway.getDHCPmode());
				cv.put("userName", gateway.getUserName());
				cv.put("password", gateway.getPassword());
				cv.put("model", gateway.getModel());
				cv.put("myName", gateway.getMyName());
				cv.put("gatewayId", gateway.getGatewayId());
				cv.put("localPassword", gateway.getLocalPassword());
				cv.put("udpIp", gateway.getUdpIp());
				cv.put("udpPort", gateway.getUdpPort());
				cv.put("iRemember", gateway.getiRemember());
				cv.put("iAutoLogin", gateway.getiAutoLogin());
				// Fixed at 1 instead of gateway.getLastLoginFlag(), because marking the login is
				// what this overload is for.
				cv.put("lastLoginFlag", 1);
				cv.put("time", gateway.getTime());
				cv.put("queryAllGatewayFlag",
						gateway.getQueryAllGatewayFlag());
				// The id in the where clause is the same value written into the gatewayId column
				// above, so the row keeps its key.
				String where = "gatewayId=?";
				String[] whereValue = { gateway.getGatewayId() };
				db.update("gateway", cv, where, whereValue);
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (db != null)
					db.close();
			}
		}
	}

	/**
	 * 更改服务器IP
	 */
	public int updServerPortAndServerIP(int serverPort, String serverIP)
			throws IOException {
		// Puts the same port and IP into every row, since there is no where clause. Returns 0 if
		// any row changed and 1 if the table had none. Nothing in the body throws the declared
		// IOException, but callers must still handle it.
		synchronized (DBHelder.LOCK) {
			int resultCode = 0;
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("serverPort", serverPort);
			cv.put("serverIP", serverIP);
			int i = db.update("gateway", cv, null, null);

			if (i > 0) {
				resultCode = 0;
				Log.i(TAG, "updServerPortAndServerIP()," + "服务器IP修改成功");
			} else {
				resultCode = 1;
				Log.e(TAG, "updServerPortAndServerIP()," + "服务器IP修改失败");
			}
			db.close();
			return resultCode;
		}
	}

	/**
	 * 更改域名服务器域名
	 */
	public int updDomainPortAndServerDomain(int domainPort, String serverDomain)
			throws IOException {
		// Writes the domain port and server domain into every row under the same 0/1 rule: 0 when
		// at least one row changed, 1 on an empty table.
		synchronized (DBHelder.LOCK) {
			int resultCode = 0;
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("domainPort", domainPort);
			cv.put("serverDomain", serverDomain);
			int i = db.update("gateway", cv, null, null);

			if (i > 0) {
				resultCode = 0;
				Log.i(TAG, "updDomainPortAndServerDomain()," + "服务器IP修改成功");
			} else {
				resultCode = 1;
				Log.e(TAG, "updDomainPortAndServerDomain()," + "服务器IP修改失败");
			}
			db.close();
			return resultCode;
		}
	}

	/**
	 * 更改网关固定IP
	 */
	public int updLocalIP(String localIP, String localGateway, String localMask)
			throws IOException {
		// Writes the three address strings into every row, with no where clause. Returns 0 if any
		// row changed and 1 if none did.
		synchronized (DBHelder.LOCK) {
			int resultCode = 0;
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("localIP", localIP);
			cv.put("localGateway", localGateway);
			cv.put("localMask", localMask);
			int i = db.update("gateway", cv, null, null);
			if (i > 0) {
				resultCode = 0;
				Log.i(TAG, "updLocalIP()," + "网关固定IP修改成功");
			} else {
				resultCode = 1;
				Log.e(TAG, "updLocalIP()," + "网关固定IP修改失败");
			}
			db.close();
			return resultCode;
		}
	}

	/**
	 * Rewrites every column of the row matching the gateway's id from the object, keeping the
	 * object's own lastLoginFlag, whereas updLastLoginFlag(Gateway) forces it to 1. Returns 0 when
	 * the update touched at least one row. An id with no row, or an exception during the update,
	 * leaves the initial 1. It never inserts, so new gateways go through insGateway or
	 * insGateways.
	 */
	public int updGateway(Gateway gateway) {
		synchronized (DBHelder.LOCK) {
			// Starts at 1 so that an exception caught below is reported as failure.
			int resultCode = 1;
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("gatewayNo", gateway.getGatewayNo());
			cv.put("versionID", gateway.getVersionID());
			cv.put("hardwVersion", gateway.getHardwareVersion());
			cv.put("softwareVersion", gateway.getSoftwareVersion());
			cv.put("staticServerIP", gateway.getStaticServerIP());
			cv.put("staticServerPort", gateway.getStaticServerPort());
			cv.put("domainServerPort", gateway.getDomainServerPort());
			cv.put("domainName", gateway.getDomainName());
			cv.put("localStaticIP", gateway.getLocalStaticIP());
			cv.put("localGateway", gateway.getLocalGateway());
			cv.put("localNetMask", gateway.getLocalNetMask());
			cv.put("DHCPmode", gateway.getDHCPmode());
			cv.put("userName", gateway.getUserName());
			cv.put("password", gateway.getPassword());
			cv.put("model", gateway.getModel());
			cv.put("myName", gateway.getMyName());
			cv.put("gatewayId", gateway.getGatewayId());
			cv.put("localPassword", gateway.getLocalPassword());
			cv.put("udpIp", gateway.getUdpIp());
			cv.put("udpPort", gateway.getUdpPort());
			cv.put("iRemember", gateway.getiRemember());
			cv.put("iAutoLogin", gateway.getiAutoLogin());
			cv.put("lastLoginFlag", gateway.getLastLoginFlag());
			cv.put("time", gateway.getTime());
			cv.put("queryAllGatewayFlag",
					gateway.getQueryAllGatewayFlag());
			// The content values are built outside the try, so only the update and its logging are
			// covered by the catch.
			try {
				String where = "gatewayId=?";
				String[] whereValue = { gateway.getGatewayId() };
				Log.d(TAG, "更新网关信息");
				int i = db.update("gateway", cv, where, whereValue);
				if (i > 0) {
					resultCode = 0;
					Log.i(TAG, "updGateway()," + "网关更新成功");
				} else {
					resultCode = 1;
					Log.e(TAG, "updGateway()," + "网关更新失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
			return resultCode;
		}
	}

	/**
	 * Sets lastLoginFlag to 1 on every row whose userName, iRemember and iAutoLogin all equal the
	 * arguments. Several rows can match, and no row is cleared first, so earlier flags stay set
	 * unless updLastLoginFlag() runs beforehand. Errors are printed and not reported to the
	 * caller.
	 */
	public void updTcpLastLoginFlag(String userName, int iRemember,
			int iAutoLogin) {
		synchronized (DBHelder.LOCK) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				String sql = "update gateway set lastLoginFlag = 1 where userName = ?"
						+ " and iRemember = ? "
						+ "and iAutoLogin = ?";
				// Bound in placeholder order: userName, then iRemember, then iAutoLogin.
				db.execSQL(sql, new Object[] { userName, iRemember, iAutoLogin });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Inserts one new row from every field of the gateway, keeping its lastLoginFlag and
	 * queryAllGatewayFlag as given. It does not look for an existing row with the same gatewayId
	 * first, so whether a second such row is accepted depends on the table definition, and a
	 * rejected insert returns 1.
	 */
	public int insGateway(Gateway gateway) {
		synchronized (DBHelder.LOCK) {
			int resultCode = 1;
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("gatewayNo", gateway.getGatewayNo());
			cv.put("versionID", gateway.getVersionID());
			cv.put("hardwVersion", gateway.getHardwareVersion());
			cv.put("softwareVersion", gateway.getSoftwareVersion());
			cv.put("staticServerIP", gateway.getStaticServerIP());
			cv.put("staticServerPort", gateway.getStaticServerPort());
			cv.put("domainServerPort", gateway.getDomainServerPort());
			cv.put("domainName", gateway.getDomainName());
			cv.put("localStaticIP", gateway.getLocalStaticIP());
			cv.put("localGateway", gateway.getLocalGateway());
			cv.put("localNetMask", gateway.getLocalNetMask());
			cv.put("DHCPmode", gateway.getDHCPmode());
			cv.put("userName", gateway.getUserName());
			cv.put("password", gateway.getPassword());
			cv.put("model", gateway.getModel());
			cv.put("myName", gateway.getMyName());
			cv.put("gatewayId", gateway.getGatewayId());
			cv.put("localPassword", gateway.getLocalPassword());
			cv.put("udpIp", gateway.getUdpIp());
			cv.put("udpPort", gateway.getUdpPort());
			cv.put("iRemember", gateway.getiRemember());
			cv.put("iAutoLogin", gateway.getiAutoLogin());
			cv.put("lastLoginFlag", gateway.getLastLoginFlag());
			cv.put("queryAllGatewayFlag",
					gateway.getQueryAllGatewayFlag());
			cv.put("time", gateway.getTime());
			try {
				// insert returns the new row id, or -1 when nothing was written, so a negative
				// value here means failure.
				int id = (int) db.insert("gateway", null, cv);
				if (id < 0) {
					resultCode = 1;
					// The message concatenates gateway, so the object's toString output, whatever
					// fields it prints, goes to the log.
					Log.e(TAG, "insGateway()," + "添加网关信息失败  gateway = "
							+ gateway);
				} else {
					resultCode = 0;
					Log.i(TAG, "insGateway()," + "添加网关信息成功  gateway = "
							+ gateway);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
			return resultCode;
		}
	}

	/**
	 * Saves a batch as an upsert keyed by gatewayId: for each gateway it counts rows with that id,
	 * updates them when there is at least one, and inserts otherwise. All writes run in one
	 * transaction committed after the loop, and an empty list commits an empty transaction. Items
	 * are handled in list order and the lookup sees earlier writes of the same transaction, so two
	 * entries with id "A" give one insert followed by an update of that row.
	 */
	public void insGateways(List<Gateway> gateways) {
		synchronized (DBHelder.LOCK) {
			SQLiteDatabase db = helper.getWritableDatabase();
			db.beginTransaction(); // 手动设置开始事务
			// One ContentValues serves every item. Reuse works because each pass puts the same
			// full set of keys again, so no value from the previous gateway is left behind.
			ContentValues cv = new ContentValues();
			for (Gateway gateway : gateways) {
				cv.put("gatewayNo", gateway.getGatewayNo());
				cv.put("versionID", gateway.getVersionID());
				cv.put("hardwVersion", gateway.getHardwareVersion());
				cv.put("softwareVersion", gateway.getSoftwareVersion());
				cv.put("staticServerIP", gateway.getStaticServerIP());
				cv.put("staticServerPort", gateway.getStaticServerPort());
				cv.put("domainServerPort", gateway.getDomainServerPort());
				cv.put("domainName", gateway.getDomainName());
				cv.put("localStaticIP", gateway.getLocalStaticIP());
				cv.put("localGateway", gateway.getLocalGateway());
				cv.put("localNetMask", gateway.getLocalNetMask());
				cv.put("DHCPmode", gateway.getDHCPmode());
				cv.put("userName", gateway.getUserName());
				cv.put("password", gateway.getPassword());
				cv.put("model", gateway.getModel());
				cv.put("myName", gateway.getMyName());
				String gatewayId = gateway.getGatewayId();
				cv.put("gatewayId", gatewayId);
				cv.put("localPassword", gateway.getLocalPassword());
				cv.put("udpIp", gateway.getUdpIp());
				cv.put("udpPort", gateway.getUdpPort());
				cv.put("iRemember", gateway.getiRemember());
				cv.put("iAutoLogin", gateway.getiAutoLogin());
				cv.put("lastLoginFlag", gateway.getLastLoginFlag());
				cv.put("queryAllGatewayFlag",
						gateway.getQueryAllGatewayFlag());
				cv.put("time", gateway.getTime());
				// The lookup only decides between update and insert; its cursor is closed before
				// the write happens.
				Cursor cursor = null;
				int size = 0;
				try {
					cursor = db.rawQuery(
							"select * from gateway where gatewayId=?",
							new String[] { gatewayId });
					if (cursor != null) {
						size = cursor.getCount();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// size is 0 both when no row has this id and when the lookup threw, and both cases
				// lead to an insert.
				if (size > 0) {
					String where = "gatewayId=?";
					String[] whereValue = { gatewayId };
					Log.d(TAG, "更新网关信息");
					db.update("gateway", cv, where, whereValue);
				} else {
					Log.d(TAG, "添加网关信息");
					db.insert("gateway", null, cv);
				}
			}
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
			db.endTransaction(); // 处理完成
			// Closed only after endTransaction, so the commit finishes on an open database.
			db.close();
		}
	}

	/**
	 * Returns the first row whose lastLoginFlag is 1, read into a new Gateway, or null when no row
	 * is flagged or the query throws. The query has no ORDER BY, so if several rows are flagged,
	 * which one is returned is not fixed. Running updLastLoginFlag() before
	 * updLastLoginFlag(Gateway) keeps a single id flagged.
	 */
	public Gateway selLastLoginUser() {
		synchronized (DBHelder.LOCK) {
			SQLiteDatabase db = helper.getWritableDatabase();
			Gateway gateway = null;
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(
						"select * from gateway where lastLoginFlag=1", null);
				// The count check guards moveToFirst: an empty result leaves gateway null instead
				// of reading from an empty cursor.
				if (cursor.getCount() > 0) {
					gateway = new Gateway();
					cursor.moveToFirst();
					// Every column is found by name through getColumnIndex, so the order of these
					// reads need not match the table's column order.
					gateway.setGatewayNo(cursor.getInt(cursor
							.getColumnIndex("gatewayNo")));
					gateway.setVersionID(cursor.getInt(cursor
							.getColumnIndex("versionID")));
					gateway.setHardwareVersion(cursor.getInt(cursor
							.getColumnIndex("hardwVersion")));
					gateway.setSoftwareVersion(cursor.getInt(cursor
							.getColumnIndex("softwareVersion")));
					gateway.setStaticServerIP(cursor.getString(cursor
							.getColumnIndex("staticServerIP")));
					gateway.setStaticServerPort(cursor.getInt(cursor
							.getColumnIndex("staticServerPort")));
					gateway.setDomainName(cursor.getString(cursor
							.getColumnIndex("domainName")));
					gateway.setDomainServerPort(cursor.getInt(cursor
							.getColumnIndex("domainServerPort")));
					gateway.setLocalGateway(cursor.getString(cursor
							.getColumnIndex("localGateway")));
					gateway.setLocalNetMask(cursor.getString(cursor
							.getColumnIndex("localNetMask")));
					gateway.setLocalStaticIP(cursor.getString(cursor
							.getColumnIndex("localStaticIP")));
					gateway.setDHCPmode(cursor.getInt(cursor
							.getColumnIndex("DHCPmode")));
					gateway.setUserName(cursor.getString(cursor
							.getColumnIndex("userName")));
					gateway.setPassword(cursor.getString(cursor
							.getColumnIndex("password")));
					gateway.setModel(cursor.getString(cursor
							.getColumnIndex("model")));
					gateway.setMyName(cursor.getString(cursor
							.getColumnIndex("myName")));
					gateway.setGatewayId(cursor.getString(cursor
							.getColumnIndex("gatewayId")));
					gateway.setUdpIp(cursor.getString(cursor
							.getColumnIndex("udpIp")));
					gateway.setLocalPassword(cursor.getString(cursor
							.getColumnIndex("localPassword")));
					gateway.setUdpPort(cursor.getInt(cursor
							.getColumnIndex("udpPort")));
					gateway.setiAutoLogin(cursor.getInt(cursor
							.getColumnIndex("iAutoLogin")));
					gateway.setiRemember(cursor.getInt(cursor
							.getColumnIndex("iRemember")));
					gateway.setLastLoginFlag(cursor.getInt(cursor
							.getColumnIndex("lastLoginFlag")));
					gateway.setQueryAllGatewayFlag(cursor.getInt(cursor
							.getColumnIndex("queryAllGatewayFlag")));
					gateway.setTime(cursor.getLong(cursor.getColumnIndex("time")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
			return gateway;
		}
	}

	/**
	 * Reads every row and returns one Gateway per distinct non-blank userName, in cursor order.
	 * Rows whose userName is null, empty or only spaces are skipped. The list is empty, never
	 * null, when the table is empty or the query throws.
	 */
	public List<Gateway> selAllTcpUser() {
		synchronized (DBHelder.LOCK) {
			List<Gateway> list = new ArrayList<Gateway>();
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from gateway", null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					// Used as a set of names already returned; each value is the same string as
					// its key.
					Map<String, String> hash = new HashMap<String, String>();
					while (!cursor.isAfterLast()) {
						Gateway gateway = new Gateway();
						gateway.setGatewayNo(cursor.getInt(cursor
								.getColumnIndex("gatewayNo")));
						gateway.setVersionID(cursor.getInt(cursor
								.getColumnIndex("versionID")));
						gateway.setHardwareVersion(cursor.getInt(cursor
								.getColumnIndex("hardwVersion")));
						gateway.setSoftwareVersion(cursor.getInt(cursor
								.getColumnIndex("softwareVersion")));
						gateway.setStaticServerIP(cursor.getString(cursor
								.getColumnIndex("staticServerIP")));
						gateway.setStaticServerPort(cursor.getInt(cursor
								.getColumnIndex("staticServerPort")));
						gateway.setDomainName(cursor.getString(cursor
								.getColumnIndex("domainName")));
						gateway.setDomainServerPort(cursor.getInt(cursor
								.getColumnIndex("domainServerPort")));
						gateway.setLocalGateway(cursor.getString(cursor
								.getColumnIndex("localGateway")));
						gateway.setLocalNetMask(cursor.getString(cursor
								.getColumnIndex("localNetMask")));
						gateway.setLocalStaticIP(cursor.getString(cursor
								.getColumnIndex("localStaticIP")));
						gateway.setDHCPmode(cursor.getInt(cursor
								.getColumnIndex("DHCPmode")));
						String userName = cursor.getString(cursor
								.getColumnIndex("userName"));
						gateway.setUserName(userName);
						gateway.setPassword(cursor.getString(cursor
								.getColumnIndex("password")));
						gateway.setModel(cursor.getString(cursor
								.getColumnIndex("model")));
						gateway.setMyName(cursor.getString(cursor
								.getColumnIndex("myName")));
						gateway.setGatewayId(cursor.getString(cursor
								.getColumnIndex("gatewayId")));
						gateway.setUdpIp(cursor.getString(cursor
								.getColumnIndex("udpIp")));
						gateway.setLocalPassword(cursor.getString(cursor
								.getColumnIndex("localPassword")));
						gateway.setUdpPort(cursor.getInt(cursor
								.getColumnIndex("udpPort")));
						gateway.setiAutoLogin(cursor.getInt(cursor
								.getColumnIndex("iAutoLogin")));
						gateway.setiRemember(cursor.getInt(cursor
								.getColumnIndex("iRemember")));
						gateway.setLastLoginFlag(cursor.getInt(cursor
								.getColumnIndex("lastLoginFlag")));
						gateway.setQueryAllGatewayFlag(cursor.getInt(cursor
								.getColumnIndex("queryAllGatewayFlag")));
						// This reader takes time with getLong, like the single-row readers.
						gateway.setTime(cursor.getLong(cursor
								.getColumnIndex("time")));
						// Logs each row as it is read, including rows dropped afterwards for a
						// blank or repeated name.
						Log.d(TAG, "查询到的gateway：" + gateway.toString());
						// 每个用户名只保留第一条记录
						if (userName != null && userName.trim().length() > 0) {
							if (!hash.containsKey(userName)) {
								hash.put(userName, userName);
								list.add(gateway);
							}
						}
						// Reached on every pass, kept or not, so the loop ends once the cursor
						// moves past the last row.
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
			return list;
		}
	}

	/**
	 * Reads every row and keeps only gateways with both a non-empty gatewayId and a non-empty
	 * localPassword. For example, a row with gatewayId "A1" and an empty localPassword is left
	 * out. Unlike selAllTcpUser, rows are not reduced to one per userName. The list is empty,
	 * never null, on an empty table or a failed query.
	 */
	public List<Gateway> selAllUser() {
		synchronized (DBHelder.LOCK) {
			List<Gateway> list = new ArrayList<Gateway>();
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from gateway", null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						Gateway gateway = new Gateway();
						gateway.setGatewayNo(cursor.getInt(cursor
								.getColumnIndex("gatewayNo")));
						gateway.setVersionID(cursor.getInt(cursor
								.getColumnIndex("versionID")));
						gateway.setHardwareVersion(cursor.getInt(cursor
								.getColumnIndex("hardwVersion")));
						gateway.setSoftwareVersion(cursor.getInt(cursor
								.getColumnIndex("softwareVersion")));
						gateway.setStaticServerIP(cursor.getString(cursor
								.getColumnIndex("staticServerIP")));
						gateway.setStaticServerPort(cursor.getInt(cursor
								.getColumnIndex("staticServerPort")));
						gateway.setDomainName(cursor.getString(cursor
								.getColumnIndex("domainName")));
						gateway.setDomainServerPort(cursor.getInt(cursor
								.getColumnIndex("domainServerPort")));
						gateway.setLocalGateway(cursor.getString(cursor
								.getColumnIndex("localGateway")));
						gateway.setLocalNetMask(cursor.getString(cursor
								.getColumnIndex("localNetMask")));
						gateway.setLocalStaticIP(cursor.getString(cursor
								.getColumnIndex("localStaticIP")));
						gateway.setDHCPmode(cursor.getInt(cursor
								.getColumnIndex("DHCPmode")));
						String userName = cursor.getString(cursor
								.getColumnIndex("userName"));
						gateway.setUserName(userName);
						gateway.setPassword(cursor.getString(cursor
								.getColumnIndex("password")));
						gateway.setModel(cursor.getString(cursor
								.getColumnIndex("model")));
						String myName = cursor.getString(cursor
								.getColumnIndex("myName"));
						// A null myName becomes the empty string so that the trim below cannot
						// throw; "  Hall " is stored as "Hall".
						if (myName == null) {
							myName = "";
						}
						gateway.setMyName(myName.trim());
						String gatewayId = cursor.getString(cursor
								.getColumnIndex("gatewayId"));
						gateway.setGatewayId(gatewayId);
						gateway.setUdpIp(cursor.getString(cursor
								.getColumnIndex("udpIp")));
						String localPassword = cursor.getString(cursor
								.getColumnIndex("localPassword"));
						gateway.setLocalPassword(localPassword);
						gateway.setUdpPort(cursor.getInt(cursor
								.getColumnIndex("udpPort")));
						gateway.setiAutoLogin(cursor.getInt(cursor
								.getColumnIndex("iAutoLogin")));
						gateway.setiRemember(cursor.getInt(cursor
								.getColumnIndex("iRemember")));
						gateway.setLastLoginFlag(cursor.getInt(cursor
								.getColumnIndex("lastLoginFlag")));
						gateway.setQueryAllGatewayFlag(cursor.getInt(cursor
								.getColumnIndex("queryAllGatewayFlag")));
						// A long: the gateway's 1900-based seconds exceed an int, and the login
						// carries this time on to the clock check.
						gateway.setTime(cursor.getLong(cursor
								.getColumnIndex("time")));
						// The length checks do not trim, so a localPassword of a single space
						// passes and the gateway is kept.
						if (gatewayId != null && gatewayId.length() > 0) {
							if (localPassword != null
									&& localPassword.length() > 0) {
								list.add(gateway);
							}
						}
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
			return list;
		}
	}

	/**
	 * Counts rows whose queryAllGatewayFlag is 1. count(*) without grouping always yields one row,
	 * so moveToFirst succeeds whenever the query runs. num stays 0 if the query throws.
	 */
	public int selHostOnLineCount() {
		synchronized (DBHelder.LOCK) {
			int num = 0;
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = null;
			try {
				c = db.rawQuery(
						"select count(*) from gateway where queryAllGatewayFlag = 1",
						null);
				if (c.moveToFirst()) {
					num = c.getInt(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				c.close();
				db.close();
			}
			return num;
		}
	}

	/**
	 * Returns every row as a Gateway, with no filtering and no de-duplication. Only myName is
	 * normalised (null to "", then trimmed), the same way as in selAllUser. The list is empty on
	 * an empty table or a failed query.
	 */
	public List<Gateway> selAllGateways() {
		synchronized (DBHelder.LOCK) {
			List<Gateway> list = new ArrayList<Gateway>();
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from gateway", null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						Gateway gateway = new Gateway();
						gateway.setGatewayNo(cursor.getInt(cursor
								.getColumnIndex("gatewayNo")));
						gateway.setVersionID(cursor.getInt(cursor
								.getColumnIndex("versionID")));
						gateway.setHardwareVersion(cursor.getInt(cursor
								.getColumnIndex("hardwVersion")));
						gateway.setSoftwareVersion(cursor.getInt(cursor
								.getColumnIndex("softwareVersion")));
						gateway.setStaticServerIP(cursor.getString(cursor
								.getColumnIndex("staticServerIP")));
						gateway.setStaticServerPort(cursor.getInt(cursor
								.getColumnIndex("staticServerPort")));
						gateway.setDomainName(cursor.getString(cursor
								.getColumnIndex("domainName")));
						gateway.setDomainServerPort(cursor.getInt(cursor
								.getColumnIndex("domainServerPort")));
						gateway.setLocalGateway(cursor.getString(cursor
								.getColumnIndex("localGateway")));
						gateway.setLocalNetMask(cursor.getString(cursor
								.getColumnIndex("localNetMask")));
						gateway.setLocalStaticIP(cursor.getString(cursor
								.getColumnIndex("localStaticIP")));
						gateway.setDHCPmode(cursor.getInt(cursor
								.getColumnIndex("DHCPmode")));
						String userName = cursor.getString(cursor
								.getColumnIndex("userName"));
						gateway.setUserName(userName);
						gateway.setPassword(cursor.getString(cursor
								.getColumnIndex("password")));
						gateway.setModel(cursor.getString(cursor
								.getColumnIndex("model")));
						String myName = cursor.getString(cursor
								.getColumnIndex("myName"));
						if (myName == null) {
							myName = "";
						}
						gateway.setMyName(myName.trim());
						String gatewayId = cursor.getString(cursor
								.getColumnIndex("gatewayId"));
						gateway.setGatewayId(gatewayId);
						gateway.setUdpIp(cursor.getString(cursor
								.getColumnIndex("udpIp")));
						String localPassword = cursor.getString(cursor
								.getColumnIndex("localPassword"));
						gateway.setLocalPassword(localPassword);
						gateway.setUdpPort(cursor.getInt(cursor
								.getColumnIndex("udpPort")));
						gateway.setiAutoLogin(cursor.getInt(cursor
								.getColumnIndex("iAutoLogin")));
						gateway.setiRemember(cursor.getInt(cursor
								.getColumnIndex("iRemember")));
						gateway.setLastLoginFlag(cursor.getInt(cursor
								.getColumnIndex("lastLoginFlag")));
						gateway.setQueryAllGatewayFlag(cursor.getInt(cursor
								.getColumnIndex("queryAllGatewayFlag")));
						gateway.setTime(cursor.getLong(cursor
								.getColumnIndex("time")));
						list.add(gateway);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
			return list;
		}
	}

	/**
	 * Looks up rows by gatewayId, with the id bound as a selection argument, and returns the first
	 * one as a Gateway. Returns null if no row exists or the query throws. Unlike the list
	 * readers, myName is copied as stored, with no null replacement or trimming.
	 */
	public Gateway selGatewayByGatewayId(String gatewayId) {
		synchronized (DBHelder.LOCK) {
			SQLiteDatabase db = helper.getWritableDatabase();
			Gateway gateway = null;
			Cursor cursor = null;
			try {
				String sql = "gatewayId=?";
				cursor = db.query("gateway", null, sql,
						new String[] { gatewayId }, null, null, null);
				if (cursor.getCount() > 0) {
					gateway = new Gateway();
					cursor.moveToFirst();
					gateway.setGatewayNo(cursor.getInt(cursor
							.getColumnIndex("gatewayNo")));
					gateway.setVersionID(cursor.getInt(cursor
							.getColumnIndex("versionID")));
					gateway.setHardwareVersion(cursor.getInt(cursor
							.getColumnIndex("hardwVersion")));
					gateway.setSoftwareVersion(cursor.getInt(cursor
							.getColumnIndex("softwareVersion")));
					gateway.setStaticServerIP(cursor.getString(cursor
							.getColumnIndex("staticServerIP")));
					gateway.setStaticServerPort(cursor.getInt(cursor
							.getColumnIndex("staticServerPort")));
					gateway.setDomainName(cursor.getString(cursor
							.getColumnIndex("domainName")));
					gateway.setDomainServerPort(cursor.getInt(cursor
							.getColumnIndex("domainServerPort")));
					gateway.setLocalGateway(cursor.getString(cursor
							.getColumnIndex("localGateway")));
					gateway.setLocalNetMask(cursor.getString(cursor
							.getColumnIndex("localNetMask")));
					gateway.setLocalStaticIP(cursor.getString(cursor
							.getColumnIndex("localStaticIP")));
					gateway.setDHCPmode(cursor.getInt(cursor
							.getColumnIndex("DHCPmode")));
					gateway.setUserName(cursor.getString(cursor
							.getColumnIndex("userName")));
					gateway.setPassword(cursor.getString(cursor
							.getColumnIndex("password")));
					gateway.setModel(cursor.getString(cursor
							.getColumnIndex("model")));
					gateway.setMyName(cursor.getString(cursor
							.getColumnIndex("myName")));
					gateway.setGatewayId(cursor.getString(cursor
							.getColumnIndex("gatewayId")));
					gateway.setUdpIp(cursor.getString(cursor
							.getColumnIndex("udpIp")));
					gateway.setLocalPassword(cursor.getString(cursor
							.getColumnIndex("localPassword")));
					gateway.setUdpPort(cursor.getInt(cursor
							.getColumnIndex("udpPort")));
					gateway.setiAutoLogin(cursor.getInt(cursor
							.getColumnIndex("iAutoLogin")));
					gateway.setiRemember(cursor.getInt(cursor
							.getColumnIndex("iRemember")));
					gateway.setLastLoginFlag(cursor.getInt(cursor
							.getColumnIndex("lastLoginFlag")));
					gateway.setQueryAllGatewayFlag(cursor.getInt(cursor
							.getColumnIndex("queryAllGatewayFlag")));
					gateway.setTime(cursor.getLong(cursor.getColumnIndex("time")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
			return gateway;
		}
	}

	/**
	 * Same mapping as selGatewayByGatewayId but keyed on userName. Several rows can share a
	 * userName, which is why selAllTcpUser collapses them. With no ORDER BY, the query does not
	 * fix which of those rows is returned. Returns null when no row matches.
	 */
	public Gateway selGatewayByUserName(String userName) {
		synchronized (DBHelder.LOCK) {
			SQLiteDatabase db = helper.getWritableDatabase();
			Gateway gateway = null;
			Cursor cursor = null;
			try {
				String sql = "userName=?";
				cursor = db.query("gateway", null, sql,
						new String[] { userName }, null, null, null);
				if (cursor.getCount() > 0) {
					gateway = new Gateway();
					cursor.moveToFirst();
					gateway.setGatewayNo(cursor.getInt(cursor
							.getColumnIndex("gatewayNo")));
					gateway.setVersionID(cursor.getInt(cursor
							.getColumnIndex("versionID")));
					gateway.setHardwareVersion(cursor.getInt(cursor
							.getColumnIndex("hardwVersion")));
					gateway.setSoftwareVersion(cursor.getInt(cursor
							.getColumnIndex("softwareVersion")));
					gateway.setStaticServerIP(cursor.getString(cursor
							.getColumnIndex("staticServerIP")));
					gateway.setStaticServerPort(cursor.getInt(cursor
							.getColumnIndex("staticServerPort")));
					gateway.setDomainName(cursor.getString(cursor
							.getColumnIndex("domainName")));
					gateway.setDomainServerPort(cursor.getInt(cursor
							.getColumnIndex("domainServerPort")));
					gateway.setLocalGateway(cursor.getString(cursor
							.getColumnIndex("localGateway")));
					gateway.setLocalNetMask(cursor.getString(cursor
							.getColumnIndex("localNetMask")));
					gateway.setLocalStaticIP(cursor.getString(cursor
							.getColumnIndex("localStaticIP")));
					gateway.setDHCPmode(cursor.getInt(cursor
							.getColumnIndex("DHCPmode")));
					gateway.setUserName(cursor.getString(cursor
							.getColumnIndex("userName")));
					gateway.setPassword(cursor.getString(cursor
							.getColumnIndex("password")));
					gateway.setModel(cursor.getString(cursor
							.getColumnIndex("model")));
					gateway.setMyName(cursor.getString(cursor
							.getColumnIndex("myName")));
					gateway.setGatewayId(cursor.getString(cursor
							.getColumnIndex("gatewayId")));
					gateway.setUdpIp(cursor.getString(cursor
							.getColumnIndex("udpIp")));
					gateway.setLocalPassword(cursor.getString(cursor
							.getColumnIndex("localPassword")));
					gateway.setUdpPort(cursor.getInt(cursor
							.getColumnIndex("udpPort")));
					gateway.setiAutoLogin(cursor.getInt(cursor
							.getColumnIndex("iAutoLogin")));
					gateway.setiRemember(cursor.getInt(cursor
							.getColumnIndex("iRemember")));
					gateway.setLastLoginFlag(cursor.getInt(cursor
							.getColumnIndex("lastLoginFlag")));
					gateway.setQueryAllGatewayFlag(cursor.getInt(cursor
							.getColumnIndex("queryAllGatewayFlag")));
					gateway.setTime(cursor.getLong(cursor.getColumnIndex("time")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
			return gateway;
		}

	}

	/**
	 * Deletes every row with the given gatewayId. An id with no row deletes nothing, and an
	 * SQLException is printed rather than passed on, so the caller gets no sign of either case.
	 */
	public void delTcpUser(String gatewayId) {
		synchronized (DBHelder.LOCK) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.execSQL("delete from gateway where gatewayId = ?",
						new Object[] { gatewayId });
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (db != null)
					db.close();
			}
		}
	}

	/**
	 * Runs the same statement as delTcpUser: every row with this gatewayId is removed, whatever
	 * its udpIp or udpPort hold. Errors are printed and swallowed.
	 */
	public void delUdpGateWay(String gatewayId) {
		synchronized (DBHelder.LOCK) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.execSQL("delete from gateway where gatewayId = ?",
						new Object[] { gatewayId });
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (db != null)
					db.close();
			}
		}
	}

}
