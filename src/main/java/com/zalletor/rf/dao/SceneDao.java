/*
 * Stores and reads Scene records in the SQLite table scene, where each row carries sceneNo,
 * sceneName, picId and bak. Every method locks DBHelder.LOCK, opens a database through the shared
 * helper, runs one query or statement (or one transaction of inserts), and closes the database
 * before releasing the lock. Reads map each row into a new Scene. Most methods print failures and
 * return a default result instead of throwing: null, an empty or partial list, 0, or status 1.
 */
package com.zalletor.rf.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalletor.rf.bo.Scene;
import com.zalletor.rf.db.DBHelder;

import java.util.ArrayList;
import java.util.List;

/**
 * 情景信息
 */
public class SceneDao {

    /**
     * Each method asks this helper for a fresh readable or writable database and closes that
     * database itself.
     */
    private DBHelder helper;
    private String TAG = "SceneDao";

    public SceneDao(Context context) {
        helper = new DBHelder(context);
    }

    // 添加情景
    public void insScenes(List<Scene> scenes) {
        // Holding the shared lock keeps this batch from interleaving with any other DAO call that
        // also locks DBHelder.LOCK.
        synchronized (DBHelder.LOCK) {
            // 自己创建事务
            SQLiteDatabase db = helper.getWritableDatabase();// 得到可写的数据库,
            // All rows go in one transaction, so they are written together rather than committed
            // one by one.
            db.beginTransaction(); // 开启事务
            // One ContentValues is reused. Each pass overwrites the same four keys, so every
            // insert carries only the current scene's values.
            ContentValues cv = new ContentValues();
            // 零时的变量, contentValues键值对
            for (Scene s : scenes) {
                cv.put("sceneNo", s.getSceneNo());
                cv.put("sceneName", s.getSceneName());
                cv.put("picId", s.getPicId());
                cv.put("bak", s.getBak());
                // insert returns -1 instead of throwing when a row is rejected, so a bad row is
                // skipped and the rest are still committed below.
                db.insert("scene", null, cv);
            }
            db.setTransactionSuccessful();// 设置事务的标记为成功
            db.endTransaction(); // 提交事务
            db.close();
        }
    }

    // 返回0表示成功, 1表示失败
    public int insScene(Scene s) {
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = helper.getWritableDatabase();
            boolean result = false;
            try {
                ContentValues cv = new ContentValues();// 零时的变量, contentValues键值对
                cv.put("sceneNo", s.getSceneNo());
                cv.put("sceneName", s.getSceneName());
                cv.put("picId", s.getPicId());
                cv.put("bak", s.getBak());
                // insert gives the new row id, or -1 on failure. A row id of 5 yields status 0,
                // and -1 yields status 1.
                int sceneId = (int) db.insert("scene", null, cv);
                if (sceneId < 0) {
                    result = false;
                    Log.e(TAG, "insScene(),添加情景失败");
                } else {
                    result = true;
                    Log.i(TAG, "insScene(),添加情景成功" + s.getSceneNo() + "--" + s.getSceneName());
                }
                return (result ? 0 : 1);
            } catch (Exception e) {
                System.out.println("exception");
                e.printStackTrace();
                return (result ? 0 : 1);
            } finally {
                db.close();
            }
        }
    }

    // 查询情景(sceneName)
    public Scene selSceneBySceneName(String sceneName) throws Exception {
        synchronized (DBHelder.LOCK) {
            // Starts as an empty Scene and is replaced with null when no row matches. When several
            // rows share the name, only the first is mapped.
            Scene on = new Scene();
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = db.rawQuery("select * from scene where sceneName=?",
                    new String[]{sceneName});
            if (c.moveToFirst()) {
                // Columns are found by name through getColumnIndex, so the mapping does not depend
                // on the table's column order.
                on.setSceneNo(c.getInt(c.getColumnIndex("sceneNo")));
                on.setSceneName(c.getString(c.getColumnIndex("sceneName")));
                on.setPicId(c.getInt(c.getColumnIndex("picId")));
                on.setBak(c.getInt(c.getColumnIndex("bak")));
                c.close();
                db.close();
            } else {
                on = null;
                c.close();
                db.close();
            }
            return on;
        }
    }

    // 查询情景(sceneNo)
    public Scene selSceneBySceneNo(int sceneNo) {
        synchronized (DBHelder.LOCK) {
            // Stays null unless a row is found, so both a missing sceneNo and a query error return
            // null.
            Scene on = null;
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = null;
            try {
                c = db.rawQuery("select * from scene where sceneNo=?",
                        new String[]{sceneNo + ""});
                if (c.moveToFirst()) {
                    on = new Scene();
                    on.setSceneNo(c.getInt(c.getColumnIndex("sceneNo")));
                    on.setSceneName(c.getString(c.getColumnIndex("sceneName")));
                    on.setPicId(c.getInt(c.getColumnIndex("picId")));
                    on.setBak(c.getInt(c.getColumnIndex("bak")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }
            return on;
        }
    }

    // 查询所有情景
    public List<Scene> selAllScene() {
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = null;
            Cursor c = null;
            // Set to a new empty list once the database opens, so an empty table yields an empty
            // list rather than null.
            List<Scene> list = null;
            try {
                db = helper.getReadableDatabase();
                Scene on = null;
                list = new ArrayList<Scene>();
                c = db.rawQuery("select * from scene", null);
                if (c.getCount() > 0) {
                    // Walks from the first row until past the last. The count check above skips
                    // the loop for an empty result.
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        on = new Scene();
                        on.setSceneNo(c.getInt(c.getColumnIndex("sceneNo")));
                        on.setSceneName(c.getString(c.getColumnIndex("sceneName")));
                        on.setPicId(c.getInt(c.getColumnIndex("picId")));
                        on.setBak(c.getInt(c.getColumnIndex("bak")));
                        list.add(on);
                    }
                }
                return list;
            } catch (Exception e) {
                e.printStackTrace();
                return list;
            } finally {
                c.close();
                db.close();
            }
        }
    }

    // 分页查询情景, 每页9条
    public List<Scene> selPagerScene(int currentPager) {
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = null;
            Cursor c = null;
            List<Scene> list = null;
            try {
                Scene on;
                db = helper.getReadableDatabase();
                list = new ArrayList<Scene>();
                // currentPager is zero-based: page 0 reads positions 0–8, and page 2 uses offset
                // 18 and reads positions 18–26. The last page may hold fewer than nine rows, and a
                // page past the end gives an empty list. With no ORDER BY, page contents follow
                // the order SQLite returns rows in.
                c = db.rawQuery("select * from scene" + "  limit 9 offset "
                        + (currentPager * 9), null);
                if (c.getCount() > 0) {
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        on = new Scene();
                        on.setSceneNo(c.getInt(c.getColumnIndex("sceneNo")));
                        on.setSceneName(c.getString(c.getColumnIndex("sceneName")));
                        on.setPicId(c.getInt(c.getColumnIndex("picId")));
                        on.setBak(c.getInt(c.getColumnIndex("bak")));
                        list.add(on);
                    }
                }
                return list;
            } catch (Exception e) {
                e.printStackTrace();
                return list;
            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }
        }
    }

    // / 将所有存在的sceneNo查询出来放到列表里面
    public List<Integer> selAllSceneNo() {
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = null;
            List<Integer> sceneNoList = new ArrayList<Integer>();
            try {
                // Ordered ascending, so stored numbers 7, 2, 5 come back as [2, 5, 7]. On error,
                // the numbers read so far are returned, and the list is never null.
                c = db.rawQuery("select sceneNo from scene order by sceneNo", null);
                while (c.moveToNext()) {
                    sceneNoList.add(c.getInt(c.getColumnIndex("sceneNo")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }
            return sceneNoList;
        }
    }

    /**
     * Returns the number of rows in scene. count(*) yields a single row, so the loop reads it
     * once, and 0 comes back if the query fails.
     */
    public int selCommonSceneNum() {
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = null;
            int count = 0;
            try {
                c = db.rawQuery("select count(*) from scene", null);
                while (c.moveToNext()) {
                    count = c.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }
            return count;
        }
    }

    /**
     * Changes sceneName and picId for every row with this sceneNo and leaves bak as it is. If no
     * row matches, nothing changes and nothing is reported.
     */
    public void updScene(int sceneNo, String sceneName, int picId) {
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = helper.getWritableDatabase();
            try {
                // 语句为sql语句
                String sql = "update scene set sceneName = ?, picId = ?"
                        + " where sceneNo = ?";
                db.execSQL(sql, new Object[]{sceneName, picId, sceneNo});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }
    }

    // 删除一条记录通过sceneNo
    public void delSceneBySceneNo(int sceneNo) {
        // Removes every row whose sceneNo matches. Only SQLException is caught and printed here.
        synchronized (DBHelder.LOCK) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                // 要删除的值
                db.execSQL("delete from scene where sceneNo = ?", new Object[]{sceneNo});
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }
    }
}
