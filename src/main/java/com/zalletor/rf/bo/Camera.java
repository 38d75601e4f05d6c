/*
 * Plain serializable holder of one camera's settings. Every getter and setter stores and returns
 * the value unchanged with no checks, so null strings and any int pass through as given. Nothing
 * here ties the fields together: roomNo is just a number and is not checked against any room.
 */
package com.zalletor.rf.bo;

import java.io.Serializable;

/**
 * One camera row, as in table camera. index is the cameraNo column; url holds the camera's P2P device ID.
 */
public class Camera implements Serializable {
    /**
     * Fixed version number, so a serialized Camera still reads back while the fields stay
     * compatible. Change it only when a field change breaks that.
     */
    private static final long serialVersionUID = 7730150392476315562L;
    private int index; //摄像头编号
    private String url; //设备ID
    private String ip; //IP地址
    private int port; //端口
    private int type; //类型
    private String uid; //UID
    private String user; //用户名
    private String password; //密码
    private int roomNo; //房间编号
    private String name; //名称

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getRoomNo() {
        return roomNo;
    }

    public void setRoomNo(int roomNo) {
        this.roomNo = roomNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Lists all ten fields in declaration order, and unset strings show as null.
        return "Camera [index=" + index + ", url=" + url + ", ip=" + ip + ", port=" + port + ", type=" + type + ", uid=" + uid + ", user=" + user + ", password=" + password + ", roomNo=" + roomNo + ", name=" + name + "]";
    }
}
