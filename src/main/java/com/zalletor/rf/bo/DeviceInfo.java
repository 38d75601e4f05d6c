/*
 * Serializable holder of one device entry. The accessors store and return values unchanged and
 * check nothing, so roomNo is not matched against any room and deviceName may be null.
 */
package com.zalletor.rf.bo;

import java.io.Serializable;

/**
 * One device row: number, name, type and room, as in table deviceInfo.
 */
public class DeviceInfo implements Serializable {
    /**
     * Fixed serialization version, so stored objects stay readable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 5218937485321650381L;
    private int deviceInfoNo; //设备编号
    private String deviceName; //设备名称
    private int deviceType; //设备类型
    private int roomNo; //房间编号

    public int getDeviceInfoNo() {
        return deviceInfoNo;
    }

    public void setDeviceInfoNo(int deviceInfoNo) {
        this.deviceInfoNo = deviceInfoNo;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getRoomNo() {
        return roomNo;
    }

    public void setRoomNo(int roomNo) {
        this.roomNo = roomNo;
    }

    @Override
    public String toString() {
        // Shows all four fields in declaration order.
        return "DeviceInfo [deviceInfoNo=" + deviceInfoNo + ", deviceName=" + deviceName + ", deviceType=" + deviceType + ", roomNo=" + roomNo + "]";
    }
}
