package com.zalletor.rf.constat;

/**
 * Integer codes that tell handler messages apart: paired resend-interval and timeout codes for
 * gateway search, login and version reads, plus codes for connection, packet-loss, control,
 * long-click and read-finished events.
 */
public class What {


    // 说明：handler消息标识

    // 重新发送UDP广播查找网关间隙
    public static final int RESEND_QUERY_ALL_HOST_WHAT = 1;

    // 查找网关超时
    public static final int QUERY_ALL_HOST_TIMEOUT_WHAT = 2;

    // 重新发送查找指定网关包间隙
    public static final int RESEND_QUERY_ASSIGN_HOST_WHAT = 3;

    // 查找指定网关超时
    public static final int QUERY_ASSIGN_HOST_TIMEOUT_WHAT = 4;

    // 重新发送登录包间隙
    public static final int RESEND_LOGIN_WHAT = 5;

    // 登录超时
    public static final int LOGIN_TIMEOUT_WHAT = 6;

    // 重新发送验证硬件版本包间隙
    public static final int RESEND_READ_VERSION_WHAT = 7;

    // 读取硬件版本表超时
    public static final int READ_VERSION_TIMEOUT_WHAT = 8;

    // 定时检测丢包
    public static final int CHECK_PACKETS_LOSE_WHAT = 9;

    // 同步读表时超时
    public static final int READ_TABLES_TIMEOUT_WHAT = 10;

    // 重连网关
    public static final int RECONNECT_SERVER_WHAT = 11;

    // 连接网关超时
    public static final int CONNECT_SERVER_TIMEOUT_WHAT = 12;

    // 连接网关成功
    public static final int CONNECT_SERVER_SUCCESS_WHAT = 13;

    // 发送读取表格指令失败
    public static final int SEND_READ_TABLE_CMD_FAIL_WHAT = 14;

    // 网络连接断开
    public static final int NET_DISCONNECT_WHAT = 15;

    // 控制重发
    public static final int CTRL_RESENT_WHAT = 16;

    // 控制超时没反馈
    public static final int CTRL_TIMEOUT_WHAT = 17;

    // 单键长按消息标识
    public static final int AC_LONG_CLICK_WHAT = 254;

    // 读取数据完毕
    public static final int READ_FINISH = 255;

}
