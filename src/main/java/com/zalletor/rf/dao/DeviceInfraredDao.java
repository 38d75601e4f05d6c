/*
 * Reads and writes rows of the deviceInfrared SQLite table and maps them to DeviceInfrared
 * objects; each row ties a deviceIndex and an mOrder string to a deviceInfraredNo and an irNo.
 * Every method takes the static DBHelder.LOCK, opens a database from its own DBHelder, runs one
 * query or statement, and closes the database before returning. As a result, no connection or
 * cursor outlives a call, and calls from several threads run one at a time. Lookups differ in what
 * they give back on no match: some return null, others an empty list, so callers must check which
 * kind they use.
 */
package com.zalletor.rf.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalletor.rf.bo.DeviceInfrared;
import com.zalletor.rf.db.DBHelder;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfraredDao {
    private String TAG = "DeviceInfraredDao";
    private DBHelder helper;

    /**
     * Each DAO instance builds its own DBHelder; calls from separate instances are kept apart by
     * the shared DBHelder.LOCK, not by this helper.
     */
    public DeviceInfraredDao(Context ctx) {
        helper = new DBHelder(ctx);
    }

    /**
     * 用于查找该设备的该指令是否已经保存
     */
    public DeviceInfrared selectDeviceInfoByDeviceInfoNo(int deviceIndex, String mOrder) {
        // Stays null unless a matching row is read, so the caller gets null both when this
        // deviceIndex and mOrder pair is not stored and when the query throws before a row is
        // reached.
        DeviceInfrared deviceInfrared = null;
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = null;
            try {
                String selectSql = "select * from deviceInfrared where deviceIndex=? and mOrder = ?";
                c = db.rawQuery(selectSql, new String[]{String.valueOf(deviceIndex), mOrder});
                // Only the first matching row is mapped; if the same deviceIndex and mOrder were
                // stored more than once, the later rows are ignored.
                if (c.moveToFirst()) {
                    deviceInfrared = new DeviceInfrared();
                    deviceInfrared.setDeviceInfraredNo(c.getInt(c.getColumnIndex("deviceInfraredNo")));
                    deviceInfrared.setDeviceIndex(c.getInt(c.getColumnIndex("deviceIndex")));
                    deviceInfrared.setOrder(c.getString(c.getColumnIndex("mOrder")));
                    deviceInfrared.setIrNo(c.getInt(c.getColumnIndex("irNo")));
                    return deviceInfrared;
                } else {
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                    db.close();
                    return null;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }
        }
        return deviceInfrared;
    }

    /**
     * Collects every row whose mOrder equals the given string, across all devices; the list is
     * empty, not null, when nothing matches or the query throws.
     */
    public List<DeviceInfrared> selectDeviceInfraredByOrder(String order) {
        synchronized (DBHelder.LOCK) {
            List<DeviceInfrared> lst = new ArrayList<DeviceInfrared>();
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = null;
            try {
                String selectSql = "select * from deviceInfrared where mOrder = ?";
                c = db.rawQuery(selectSql, new String[]{order});
                while (c.moveToNext()) {
                    DeviceInfrared deviceInfrared = new DeviceInfrared();
                    deviceInfrared.setDeviceInfraredNo(c.getInt(c.getColumnIndex("deviceInfraredNo")));
                    deviceInfrared.setDeviceIndex(c.getInt(c.getColumnIndex("deviceIndex")));
                    deviceInfrared.setOrder(c.getString(c.getColumnIndex("mOrder")));
                    deviceInfrared.setIrNo(c.getInt(c.getColumnIndex("irNo")));
                    lst.add(deviceInfrared);
                }
                return lst;
            } catch (Exception e) {
                e.printStackTrace();
                return lst;
            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }
        }
    }

    /**
     * Same deviceIndex and mOrder lookup as selectDeviceInfoByDeviceInfoNo, returning null on no
     * match; here the result object is created before the query, so the exception path falls
     * through and returns that object with whatever fields were set.
     */
    public DeviceInfrared selectAcByDeviceInfoNo(int deviceIndex, String order) {
        synchronized (DBHelder.LOCK) {
            DeviceInfrared deviceInfrared = new DeviceInfrared();
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = null;
            try {
                String selectSql = "select * from deviceInfrared where deviceIndex=? and mOrder =?";
                c = db.rawQuery(selectSql, new String[]{String.valueOf(deviceIndex), order});
                // getCount decides the branch, then moveToFirst positions the cursor on the first
                // row, which is the only one mapped.
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    deviceInfrared.setDeviceInfraredNo(c.getInt(c.getColumnIndex("deviceInfraredNo")));
                    deviceInfrared.setDeviceIndex(c.getInt(c.getColumnIndex("deviceIndex")));
                    deviceInfrared.setOrder(c.getString(c.getColumnIndex("mOrder")));
                    deviceInfrared.setIrNo(c.getInt(c.getColumnIndex("irNo")));
                    return deviceInfrared;
                } else {
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                    db.close();
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }
            return deviceInfrared;
        }
    }

    /**
     * Returns every stored row, or null instead of an empty list when the table has no rows, so
     * callers that iterate the result must check for null first.
     */
    public List<DeviceInfrared> selAllDeviceInfrared() {
        List<DeviceInfrared> lst = new ArrayList<DeviceInfrared>();
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = db.rawQuery("select * from deviceInfrared ", null);
            // The do/while form reads the first row before advancing, which is valid only because
            // moveToFirst has just succeeded.
            if (c.moveToFirst()) {
                do {
                    DeviceInfrared deviceInfrared = new DeviceInfrared();
                    deviceInfrared.setDeviceInfraredNo(c.getInt(c.getColumnIndex("deviceInfraredNo")));
                    deviceInfrared.setDeviceIndex(c.getInt(c.getColumnIndex("deviceIndex")));
                    deviceInfrared.setOrder(c.getString(c.getColumnIndex("mOrder")));
                    deviceInfrared.setIrNo(c.getInt(c.getColumnIndex("irNo")));
                    lst.add(deviceInfrared);
                } while (c.moveToNext());
                if (c != null)
                    c.close();
                db.close();
            } else {
                if (c != null)
                    c.close();
                db.close();
                lst = null;
            }
        }
        return lst;
    }

    /**
     * Matches on the deviceInfraredNo column, not on irNo; the int is concatenated into the SQL
     * text, and null is returned when no row matches.
     */
    public DeviceInfrared selDeviceInfraredByIrNo(int deviceInfraredNo) {
        synchronized (DBHelder.LOCK) {
            DeviceInfrared deviceInfrared = new DeviceInfrared();
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = db.rawQuery("select * from deviceInfrared where deviceInfraredNo = " + deviceInfraredNo, null);
            if (c.moveToFirst()) {
                // The loop overwrites one object for each row, so with duplicate deviceInfraredNo
                // values the fields end up holding the last row returned.
                do {
                    deviceInfrared.setDeviceInfraredNo(c.getInt(c.getColumnIndex("deviceInfraredNo")));
                    deviceInfrared.setDeviceIndex(c.getInt(c.getColumnIndex("deviceIndex")));
                    deviceInfrared.setOrder(c.getString(c.getColumnIndex("mOrder")));
                    deviceInfrared.setIrNo(c.getInt(c.getColumnIndex("irNo")));
                } while (c.moveToNext());
                if (c != null)
                    c.close();
                db.close();
            } else {
                if (c != null)
                    c.close();
                db.close();
                deviceInfrared = null;
            }
            return deviceInfrared;
        }
    }

    /**
     * Lists the deviceInfraredNo of every row in ascending order; an empty table or an exception
     * caught inside the try gives an empty list.
     */
    public List<Integer> selAllDeviceInfraredNos() throws Exception {
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = helper.getReadableDatabase();
            List<Integer> deviceInfraredNos = new ArrayList<Integer>();
            Cursor c = null;
            try {
                String sql = "select deviceInfraredNo from deviceInfrared Order by deviceInfraredNo";
                c = db.rawQuery(sql, null);
                while (c.moveToNext()) {
                    deviceInfraredNos.add(c.getInt(c.getColumnIndex("deviceInfraredNo")));
                }
                return deviceInfraredNos;
            } catch (Exception e) {
                e.printStackTrace();
                return deviceInfraredNos;
            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }
        }
    }

    /**
     * Lists the irNo of every row in ascending order and keeps duplicates, e.g. rows with irNo 3,
     * 1, 3 give [1, 3, 3].
     */
    public List<Integer> selAllIrNos() throws Exception {
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = helper.getReadableDatabase();
            List<Integer> irnos = new ArrayList<Integer>();
            Cursor c = null;
            try {
                String sql = "select irNo from deviceInfrared Order by irNo";
                c = db.rawQuery(sql, null);
                while (c.moveToNext()) {
                    irnos.add(c.getInt(c.getColumnIndex("irNo")));
                }
                return irnos;
            } catch (Exception e) {
                e.printStackTrace();
                return irnos;
            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }
        }
    }
    /**
     * 查询该设备是否已经学习
     */
	public boolean selHasStudybyDeviceNo(int deviceNo) throws Exception {
		synchronized(DBHelder.LOCK) {
			boolean isStudy = false;
	  		SQLiteDatabase db=helper.getReadableDatabase();
	  		Cursor c = null;
			try {
			    String sql = "select * from deviceInfrared where deviceIndex = " + deviceNo;
			    c = db.rawQuery(sql, null);
			    // True when at least one row exists for this deviceIndex; it is false on no rows
			    // and also when the query throws, since isStudy keeps its initial false.
			    if (null != c && c.getCount() > 0) {
			    	isStudy = true;
			    } else {
			    	isStudy = false;
			    }
			    return isStudy;
			} catch (Exception e) {
			    e.printStackTrace();
			} finally { 
				if(c != null){
					c.close();
				}
				db.close(); 
			} 
			return isStudy;
		}
	}

    /**
     * Inserts all rows inside one transaction so they are written together. The single
     * ContentValues is reused, and every pass puts all four keys, so no value from the previous
     * row carries into the next. SQLiteDatabase.insert reports a rejected row by returning -1
     * instead of throwing, so that row is left out while the transaction still commits the others.
     */
    public void insDeviceInfrareds(List<DeviceInfrared> deviceInfrareds) {
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            for (DeviceInfrared deviceInfrared : deviceInfrareds) {
                cv.put("deviceInfraredNo", deviceInfrared.getDeviceInfraredNo());
                cv.put("deviceIndex", deviceInfrared.getDeviceIndex());
                cv.put("mOrder", deviceInfrared.getOrder());
                cv.put("irNo", deviceInfrared.getIrNo());
                db.insert("deviceInfrared", null, cv);
            }
            // setTransactionSuccessful has to precede endTransaction; without it, endTransaction
            // rolls back every insert in the batch.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
    }

	/**
	 * Upserts one row keyed on deviceInfraredNo. A query first checks for an existing row, then
	 * the method either updates it or inserts a new one. Both steps run under DBHelder.LOCK, so no
	 * other call holding the lock can write between the check and the write. Returns 0 on success
	 * and 1 on failure.
	 */
	public int insDeviceInfrared(DeviceInfrared deviceInfrared) throws Exception {
		synchronized(DBHelder.LOCK) {
			int result = 1; //添加成功返回0
			SQLiteDatabase db=helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
        	int deviceInfraredNo = deviceInfrared.getDeviceInfraredNo();
		    cv.put("deviceInfraredNo", deviceInfraredNo);
		    cv.put("deviceIndex", deviceInfrared.getDeviceIndex());
		    cv.put("mOrder", deviceInfrared.getOrder());
		    cv.put("irNo", deviceInfrared.getIrNo());
			Log.d("insert DeviceInfrared", deviceInfrared.toString());

			String sql = "select * from deviceInfrared where deviceInfraredNo=? ";
			Cursor c = db.rawQuery(sql, new String[]{String.valueOf(deviceInfraredNo)});
			int count = c.getCount();
			if (c != null) {
				c.close();
			}
			long ret = 0;
			if (count > 0) {
				Log.d(TAG, "红外码库已经存在" + deviceInfrared + ",将进行更新操作");
				String where = "deviceInfraredNo=?";
				String[] whereValue = { String.valueOf(deviceInfraredNo) };
				ret = db.update("deviceInfrared", cv, where, whereValue);
			} else {
                Log.d(TAG, "红外码库不存在" + deviceInfrared + ",将进行添加操作");
                ret = db.insert("deviceInfrared",null,cv);
			}
			
			// insert yields -1 on failure and update yields the count of changed rows, so only a
			// failed insert makes ret negative; e.g. an existing deviceInfraredNo 5 makes update
			// return 1, giving result 0, while a failed insert returns -1, giving result 1.
			if(ret<0){
				result = 1;
				Log.e(TAG, "insDeviceInfrared(),"+"添加DeviceInfrared失败");
			}else{
				result = 0;
				Log.i(TAG, "insDeviceInfrared(),"+"添加DeviceInfrared成功");
			}
			db.close();
			return result;
		}
	 }

    /**
     * Removes every row with this deviceIndex, which may span several mOrder entries; a device
     * with no rows is left as it is. The success log is written whenever execSQL does not throw.
     */
    public void delDeviceInfraredByDeviceNo(int deviceNo) {
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = helper.getWritableDatabase();
            try {
                String sql = "delete from deviceInfrared where deviceIndex = ?";
                db.execSQL(sql, new Object[]{deviceNo});
                Log.e(TAG, "删除设备红外码表成功");
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }
}
