/*
 * Holds app-wide constants, a few shared mutable values and lookup helpers: the gateway address
 * and UDP broadcast target, a code for each screen, and table numbering. getCurrentActivityAction
 * turns a screen code, or the 0xfe and 0xff codes, into one of the name strings in the *_ACTION
 * fields. getTableId turns a table name into its number by rebuilding two maps on each call.
 * getScreenPixels reads the display size from an Activity. ROOMNO, FLAGFEEDBACK and
 * MLPWDFLAGFEEDBACK are plain mutable statics, read and written by any caller.
 */
package com.zalletor.rf.constat;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.HashMap;

public class Constat {

    /**
     * 表的数量
     */
    public static final int TABLE_COUNT = 9;

    /**
     * 网关映射地址和端口
     */
    public static final String IP = "203.0.113.10";
    public static final int PORT = 10001;


    /**
     * UDP地址和端口
     */
    public static final String UDPIP = "255.255.255.255";
    public static final int UDPPORT = 8086;

    /**
     * CTRL_TIMEOUT 控制超时时间，单位毫秒
     */
    public static final int CTRLTIMEOUT = 5000;


    // 登录页
    public static final int LOGINACTIVITY = 1;
    // 主界面
    public static final int MAINACTIVITY = 2;
    // 灯的控制界面
    public static final int LIGHTACTIVITY = 3;
    // 电视的控制界面
    public static final int TVACTIVITY = 4;
    // 空调的控制界面
    public static final int AIRACTIVITY = 5;
    // 窗帘的控制界面
    public static final int CURTAINACTIVITY = 6;
    // 监控控制界面
    public static final int CAMERAACTIVITY = 7;
    // Socket的控制界面
    public static final int SOCKETACTIVITY = 8;

    // 设置界面
    public static final int SETTINGSACTIVITY = 9;
    // 设备列表页
    public static final int DEVICESLISTACTIVITY = 10;
    // 添加设备页
    public static final int DEVICEADDACTIVITY = 11;
    // 编辑设备的界面
    public static final int DEVICEMODIFYACTIVITY = 12;
    // 房间列表页
    public static final int ROOMSLISTACTIVITY = 13;
    // 房间编辑页面
    public static final int ROOMSACTIVITY = 14;
    // 场景界面
    public static final int SCENEACTIVITY = 15;
    // 安防界面
    public static final int SECURITYACTIVITY = 16;
    // 修改远程管理员密码界面
    public static final int MODIFYREMOTEPASSWORDACTIVITY = 17;
    // 定时界面
    public static final int TIMINGSLISTACTIVITY = 18;
    // 添加定时界面
    public static final int CRONTABADDACTIVITY = 19;
    // 场景编辑界面
    public static final int SCENEMOIDfYACTIVITY = 20;
    // 注册远程用户界面
    public static final int REGISTERREMOTEUSERACTIVITY = 21;
    // 编辑摄像头界面
    public static final int CAMERAMODIFYACTIVITY = 22;
    // 添加摄像头界面
    public static final int CAMERAADDACTIVITY = 23;
    // 摄像头列表界面
    public static final int CAMERALISTACTIVITY = 24;
    // 定时编辑界面
    public static final int CRONTABMODIFYACTIVITY = 25;
    // 局域网搜索界面
    public static final int LANSEARCHACTIVITY = 26;
    public static final int LOCKACTIVITY = 27;

    /**
     * 0xfe and 0xff sit above every screen code, so the same lookup can also name these two
     * non-activity components without a clash.
     */
    public static final int MINASERVICE = 0xfe;
    public static final int MINACLIENTHANDLER = 0xff;

    /**
     * Filled by initTableMap on every getTableId call; repeated puts overwrite the same keys, so
     * each map stays at eight entries.
     */
    private static HashMap<Integer, String> table_map = new HashMap<>();
    private static HashMap<String, Integer> tableNameToIdMap = new HashMap<>();

    // 房间号
    public static int ROOMNO = -1;

    // 控制反馈标识位
    public static int FLAGFEEDBACK = 0;

    // 修改远程密码反馈标识位
    public static int MLPWDFLAGFEEDBACK = 0;

    /**
     * Tests the code against each constant in turn; the order of the tests does not matter because
     * all codes are distinct. For example, 22 returns "CameraModifyActivity" and 0xfe returns
     * "MinaService". An unknown code is logged at error level and null is returned, so callers
     * must handle null.
     */
    public static String getCurrentActivityAction(int current) {
        String action = null;
        if (current == Constat.LOGINACTIVITY) {
            action = Constat.LOGIN_ACTION;
        } else if (current == Constat.MAINACTIVITY) {
            action = Constat.MAIN_ACTION;
        } else if (current == Constat.LIGHTACTIVITY) {
            action = Constat.LIGHT_ACTION;
        } else if (current == Constat.TVACTIVITY) {
            action = Constat.TV_ACTION;
        } else if (current == Constat.AIRACTIVITY) {
            action = Constat.AIR_ACTION;
        } else if (current == Constat.CURTAINACTIVITY) {
            action = Constat.CURTAIN_ACTION;
        } else if (current == Constat.CAMERAACTIVITY) {
            action = Constat.CAMERA_ACTION;
        }else if (current == Constat.CAMERAMODIFYACTIVITY) {
            action = Constat.CAMERAMODIFY_ACTION;
        }else if (current == Constat.CAMERAADDACTIVITY) {
            action = Constat.CAMERAADD_ACTION;
        }else if (current == Constat.CAMERALISTACTIVITY) {
            action = Constat.CAMERAlIST_ACTION;
        } else if (current == Constat.SETTINGSACTIVITY) {
            action = Constat.SETTING_ACTION;
        } else if (current == Constat.SOCKETACTIVITY) {
            action = Constat.SOCKET_ACTION;
        } else if (current == Constat.DEVICESLISTACTIVITY) {
            action = Constat.DEVICESLIST_ACTION;
        } else if (current == Constat.DEVICEADDACTIVITY) {
            action = Constat.DEVICE_ADD_ACTION;
        } else if (current == Constat.DEVICEMODIFYACTIVITY) {
            action = Constat.DEVICE_MODIFY_ACTION;
        } else if (current == Constat.ROOMSLISTACTIVITY) {
            action = Constat.ROOMSLIST_ACTION;
        } else if (current == Constat.ROOMSACTIVITY) {
            action = Constat.ROOM_ACTION;
        } else if (current == Constat.MINASERVICE) {
            action = Constat.MINASERVICE_ACTION;
        } else if (current == Constat.MINACLIENTHANDLER) {
            action = Constat.MINACLIENTHANDLER_ACTION;
        } else if (current == Constat.SCENEACTIVITY) {
            action = Constat.SCENE_ACTION;
        } else if (current == Constat.SCENEMOIDfYACTIVITY) {
            action = Constat.SCENEMODIFY_ACTION;
        } else if (current == Constat.SECURITYACTIVITY) {
            action = Constat.SECURITY_ACTION;
        } else if (current == Constat.MODIFYREMOTEPASSWORDACTIVITY) {
            action = Constat.MODIFYREMOTEPASSWORD_ACTION;
        } else if (current == Constat.REGISTERREMOTEUSERACTIVITY) {
            action = Constat.REGISTERREMOTEUSER_ACTION;
        } else if (current == Constat.TIMINGSLISTACTIVITY) {
            action = Constat.TIMINGSLIST_ACTION;
        } else if (current == Constat.CRONTABADDACTIVITY) {
            action = Constat.CRONTABADD_ACTION;
        } else if (current == Constat.CRONTABMODIFYACTIVITY) {
            action = Constat.CRONTABMODIFY_ACTION;
        } else if (current == Constat.LANSEARCHACTIVITY) {
            action = Constat.LANSEARCH_ACTION;
        } else if (current == Constat.LOCKACTIVITY) {
            action = Constat.LOCK_ACTION;
        } else {
            Log.e("getCurrentActivityAction()", "找不到currentActivity=" + current);
        }
        return action;
    }

    /**
     * The *_ACTION strings are public and not final, so any code can reassign them, and
     * getCurrentActivityAction then returns the new value.
     */
    public static String LOGIN_ACTION = "LoginActivity";

    public static String MAIN_ACTION = "MainActivity";

    public static String LIGHT_ACTION = "LightActivity";

    public static String TV_ACTION = "TvActivity";

    public static String AIR_ACTION = "AirActivity";

    public static String CURTAIN_ACTION = "CurtainActivity";

    public static String CAMERA_ACTION = "CameraActivity";
    public static String CAMERAMODIFY_ACTION = "CameraModifyActivity";

    /**
     * Holds the same string as CAMERAlIST_ACTION, so codes 23 and 24 both map to
     * "CameraListActivity".
     */
    public static String CAMERAADD_ACTION = "CameraListActivity";
    public static String CAMERAlIST_ACTION = "CameraListActivity";
    public static String SOCKET_ACTION = "SocketActivity";

    public static String SETTING_ACTION = "SettingsActivity";

    public static String DEVICESLIST_ACTION = "DevicesListActivity";

    public static String DEVICE_ADD_ACTION = "DeviceAddActivity";

    public static String DEVICE_MODIFY_ACTION = "DeviceModifyActivity";

    public static String ROOMSLIST_ACTION = "RoomsListActivity";

    public static String ROOM_ACTION = "RoomActivity";

    public static String TIMINGSLIST_ACTION = "TimingsListActivity";

    public static String CRONTABADD_ACTION = "CrontabAddActivity";

    public static String CRONTABMODIFY_ACTION = "CrontabModifyActivity";

    public static String SCENE_ACTION = "SceneActivity";

    public static String SECURITY_ACTION = "SecurityActivity";

    public static String MODIFYREMOTEPASSWORD_ACTION = "ModifyRemotePasswordActivity";

    public static String REGISTERREMOTEUSER_ACTION = "RegisterRemoteUserActivity";

    public static String MINASERVICE_ACTION = "MinaService";

    public static String SCENEMODIFY_ACTION = "SceneMoidfyActivity";

    public static String MINACLIENTHANDLER_ACTION = "MinaClientHandler";

    public static String LANSEARCH_ACTION = "LanSearchActivity";
    public static String LOCK_ACTION = "LockActivity";

    /**
     * Rebuilds the maps, then looks the name up; for example, "camera" gives 7. The Integer result
     * is unboxed to int, so a name outside the eight, including "rfSystem", makes get return null
     * and throws NullPointerException.
     */
    public static int getTableId(String tableName) {
        initTableMap();
        return tableNameToIdMap.get(tableName);
    }

    /**
     * Puts eight id-to-name pairs, then inverts them into tableNameToIdMap; because the names are
     * unique, the inverse also keeps all eight.
     */
    private static void initTableMap() {
        table_map.put(1, "rfVersion");
        table_map.put(2, "deviceInfo");
        table_map.put(3, "room");
        table_map.put(4, "scene");
        table_map.put(5, "deviceInfrared");
        table_map.put(6, "crontab");
        table_map.put(7, "camera");
        table_map.put(8, "gateway");
        for (int i : table_map.keySet()) {
            tableNameToIdMap.put(table_map.get(i), i);
        }
    }

    /**
     * 根据activity获取屏幕分辨率
     *
     * @param activity
     * @return
     */
    public static int[] getScreenPixels(Activity activity) {
        // getMetrics fills dm from the default display of the activity's window manager; the
        // result is {width, height}, for example {1080, 1920}.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        int result[] = {width, height};

        return result;
    }

}
