/*
 * Millisecond intervals for resending and timing out UDP and TCP traffic, for checking packet loss
 * and for repeating the gateway broadcast; each UDP value is shorter than its TCP counterpart.
 */
package com.zalletor.rf.constat;

public class DelayTime {

    /** UDP重发时间：1000毫秒 */
    public static final int RESEND_TIME_UDP = 1 * 1000;

    /**
     * TCP重发时间：3000毫秒
     */
    public static final int RESEND_TIME_TCP = 3 * 1000;

    /** UDP超时时间：2000毫秒 */
    public static final int TIMEOUT_UDP = 1 * 2000;

    /**
     * TCP超时时间：5000毫秒
     */
    public static final int TIMEOUT_TCP = 5 * 1000;

    /** 检测丢包时间 */
    public static final int CHECK_PACKETS_LOSE_TIME_UDP = 2 * 1000;

    public static final int CHECK_PACKETS_LOSE_TIME_TCP = 3 * 1000;

    /** 重新发送UDP广播查找网关间隙 */
    public static final int RESEND_QUERY_ALL_HOST_TIME = 1 * 1000;

}
