/*
 * Serializable holder of one timer entry: a command (device type, cmd, data, reserved) plus a
 * date, a time and a week value that say when it runs. The accessors store and return values
 * unchanged. Nothing here checks that month is 1 to 12, that the day exists in that month, or that
 * week is a valid code.
 */
package com.zalletor.rf.bo;

import java.io.Serializable;

/**
 * One timer row, as in table crontab. week 1 runs once on the date; 0x80 plus bit 0 (Monday) to bit 6 (Sunday) repeats weekly.
 */
public class Crontab implements Serializable {
    /**
     * Fixed serialization version. Keep it while the field list stays compatible.
     */
    private static final long serialVersionUID = -1932765487239810457L;
    private int crontabNo; //定时编号
    private String name; //定时名称
    private int deviceType; //设备类型
    private int cmd; //命令
    private int data; //数据
    private int reserved; //保留位
    private int year; //年
    private int month; //月
    private int day; //日
    private int hour; //时
    private int minute; //分
    private int second; //秒
    /**
     * Worked example of the weekly form: Monday (bit 0, 0x01) and Friday (bit 4, 0x10) give 0x80 |
     * 0x01 | 0x10 = 0x91, which is 145. 0x80 on its own would mark a weekly timer with no day
     * chosen.
     */
    private int week; //星期

    public int getCrontabNo() {
        return crontabNo;
    }

    public void setCrontabNo(int crontabNo) {
        this.crontabNo = crontabNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }

    public int getReserved() {
        return reserved;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    @Override
    public String toString() {
        // Lists all thirteen fields in declaration order, with week as a decimal number.
        return "Crontab [crontabNo=" + crontabNo + ", name=" + name + ", deviceType=" + deviceType + ", cmd=" + cmd + ", data=" + data + ", reserved=" + reserved + ", year=" + year + ", month=" + month + ", day=" + day + ", hour=" + hour + ", minute=" + minute + ", second=" + second + ", week=" + week + "]";
    }
}
