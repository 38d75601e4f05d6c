/*
 * Models a request header and packs it into a fixed seven-byte frame: two head bytes, two length
 * bytes from Tools.itob, two command bytes and one timeout byte.
 */
package com.zalletor.rf.core;

import com.zalletor.rf.utils.Tools;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BaseReq implements Serializable {

    private static final long serialVersionUID = 176499852874948124L;

    private String head = "hd";

    private int len;

    private String cmd;

    private int timeOut;

    private final int defaultLen = 7;

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public int getDefaultLen() {
        return defaultLen;
    }

    /**
     * Each string must encode to exactly two bytes; a longer head or cmd overflows the seven-byte
     * buffer with BufferOverflowException, and a null cmd throws NullPointerException. len is
     * written as given and is not checked against the frame size. timeOut keeps only its low 8
     * bits, so 300 is sent as 44. flip resets the position to 0 so that get copies the frame from
     * its start.
     */
    public byte[] getReq() {

        ByteBuffer buf = ByteBuffer.allocate(defaultLen);
        buf.put(head.getBytes());
        buf.put(Tools.itob(len, 2));
        buf.put(cmd.getBytes());
        buf.put((byte) timeOut);
        ((Buffer) buf).flip();

        byte[] res = new byte[defaultLen];
        buf.get(res);

        return res;
    }

    @Override
    public String toString() {
        return "BaseReq [cmd=" + cmd + ", head=" + head + ", len=" + len + ", timeOut=" + timeOut + "]";
    }

}
