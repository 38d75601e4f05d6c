/*
 * Keeps per-table version numbers in the rfVersion table and empties the data tables those numbers
 * refer to. A table number is turned into a table name by Table.getTableNameByTableNo. The bulk
 * methods cover table numbers 2 to 9, skip 8, and reset versions to 0. Each method holds
 * DBHelder.LOCK, opens a database from its own helper, and closes it before returning; errors are
 * printed rather than thrown.
 */
package com.zalletor.rf.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalletor.rf.bo.Version;
import com.zalletor.rf.constat.Table;
import com.zalletor.rf.db.DBHelder;

import java.util.ArrayList;
import java.util.List;

/**
 * 版本
 */
public class VersionDao {
    private DBHelder helper;
    private final String TAG = "VersionDao";

    public VersionDao(Context context) {
        helper = new DBHelder(context);
    }

    /**
     * 删除表里的所有数据
     */
    public void delTableAllDataByTableName(int tableNo) {
        // Deletes every row of the one table Table names for this number. Its version entry in
        // rfVersion is left unchanged.
        synchronized (DBHelder.LOCK) {
            Log.d(TAG, "delTableAllDataByTableName()");
            SQLiteDatabase db = helper.getWritableDatabase();
            try {
                db.execSQL("delete from " + Table.getTableNameByTableNo(tableNo) + " ;");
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
     * 删除表里的所有数据
     */
    public void delAllData() {
        synchronized (DBHelder.LOCK) {
            Log.d(TAG, "delAllData()");
            // 自己创建事务
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues cv = new ContentValues();// 零时的变量, contentValues键值对
            db.beginTransaction(); // 开启事务
            try {
                // The delete loop uses tableNo < 9, so it empties tables 2 to 7 only: 8 is skipped
                // and 9 is excluded. The reset loop below uses <=, so it zeroes the versions of
                // 2–7 and 9.
                int TABLE_NUM_FROM = 2;
                int TABLE_NUM_TO = 9;
                for (int tableNo = TABLE_NUM_FROM; tableNo < TABLE_NUM_TO; tableNo++) {
                    if (tableNo == 8) {
                        continue;
                    }
                    db.execSQL("delete from " + Table.getTableNameByTableNo(tableNo) + " ;");
                }
                for (int tableNo = TABLE_NUM_FROM; tableNo <= TABLE_NUM_TO; tableNo++) {
                    if (tableNo == 8) {
                        continue;
                    }
                    // Putting tableNo to its own value leaves that column as it was; the change
                    // that matters is tableVersion = 0. A number with no rfVersion row updates
                    // nothing and inserts nothing.
                    cv.put("tableNo", tableNo);
                    cv.put("tableVersion", 0);
                    String where = "tableNo=?";
                    String[] whereValue = {Integer.toString(tableNo)
                    };
                    db.update("rfVersion", cv, where, whereValue);
                }
                // Marked successful only once every delete and update above has run, so a throw
                // rolls them all back.
                db.setTransactionSuccessful();// 设置事务的标记为成功
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    // endTransaction commits only if setTransactionSuccessful was reached. After a
                    // caught SQLException, it rolls back every delete and update.
                    db.endTransaction(); // 提交事务
                    db.close();
                }
            }
        }
    }

    /**
     * 更新所有table版本
     */
    public void updAllTableVersion() {
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            try {
                int TABLE_NUM_FROM = 2;
                int TABLE_NUM_TO = 9;
                // Sets version 0 for table numbers 2–7 and 9 without a transaction, so each update
                // stands on its own. An exception stops the loop with the earlier resets already
                // saved.
                for (int tableNo = TABLE_NUM_FROM; tableNo <= TABLE_NUM_TO; tableNo++) {
                    if (tableNo == 8) {
                        continue;
                    }
                    cv.put("tableNo", tableNo);
                    cv.put("tableVersion", 0);
                    String where = "tableNo=?";
                    String[] whereValue = {Integer.toString(tableNo)
                    };
                    db.update("rfVersion", cv, where, whereValue);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }
    }

    /**
     * 更新 table版本号
     */
    public void updTableVersion(int tableNo, int tableVersion) {
        synchronized (DBHelder.LOCK) {
            Log.d(TAG, "updOutletNewFlag()");
            SQLiteDatabase db = helper.getWritableDatabase();
            try {
                // 语句为sql语句
                String sql = "update rfVersion set tableVersion = " + tableVersion
                        + " where tableNo = " + tableNo;
                db.execSQL(sql);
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
     * 用tableNo条件来查询
     */
    public Version selVersionByTableNo(int tableNo) {
        synchronized (DBHelder.LOCK) {
            Log.d(TAG, "selVersionByTableNo()");
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = null;
            // Stays null when no rfVersion row has this number or the query fails. Only the first
            // matching row is mapped.
            Version version = null;
            try {
                c = db.rawQuery("select * from rfVersion where tableNo=?",
                        new String[]{tableNo + ""});
                if (c.moveToFirst()) {
                    version = new Version();
                    version.setTableNo(c.getInt(c.getColumnIndex("tableNo")));
                    version.setTableVersion(c.getInt(c.getColumnIndex("tableVersion")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }

                if (c != null) {
                    c.close();
                }
            }
            return version;
        }
    }

    public List<Version> selAllTable() {
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = null;
            Version version = null;
            List<Version> versionList = new ArrayList<Version>();
            try {
                // Reads every row of the table named version, not rfVersion, into a new Version
                // each. An error returns whatever was read so far, and the list is never null.
                c = db.rawQuery("select * from version", null);
                while (c.moveToNext()) {
                    version = new Version();
                    version.setTableNo(c.getInt(c.getColumnIndex("tableNo")));
                    version.setTableVersion(c.getInt(c.getColumnIndex("tableVersion")));
                    versionList.add(version);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }
            return versionList;
        }
    }
}
