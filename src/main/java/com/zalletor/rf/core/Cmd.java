/*
 * Two-character command codes that fill the command bytes of a request frame; CmdManage takes CL,
 * UR, DC and RS from here, while other frames use literals such as "rt", "qg" and "hb" directly.
 */
package com.zalletor.rf.core;

public class Cmd {
    /**
     * Every value here is two ASCII characters; BaseReq.getReq and the hand-built frames in
     * CmdManage reserve exactly two bytes for the command, so a longer code does not fit.
     */
    public static final String AI = "ai";
    public static final String AE = "ae";
    public static final String TT = "tt";
    public static final String TM = "tm";
    //注册远程管理员指令
    public static final String UR = "ur";
    public static final String UM = "um";
    //设备驱动控制指令
    public static final String DC = "dc";
    public static final String CI = "ci";
    public static final String DM = "dm";
    public static final String BO = "bo";
    //系统复位指令
    public static final String RS = "rs";
    public static final String RB = "rb";
    //用户登录指令
    public static final String CL = "cl";
    public static final String LS = "ls";
    public static final String DS = "ds";
    public static final String QI = "qi";
    public static final String ZN = "zn";
    public static final String SA = "sa";
    public static final String MT = "mt";
    public static final String MI = "mi";
    public static final String FI = "fi";
    public static final String MF = "mf";
    public static final String MS = "ms";

    public static final String RC="rc";

    public static final String RD="rd";

    public static final String GI = "gi";

    public static final String GL = "gl";

    public static final String DI = "di";

    public static final String SD = "sd";

    public static final String DJ = "dj";

    public static final String DE = "de";

    public static final String DR = "dr";

    public static final String RI = "ri";

    public static final String TI = "ti";

    public static final String IC = "ic";
}
