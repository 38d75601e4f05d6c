/*
 * Serializable holder of one room, with its number and name stored and returned unchanged and no
 * checks.
 */
package com.zalletor.rf.bo;

import java.io.Serializable;

/**
 * One room row: number and name, as in table room.
 */
public class Room implements Serializable {
    private static final long serialVersionUID = -4410237761290716254L;
    private int roomNo; //房间编号
    private String name; //房间名称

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
        // Shows both fields, and an unset name appears as null.
        return "Room [roomNo=" + roomNo + ", name=" + name + "]";
    }
}
