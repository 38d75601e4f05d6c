/*
 * Stores and reads scheduled tasks in the SQLite table crontab, mapping each Crontab's thirteen
 * fields to columns of the same names, with crontabNo as the key for update, delete and single
 * lookup. Every method serializes on DBHelder.LOCK and opens and closes its own database from the
 * helper, the same lock CameraDao uses. Inserts and updates return 0 on success and a nonzero code
 * on failure. Reads return new objects, with null used by the single lookup and by
 * selCrontabByDeviceNo when nothing matches.
 */
package com.zalletor.rf.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalletor.rf.bo.Crontab;
import com.zalletor.rf.db.DBHelder;

import java.util.ArrayList;
import java.util.List;

public class CrontabDao {
	/**
	 * Created once per DAO from the caller's Context; each method opens and closes its own
	 * database from it.
	 */
	private DBHelder helper;
	private String TAG = "CrontabDao";

	public CrontabDao(Context context) {
		this.helper = new DBHelder(context);
	}

	/**
	 * 批量添加定时时间
	 * @param crontabs
	 */
	public void insCrontabs(List<Crontab> crontabs){
		synchronized(DBHelder.LOCK){
			SQLiteDatabase db = helper.getWritableDatabase();
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			for (Crontab crontab : crontabs) {
				cv.put("crontabNo", crontab.getCrontabNo());
				cv.put("name", crontab.getName());
				cv.put("deviceType", crontab.getDeviceType());
				cv.put("cmd", crontab.getCmd());
				cv.put("data", crontab.getData());
				cv.put("reserved", crontab.getReserved());
				cv.put("year", crontab.getYear());
				cv.put("month", crontab.getMonth());
				cv.put("day", crontab.getDay());
				cv.put("hour", crontab.getHour());
				cv.put("minute", crontab.getMinute());
				cv.put("second", crontab.getSecond());
				cv.put("week", crontab.getWeek());
				
				db.insert("crontab", null, cv);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * 添加定时时间
	 * @param crontab
	 * @return
	 */
	public int insCrontab(Crontab crontab){
		synchronized(DBHelder.LOCK){
			SQLiteDatabase db;
			long ok = -1;
			db = helper.getWritableDatabase();
			try {
				ContentValues cv = new ContentValues();
				cv.put("crontabNo", crontab.getCrontabNo());
				cv.put("name", crontab.getName());
				cv.put("deviceType", crontab.getDeviceType());
				cv.put("cmd", crontab.getCmd());
				cv.put("data", crontab.getData());
				cv.put("reserved", crontab.getReserved());
				cv.put("year", crontab.getYear());
				cv.put("month", crontab.getMonth());
				cv.put("day", crontab.getDay());
				cv.put("hour", crontab.getHour());
				cv.put("minute", crontab.getMinute());
				cv.put("second", crontab.getSecond());
				cv.put("week", crontab.getWeek());
				if (db.insert("crontab", null, cv) < 0) {
					ok = -1;
					Log.e(TAG, "insCrontab()-添加定时任务失败");
				} else {
					ok = 0;
					Log.i(TAG, "insCrontab()-添加定时任务成功");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
			return (int) ok;
		}
	}
	
	/**
	 * 根据定时时间移除定时任务
	 * @param crontabNo
	 */
	public void delCrontabByCrontabNo(int crontabNo){
		synchronized(DBHelder.LOCK){
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.execSQL("delete from crontab where crontabNo = ?", new Object[] { crontabNo });
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * 根据设备索引移除定时任务
	 * @param deviceIndex
	 */
	public void delCrontabByeviceIfoNo(int deviceIndex){
		synchronized(DBHelder.LOCK){
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.execSQL("delete from crontab where deviceIndex = ?", new Object[] { deviceIndex });
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if(db != null){
					db.close();
				}
			}
		}
	}
	
	/**
	 * 修改定时任务
	 * @return
	 */
	public long updCrontab(int crontabNo, String name, int deviceType, int cmd, int data, int reserved, 
			int year, int month, int day, int hour, int minute, int second, int week){
		synchronized(DBHelder.LOCK){
			long ok;
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("crontabNo", crontabNo);
			cv.put("name", name);
			cv.put("deviceType", deviceType);
			cv.put("cmd", cmd);
			cv.put("data", data);
			cv.put("reserved", reserved);
			cv.put("year", year);
			cv.put("month", month);
			cv.put("day", day);
			cv.put("hour", hour);
			cv.put("minute", minute);
			cv.put("second", second);
			cv.put("week", week);
			
			String where = "crontabNo=?";
			String[] whereValue = { Integer.toString(crontabNo) };
			ok = db.update("crontab", cv, where, whereValue);
			if (ok <= 0) {
				ok = 1;
				Log.e(TAG, "updCrontab()-修改定时任务失败");
			} else {
				ok = 0;
				Log.i(TAG, "updCrontab()-修改定时任务成功");
			}
			db.close();
			return ok;
		}
	}
	
	/**
	 * 查询所有定时任务
	 * @return
	 */
	public List<Crontab> selAllCrontab() {
		synchronized(DBHelder.LOCK){
			Crontab crontab = null;
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = null;
			List<Crontab> list = new ArrayList<Crontab>();
			try {
				c = db.rawQuery("select * from crontab", null);
				while (c.moveToNext()) {
					crontab = new Crontab();
					
					crontab.setCrontabNo(c.getInt(c.getColumnIndex("crontabNo")));
					crontab.setName(c.getString(c.getColumnIndex("name")));
					crontab.setDeviceType(c.getInt(c.getColumnIndex("deviceType")));
					crontab.setCmd(c.getInt(c.getColumnIndex("cmd")));
					crontab.setData(c.getInt(c.getColumnIndex("data")));
					crontab.setReserved(c.getInt(c.getColumnIndex("reserved")));
					crontab.setYear(c.getInt(c.getColumnIndex("year")));
					crontab.setMonth(c.getInt(c.getColumnIndex("month")));
					crontab.setDay(c.getInt(c.getColumnIndex("day")));
					crontab.setHour(c.getInt(c.getColumnIndex("hour")));
					crontab.setMinute(c.getInt(c.getColumnIndex("minute")));
					crontab.setSecond(c.getInt(c.getColumnIndex("second")));
					crontab.setWeek(c.getInt(c.getColumnIndex("week")));

					
					list.add(crontab);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
				db.close();
			}
			return list;
		}
	}
	
	/**
	 * 查询所有定时任务索引
	 * @return
	 */
	public List<Integer> selAllCrontabNos() {
		synchronized(DBHelder.LOCK){
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = null;
			List<Integer> list = new ArrayList<Integer>();
			try {
				cursor = db.rawQuery("select crontabNo from crontab order by crontabNo", null);
				while (cursor.moveToNext()) {
					list.add(cursor.getInt(cursor.getColumnIndex("crontabNo")));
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
	 * 查询所有定时任务的总数
	 * @return
	 */
	public int selCrontabCount(){
		synchronized(DBHelder.LOCK){
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = null;
			int num = 0;
			try {
				c = db.rawQuery("select count(*) from crontab", null);
				if(c.moveToFirst()){
					num = c.getInt(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				c.close();
				db.close();
			}
			return num;
		}
	}
	
	/**
	 * 查询定时任务(根据定时任务位置)
	 * @param crontabNo
	 * @return
	 * @throws Exception
	 */
	public Crontab selCrontabByCrontabNo(int crontabNo) throws Exception  {
		synchronized(DBHelder.LOCK){
			Crontab crontab = new Crontab();
			SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = db.rawQuery("select * from crontab where crontabNo=?", new String[] { crontabNo + "" });
            if (c.moveToFirst()) {		
            	crontab.setCrontabNo(c.getInt(c.getColumnIndex("crontabNo")));
    			crontab.setName(c.getString(c.getColumnIndex("name")));
    			crontab.setDeviceType(c.getInt(c.getColumnIndex("deviceType")));
    			crontab.setCmd(c.getInt(c.getColumnIndex("cmd")));
    			crontab.setData(c.getInt(c.getColumnIndex("data")));
    			crontab.setReserved(c.getInt(c.getColumnIndex("reserved")));
    			crontab.setYear(c.getInt(c.getColumnIndex("year")));
    			crontab.setMonth(c.getInt(c.getColumnIndex("month")));
    			crontab.setDay(c.getInt(c.getColumnIndex("day")));
    			crontab.setHour(c.getInt(c.getColumnIndex("hour")));
    			crontab.setMinute(c.getInt(c.getColumnIndex("minute")));
    			crontab.setSecond(c.getInt(c.getColumnIndex("second")));
    			crontab.setWeek(c.getInt(c.getColumnIndex("week")));
    			
    			c.close();
    			db.close();
            } else {
                c.close();
                db.close();
                crontab = null;
            }
            return crontab;
		}
	}
	
	/**
	 * 查询定时任务(根据红外设备)
	 * @param deviceIndex
	 * @return
	 */
	public List<Crontab> selCrontabByDeviceNo(int deviceIndex) {
		synchronized(DBHelder.LOCK){
			// A new Crontab is filled for every matching row, so the list holds every task of
			// the device.
			Crontab crontab = new Crontab();
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = null;
			List<Crontab> list = new ArrayList<Crontab>();
			try {
				c = db.rawQuery("select * from crontab where deviceIndex=?", new String[] { deviceIndex + "" });
				if (c.moveToFirst()) {
					do {
					crontab = new Crontab();
					crontab.setCrontabNo(c.getInt(c.getColumnIndex("crontabNo")));
					crontab.setName(c.getString(c.getColumnIndex("name")));
					crontab.setDeviceType(c.getInt(c.getColumnIndex("deviceType")));
					crontab.setCmd(c.getInt(c.getColumnIndex("cmd")));
					crontab.setData(c.getInt(c.getColumnIndex("data")));
					crontab.setReserved(c.getInt(c.getColumnIndex("reserved")));
					crontab.setYear(c.getInt(c.getColumnIndex("year")));
					crontab.setMonth(c.getInt(c.getColumnIndex("month")));
					crontab.setDay(c.getInt(c.getColumnIndex("day")));
					crontab.setHour(c.getInt(c.getColumnIndex("hour")));
					crontab.setMinute(c.getInt(c.getColumnIndex("minute")));
					crontab.setSecond(c.getInt(c.getColumnIndex("second")));
					crontab.setWeek(c.getInt(c.getColumnIndex("week")));
					
					list.add(crontab);
					} while (c.moveToNext());
				}else{
					if(c != null){
						c.close();
						// c is set to null so the finally block, which still runs after this
						// return, does not close the cursor a second time.
						c=null;
					}
					db.close();
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return list;
			} finally {
				if (c != null) {
					c.close();
				}
				db.close();
			}
			return list;		
		}
	}
}
