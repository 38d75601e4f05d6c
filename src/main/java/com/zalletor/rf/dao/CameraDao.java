/*
 * Stores and reads camera records in the SQLite table camera, one row per camera keyed by
 * cameraNo, converting between Camera objects and rows. Every method holds DBHelder.LOCK for its
 * whole body, opens the database from the shared helper and closes it before returning, so calls
 * from different threads run one at a time and no connection stays open between calls. Write
 * methods return status codes or nothing, and read methods return new lists or objects, with most
 * failures printed rather than thrown. selAllCameraAndRoom also joins floorAndRoom to build flat
 * rows of mixed values.
 */
package com.zalletor.rf.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalletor.rf.bo.Camera;
import com.zalletor.rf.db.DBHelder;

import java.util.ArrayList;
import java.util.List;

public class CameraDao {
	/**
	 * Created once per DAO from the caller's Context; each method gets a database from it and
	 * closes that database itself.
	 */
	private DBHelder helper;
	private String TAG = "CameraDao";
	
	public CameraDao(Context context) {
		this.helper = new DBHelder(context);
	}
	
	/**
	 * 批量添加摄像头
	 * @param cameras
	 */
	public void insCameras(List<Camera> cameras){
		synchronized(DBHelder.LOCK){
			SQLiteDatabase db = helper.getWritableDatabase();
			db.beginTransaction();
			// One ContentValues is reused for every camera; each pass overwrites all ten keys, so
			// no value from the previous camera carries over.
			ContentValues cv = new ContentValues();
			for (Camera camera : cameras) {
				cv.put("cameraNo", camera.getIndex());
				cv.put("url", camera.getUrl());
				cv.put("ip", camera.getIp());
				cv.put("port", camera.getPort());
				cv.put("type", camera.getType());
				cv.put("uid", camera.getUid());
				cv.put("user", camera.getUser());
				cv.put("password", camera.getPassword());
				cv.put("roomNo", camera.getRoomNo());
				cv.put("name", camera.getName());
				db.insert("camera", null, cv);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * 添加摄像头
	 * @param camera
	 * @return
	 * @throws Exception
	 */
	public int insCamera(Camera camera) throws Exception {
		synchronized(DBHelder.LOCK){
			SQLiteDatabase db;
			long ok;
			db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("cameraNo", camera.getIndex());
			cv.put("url", camera.getUrl());
			cv.put("ip", camera.getIp());
			cv.put("port", camera.getPort());
			cv.put("type", camera.getType());
			cv.put("uid", camera.getUid());
			cv.put("user", camera.getUser());
			cv.put("password", camera.getPassword());
			cv.put("roomNo", camera.getRoomNo());
			cv.put("name", camera.getName());

			ok = db.insert("camera", null, cv);
			if (ok < 0) {
				ok = -1;
				Log.e(TAG, "insCamera()-添加摄像头失败");
			} else {
				ok = 0;
				Log.i(TAG, "insCamera()-添加摄像头成功");
			}
			db.close();
			return (int) ok;
		}
	}
	
	/**
	 * 根据摄像头位置移除摄像头
	 * @param cameraNo
	 */
	public void delCameraByCameraNo(int cameraNo){
		synchronized(DBHelder.LOCK){
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.execSQL("delete from camera where cameraNo = ?", new Object[] { cameraNo });
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}
	
	/**
	 * 修改摄像头
	 * @param camera
	 * @return
	 */
	public long updCamera(Camera camera){
		synchronized(DBHelder.LOCK){
			long ok;
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("cameraNo", camera.getIndex());
			cv.put("url", camera.getUrl());
			cv.put("ip", camera.getIp());
			cv.put("port", camera.getPort());
			cv.put("type", camera.getType());
			cv.put("uid", camera.getUid());
			cv.put("user", camera.getUser());
			cv.put("password", camera.getPassword());
			cv.put("roomNo", camera.getRoomNo());
			cv.put("name", camera.getName());
			
			String whereClause = "cameraNo=?";// 更新条件
			// The index is bound as text for the cameraNo=? placeholder and is also written back
			// unchanged into the cameraNo column.
			String[] whereArgs = { String.valueOf(camera.getIndex()) };// 更新条件的具体值
			ok = db.update("camera", cv, whereClause, whereArgs);
			if (ok <= 0) {
				ok = 1;
				Log.e(TAG, "updCamera()-修改设备红外码表失败");
			} else {
				ok = 0;
				Log.i(TAG, "updCamera()-修改设备红外码表成功");
			}
			db.close();
			return ok;
		}
	}
	
	/**
	 * 查询所有摄像头
	 * @return
	 */
	public List<Camera> selAllCamera() {
		synchronized(DBHelder.LOCK){
			Camera camera = null;
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = null;
			List<Camera> list = new ArrayList<Camera>();
			try {
				c = db.rawQuery("select * from camera", null);
				while (c.moveToNext()) {
					camera = new Camera();
					camera.setIndex(c.getInt(c.getColumnIndex("cameraNo")));
					camera.setUrl(c.getString(c.getColumnIndex("url")));
					camera.setIp(c.getString(c.getColumnIndex("ip")));
					camera.setPort(c.getInt(c.getColumnIndex("port")));
					camera.setType(c.getInt(c.getColumnIndex("type")));
					camera.setUid(c.getString(c.getColumnIndex("uid")));
					camera.setUser(c.getString(c.getColumnIndex("user")));
					camera.setPassword(c.getString(c.getColumnIndex("password")));
					camera.setRoomNo(c.getInt(c.getColumnIndex("roomNo")));
					camera.setName(c.getString(c.getColumnIndex("name")));
					
					list.add(camera);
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
	 * 查询所有摄像头及房间信息
	 * @return
	 */
	public List<ArrayList<Object>> selAllCameraAndRoom(){
		synchronized(DBHelder.LOCK){
			List<ArrayList<Object>> arr_list = null;
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = null;
			arr_list = new ArrayList<ArrayList<Object>>();
			try {
				// Both tables have a name column, so the aliases camname and roomname keep them
				// apart for getColumnIndex.
				c = db.rawQuery("select camera.cameraNo,camera.roomNo,camera.name as camname,floorAndRoom.name as roomname,floorAndRoom.floorAndRoomNo from camera,floorAndRoom where camera.roomNo = floorAndRoom.floorAndRoomNo",null);
				if (c.moveToFirst()) {
					do {
						// cameraNo 3, for example, becomes 10003 in the returned row.
						int cameraIndex = c.getInt(c.getColumnIndex("cameraNo")) + 10000;
						String name  =  c.getString(c.getColumnIndex("camname"));
						int roomNo =  c.getInt(c.getColumnIndex("roomNo"));
						String roomName = c.getString(c.getColumnIndex("roomname"));
						ArrayList<Object> objList = new ArrayList<Object>();
						objList.add(cameraIndex);
						objList.add(1);
						objList.add(14);
						objList.add(name);
						objList.add(roomName);
						objList.add(255);
						objList.add(roomNo);
						arr_list.add(objList);
					} while (c.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
				db.close();
			}
			return arr_list;
		}
	}
	
	/**
	 * 查询所有摄像头索引
	 * @return
	 */
	public List<Integer> selAllCameraNos() {
		synchronized(DBHelder.LOCK){
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = null;
			List<Integer> list = new ArrayList<Integer>();
			cursor = db.rawQuery("select cameraNo from camera order by cameraNo", null);
			while (cursor.moveToNext()) {
				list.add(cursor.getInt(cursor.getColumnIndex("cameraNo")));
			}
			if (cursor != null) {
				cursor.close();
			}
			db.close();
			return list;
		}
	}
	
	/**
	 * 根据房间查询摄像头
	 * @param roomNo
	 * @return
	 */
	public List<Camera> selCameraFromRoomNo(int roomNo) {
		synchronized(DBHelder.LOCK){
			List<Camera> list = new ArrayList<Camera>();
			Camera camera = null;
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = null;
			try {
				c = db.rawQuery("select * from camera where roomNo = ?", new String[] { roomNo + "" });
				// Checking getCount first, then stepping with moveToNext until isAfterLast, visits
				// each matching row once.
				if (c.getCount() > 0) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						camera = new Camera();
						camera.setIndex(c.getInt(c.getColumnIndex("cameraNo")));
						camera.setUrl(c.getString(c.getColumnIndex("url")));
						camera.setIp(c.getString(c.getColumnIndex("ip")));
						camera.setPort(c.getInt(c.getColumnIndex("port")));
						camera.setType(c.getInt(c.getColumnIndex("type")));
						camera.setUid(c.getString(c.getColumnIndex("uid")));
						camera.setUser(c.getString(c.getColumnIndex("user")));
						camera.setPassword(c.getString(c.getColumnIndex("password")));
						camera.setRoomNo(c.getInt(c.getColumnIndex("roomNo")));
						camera.setName(c.getString(c.getColumnIndex("name")));

						list.add(camera);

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
			return list;
		}
	}
	
	/**
	 * 查询摄像头(根据摄像头位置)
	 * @param cameraNo
	 * @return
	 */
	public Camera selCameraByCameraNo(int cameraNo) {
		synchronized(DBHelder.LOCK){
			Camera camera = null;
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = null;
			try {
				c = db.rawQuery("select * from camera where cameraNo = ?", new String[] { cameraNo + "" });
				if (c.moveToFirst()) {
					camera = new Camera();
					camera.setIndex(c.getInt(c.getColumnIndex("cameraNo")));
					camera.setUrl(c.getString(c.getColumnIndex("url")));
					camera.setIp(c.getString(c.getColumnIndex("ip")));
					camera.setPort(c.getInt(c.getColumnIndex("port")));
					camera.setType(c.getInt(c.getColumnIndex("type")));
					camera.setUid(c.getString(c.getColumnIndex("uid")));
					camera.setUser(c.getString(c.getColumnIndex("user")));
					camera.setPassword(c.getString(c.getColumnIndex("password")));
					camera.setRoomNo(c.getInt(c.getColumnIndex("roomNo")));
					camera.setName(c.getString(c.getColumnIndex("name")));

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
				db.close();
			}
			return camera;
		}
	}
}
