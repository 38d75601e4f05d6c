/*
 * Application subclass that keeps process-wide state: a list of open activities, server host and
 * port, UDP address, the current Gateway, the selected floor and room, meter strings and assorted
 * flags, all read and written through plain accessors. onCreate installs the CrashHandler against
 * the application context. onTerminate finishes every registered activity, drops the list, resets
 * floor and room to -1 and raises the exit flag. getInstance hands out the static instance field,
 * creating one on the first call when it is still null.
 */
package com.zalletor.rf.application;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.zalletor.rf.bo.Gateway;

import java.util.ArrayList;
import java.util.List;

public class ZalletorApplication extends Application {

    /**
     * 通过 static 要求此变量在内存中只有一份拷贝
     */
    private static ZalletorApplication instance;

    /**
     * Registered open activities. addActivity keeps entries unique, so onTerminate finishes each
     * one once.
     */
    private List<Activity> activities = new ArrayList<Activity>();

    private boolean loginFlag = false;
    private int activityFlag;

    /**
     * Starts at -1 and changes only through setReadTableFlag.
     */
    private int readTableFlag = -1;
    /**
     * Default host and port, returned until setIp or setPort replaces them.
     */
    private String ip = "203.0.113.10";
    private String udpIp;
    private int port = 10001;

    private boolean lockUdpHost;

    private Gateway currentGateway;

    private String gatewayId;

    private int voiceCtrlDeviceNo;

    /**
     * Both start at -1, and onTerminate puts them back to -1.
     */
    private byte floorPos = -1;
    private byte roomPos = -1;

    private boolean btnMoveFlag = false;

    private boolean exit;

    //能耗
    private String ammeter;
    private String firstAmmeter;
    private String secondAmmeter;
    private String ThirdAmmeter;
    private boolean isOrvibo;

    /**
     * Constructs an instance the first time the field is found null and returns that same object
     * on every later call.
     */
    public static ZalletorApplication getInstance() {
        if (instance == null) {
            instance = new ZalletorApplication();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.setCustomCrashHanler(getApplicationContext());
    }

    /**
     * The list is rebuilt when null, which is the state onTerminate leaves it in. The contains
     * check makes adding the same activity twice a no-op.
     */
    public void addActivity(Activity activity) {
        if (activities == null) {
            activities = new ArrayList<Activity>();
        }
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    /**
     * Null, already-removed or never-added activities are ignored, so removal can be called more
     * than once for the same activity.
     */
    public void removeActivity(Activity activity) {
        if (activities != null
                && activity != null
                && activities.contains(activity)) {
            Log.d("", "移除" + activity);
            activities.remove(activity);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d("", "退出ViHome系统");
        if (activities != null) {
            for (Activity activity : activities) {
                activity.finish();
            }
            // Clearing and then nulling the list lets a later addActivity start from a fresh empty
            // list.
            activities.clear();
            activities = null;
        }
        System.err.println(activities + ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

        // Restores the initial -1 positions and sets exit, which callers can read through isExit.
        roomPos = -1;
        floorPos = -1;
        exit = true;
        System.gc();
    }

    /**
     * @return the ip
     */
    public String getIp() {
        return ip;
    }


    public boolean isBtnMoveFlag() {
        return btnMoveFlag;
    }

    public void setBtnMoveFlag(boolean btnMoveFlag) {
        this.btnMoveFlag = btnMoveFlag;
    }

    /**
     * @param ip the ip to set
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * Held only in memory. UserStorage.saveUdpIp keeps a separate persisted copy, and neither
     * class updates the other here.
     */
    public String getUdpIp() {
        return udpIp;
    }

    public void setUdpIp(String udpIp) {
        this.udpIp = udpIp;
    }

    public boolean isLoginFlag() {
        return loginFlag;
    }

    public void setLoginFlag(boolean loginFlag) {
        this.loginFlag = loginFlag;
    }

    /**
     * @param port the port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return the activityFlag
     */
    public int getActivityFlag() {
        return activityFlag;
    }

    /**
     * @param activityFlag the activityFlag to set
     */
    public void setActivityFlag(int activityFlag) {
        this.activityFlag = activityFlag;
    }

    public int getReadTableFlag() {
        return readTableFlag;
    }

    public void setReadTableFlag(int readTableFlag) {
        this.readTableFlag = readTableFlag;
    }

    public boolean isLockUdpHost() {
        return lockUdpHost;
    }

    public void setLockUdpHost(boolean lockUdpHost) {
        this.lockUdpHost = lockUdpHost;
    }

    public Gateway getCurrentGateway() {
        return currentGateway;
    }

    public void setCurrentGateway(Gateway currentGateway) {
        this.currentGateway = currentGateway;
    }

    public byte getFloorPos() {
        return floorPos;
    }

    public void setFloorPos(byte floorPos) {
        this.floorPos = floorPos;
    }

    public byte getRoomPos() {
        return roomPos;
    }

    public void setRoomPos(byte roomPos) {
        this.roomPos = roomPos;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public int getVoiceCtrlDeviceNo() {
        return voiceCtrlDeviceNo;
    }

    public void setVoiceCtrlDeviceNo(int voiceCtrlDeviceNo) {
        this.voiceCtrlDeviceNo = voiceCtrlDeviceNo;
    }

    public boolean isExit() {
        return exit;
    }

    public void setExit(boolean exit) {
        this.exit = exit;
    }

    public String getAmmeter() {
        return ammeter;
    }

    public void setAmmeter(String ammeter) {
        this.ammeter = ammeter;
    }

    public String getFirstAmmeter() {
        return firstAmmeter;
    }

    public void setFirstAmmeter(String firstAmmeter) {
        this.firstAmmeter = firstAmmeter;
    }

    public String getSecondAmmeter() {
        return secondAmmeter;
    }

    public void setSecondAmmeter(String secondAmmeter) {
        this.secondAmmeter = secondAmmeter;
    }

    public String getThirdAmmeter() {
        return ThirdAmmeter;
    }

    /**
     * Writes the field ThirdAmmeter, whose capital letter differs from the other meter fields.
     */
    public void setThirdAmmeter(String thirdAmmeter) {
        ThirdAmmeter = thirdAmmeter;
    }

    public boolean isOrvibo() {
        return isOrvibo;
    }

    public void setOrvibo(boolean isOrvibo) {
        this.isOrvibo = isOrvibo;
    }

}
