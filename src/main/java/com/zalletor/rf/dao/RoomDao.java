/*
 * Stores and reads rows of the room SQLite table, each holding a roomNo and a name, and maps them
 * to Room objects, lists or a roomNo-to-name map. Every method takes the static DBHelder.LOCK,
 * opens the database through its own DBHelder, performs one operation and closes the database
 * before leaving. Concurrent callers therefore run one at a time, and nothing stays open between
 * calls. Most readers return an empty collection rather than null when nothing is stored, while
 * selRoomByRoomNo returns null for a missing room.
 */
package com.zalletor.rf.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zalletor.rf.bo.Room;
import com.zalletor.rf.db.DBHelder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomDao {
	private DBHelder helper;

	public RoomDao(Context ctx) {
		helper = new DBHelder(ctx);
	}

	/**
	 * Adds all rooms in one transaction, reusing one ContentValues whose two keys are overwritten
	 * for each room; a row that insert rejects returns -1 without throwing, so the remaining rows
	 * are still committed.
	 */
	public void insRooms(List<Room> rooms) {
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            for (Room room : rooms) {
                cv.put("roomNo", room.getRoomNo());
                cv.put("name", room.getName());
                db.insert("room", null, cv);
            }
            if (db != null) {
                // Marking the transaction successful before endTransaction is what commits the
                // inserts; without it they are rolled back.
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }
    }
	
	/**
	 * Inserts a single room; any exception is printed and swallowed, so the caller receives no
	 * failure signal.
	 */
	public void insRoom(Room room) {
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db=null;
            try {
                db=helper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("roomNo", room.getRoomNo());
                cv.put("name", room.getName());
                db.insert("room", null, cv);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
	}

	/**
	 * Looks up one room by roomNo through query with a bound argument, using only the first
	 * matching row; returns null when no row matches or the query fails before a row is read.
	 */
	public Room selRoomByRoomNo(int roomNo) {
        synchronized (DBHelder.LOCK) {
            Room room = null;
            SQLiteDatabase db=null;
            Cursor cursor=null ;
            try {
                db=helper.getWritableDatabase();
                cursor=db.query("room", null,"roomNo=?", new String[]{String.valueOf(roomNo)}, null, null, null);
                if(cursor.moveToFirst()){
                    room=new Room();
                    room.setRoomNo(cursor.getInt(cursor.getColumnIndex("roomNo")));
                    room.setName(cursor.getString(cursor.getColumnIndex("name")));
                }
                return room;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
            return room;
        }
	}
	public List<Integer> selAllRoomNos() {							// 得到所有房间号的列表
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db=helper.getReadableDatabase();
            List<Integer> roomNos=new ArrayList<Integer>();
            Cursor cursor = null;
            try {
                // Ascending roomNo order; a roomNo stored twice would appear twice.
                String sql="select roomNo from room order by roomNo" ;
                cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    roomNos.add(cursor.getInt(cursor.getColumnIndex("roomNo")));
                }
                return roomNos;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(cursor != null){
                    cursor.close();
                }
                db.close();
            }
            return roomNos;
        }
	}
	public Map<Integer, String> selectAllRoomNames() {				// 得到所有房间的房间号和房间名的map
        synchronized (DBHelder.LOCK) {
            Map<Integer, String> rMap = new HashMap<Integer, String>();
            SQLiteDatabase db = null;
            Cursor c = null;
            try {
                db = helper.getReadableDatabase();
                c = db.rawQuery("select * from room ", null);
                // HashMap.put replaces the value on an equal key, so if two rows share a roomNo
                // the name read last wins, and the map keeps no row order.
                while (c.moveToNext()) {
                    rMap.put(c.getInt(c.getColumnIndex("roomNo")), c.getString(c.getColumnIndex("name")));
                }
                return rMap;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }
            return rMap;
        }
	}
	public List<Room> selAllRoom() {								// 得到所有房间的列表
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db=null ;
            List<Room> rooms=new ArrayList<Room>();
            Cursor c = null;
            try {
                db=helper.getReadableDatabase();
                c=db.rawQuery("select * from room", null);
                // The getCount check guards moveToFirst; with no rows the list stays empty instead
                // of null.
                if(c.getCount()>0){
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        Room room = new Room();
                        room.setRoomNo(c.getInt(c.getColumnIndex("roomNo")));
                        room.setName(c.getString(c.getColumnIndex("name")));
                        rooms.add(room);
                        c.moveToNext();
                    }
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
            return rooms;
        }
	}

	public List<String> selAllRoomNames() {							// 得到所有房间名的列表
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = null;
            Cursor c = null;
            List<String> roomNames = null;
            try {
                db = helper.getReadableDatabase();
                roomNames = new ArrayList<String>();
                c = db.rawQuery("select * from room", null);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        String roomName = c.getString(c.getColumnIndex("name"));
                        // A null or empty name becomes "--" so every row still yields one entry,
                        // e.g. names "Hall", "", null give ["Hall", "--", "--"].
                        if (null == roomName || roomName.equals("")) {
                            roomName = "--";
                        }
                        roomNames.add(roomName);
                        c.moveToNext();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                c.close();
                db.close();
            }
            return roomNames;
        }
    }

	public int selRoomNum() {                                        // 数据库中已添加的房间的数量
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = null;
            int number = 0;
            c = db.rawQuery("select count(*) from room", null);
            // count(*) returns exactly one row, so the loop runs once and number holds the total;
            // an empty table gives 0.
            while (c.moveToNext()) {
                number = c.getInt(0);
            }
            if (c != null) {
                c.close();
            }
            db.close();
            return number;
        }
	}

	/**
	 * Renames the room with this roomNo through execSQL with bound arguments; an unmatched roomNo
	 * changes nothing and raises no error.
	 */
	public int updRoom(String name, int roomNo) {
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = helper.getWritableDatabase();
            int result = 1;
            try {
                String sql = "update room set name = ? where roomNo = ?";
                db.execSQL(sql, new Object[]{name, roomNo});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
            return result;
        }
	}

    /**
     * Deletes only from the room table; an unknown roomNo deletes nothing.
     */
    public void delRoom(int roomNo) {
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = helper.getWritableDatabase();
            try {
                db.execSQL("delete from room where roomNo = ?", new Object[]{roomNo});
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }
}
