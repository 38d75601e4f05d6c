/*
 * Builds the byte frames sent to the gateway, one static method per command. Most frames begin
 * with "hd", two length bytes and a two-character command. The login, read-table, register and
 * password frames take a seven-byte header from StringUtil.getCmdBytes and write their payload at
 * fixed offsets; the gateway query, heartbeat, clock, control, am and reset frames are filled byte
 * by byte. Each declared length equals header plus payload, for example 7 + 12 + 12 = 31 for
 * login. getLoginCmd also reads MinaService.getSocketType to choose between two payload encodings.
 */
package com.zalletor.rf.core;

import android.util.Log;

import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.utils.StringUtil;
import com.zalletor.rf.utils.Tools;

public class CmdManage {

    private static final String TAG = "CmdUtil";

    /**
     * 得到登录指令数组，发送登录数据用，需要填入用户名和密码
     *
     * @param userName 用户名
     * @param password 密码
     * @return 登录指令数组
     */
    public static byte[] getLoginCmd(String userName, String password) {
        // A null name or password is logged and yields null instead of a frame, so callers must
        // check the result before sending it.
        if (userName == null || password == null) {
            Log.e(TAG + "-send登录数据", "userName=" + userName + ",password=" + password);
            return null;
        } else {
            byte[] send_arr = StringUtil.getCmdBytes("hd", 31, Cmd.CL, 0);
            byte [] name_arr_temp;
            // The socket type selects the encoding: over TCP each field passes through
            // Tools.StringToBytes into a 12-byte slot; otherwise both fields are hex-decoded.
            if (MinaService.getSocketType() == SocketType.TCP ) {
                // TCP登录格式
                System.arraycopy(Tools.StringToBytes(userName, 12), 0, send_arr, 7, 12);
                System.arraycopy(Tools.StringToBytes(password, 12), 0, send_arr, 19, 12);
            } else {
                // UDP登录格式，十六进制字符串转字节数组
                send_arr = StringUtil.getCmdBytes("hd", 31, Cmd.CL, 0);
                // The decoded arrays are copied without a length cap, so each must decode to at
                // most 12 bytes: a longer name overwrites the start of the password slot, and a
                // longer password runs past index 30 and throws ArrayIndexOutOfBoundsException.
                name_arr_temp = StringUtil.hexStringToBytes(userName);
                int length = name_arr_temp.length;
                int pos = 7;
                for (int i = 0; i < length; i++) {
                    send_arr[pos] = name_arr_temp[i];
                    pos++;
                }
                byte[] password_arr_temp = StringUtil.hexStringToBytes(password);
                length = password_arr_temp.length;
                pos = 19;
                for (int i = 0; i < length; i++) {
                    send_arr[pos] = password_arr_temp[i];
                    pos++;
                }
            }

            return send_arr;
        }
    }

    /**
     * 查询所有网关指令
     * @return
     */
    public static byte[] getQueryAllGatewayCmd(){
        // Builds a new array on each call, so a caller that modifies the returned frame does not
        // affect later calls.
        byte[] buf = {104, 100, 0, 6, 113, 97};
        return buf;
    }

    /**
     * 查询指定网关指令
     * @param gatewayId 指定网关ID(十六进制字符串格式)
     * @return byte数组
     */
    public static byte[] getQueryAssignGatewayCmd(String gatewayId){
        // 18 = 6 header bytes + 12 id bytes; unlike getCmdBytes frames, no extra byte follows the
        // command.
        int len = 18;
        byte[] buf = new byte[len];
        char[] head_char = "hd".toCharArray();
        buf[0] = (byte) head_char[0];
        buf[1] = (byte) head_char[1];
        // The length is cast to a byte before shifting, so this pair holds the length only for
        // values under 128; for 18 it gives 0 and 18.
        buf[2] = (byte) ((byte) len >> 8);
        buf[3] = (byte) len;
        char[] cmd_char = "qg".toCharArray();
        buf[4] = (byte) cmd_char[0];
        buf[5] = (byte) cmd_char[1];
        // Exactly 12 bytes are copied: an id that decodes to fewer throws
        // ArrayIndexOutOfBoundsException, and any extra bytes are dropped.
        byte[] buff = StringUtil.hexStringToBytes(gatewayId);
        int pos = 6;
        for (int i = 0; i < 12; i++) {
            buf[pos] = buff[i];
            pos++;
        }
        return buf;
    }


    /**
     * 构造Socket连接读表项指令
     * @param callbackId 回调ID0xff
     * @param tableNo 表号0xffff
     * @return 命令字数组
     */
    public static byte[] getReadTableCmd(int callbackId, int tableNo, int tableVersion, int operateType, int packetNum) {
        // 15 = 7 header + 1 callback + 2 table + 2 version + 1 operation + 2 packet number; each
        // field is written at the running position.
        int len = 15;
        byte [] buf = StringUtil.getCmdBytes("hd", len, "rt", 0);
        int position = 7;
        // 识别不同的回调函数
        buf[position] = (byte) (callbackId & 0xFF);
        position++;
        // 表号
        StringUtil.intTobyte2(buf, tableNo, position);
        position += 2;
        // 版本号
        StringUtil.intTobyte2(buf, tableVersion, position);
        position += 2;
        // 操作类型，1个字节
        buf[position] = (byte) (operateType & 0xFF) ;
        position ++ ;
        // 包号，2个字节
        StringUtil.intTobyte2(buf, packetNum, position);
        position += 2;
        return buf;
    }

    /**
     * 获取注册超级用户指令
     * @param name 用户名
     * @param pwd 密码
     * @param email 邮箱
     * @param phone 手机号
     * @param address 住址
     * @return 指令数组
     */
    public static byte[] getRegisterCmd(String name, String pwd, String email, String phone, String address){
        // 222 = 7 header + 20 name + 20 password + 50 email + 25 phone + 100 address; each
        // position step equals the width of its slot.
        int len = 222;
        byte[] buf = StringUtil.getCmdBytes("hd", len, Cmd.UR, 0);
        byte []buff0, buff2, buff3, buff4, buff5 ;
        int position = 7;
        buff0 = StringUtil.getData(name ,20);
        // Copies buff0.length bytes, so the name slot relies on getData returning no more than 20
        // bytes.
        System.arraycopy(buff0, 0, buf, position, buff0.length);
        position += 20;
        // The password is hex-decoded and exactly 12 bytes go into a 20-byte slot, leaving its
        // other 8 bytes unwritten here; a password that decodes to fewer than 12 bytes throws
        // ArrayIndexOutOfBoundsException.
        buff2 = StringUtil.hexStringToBytes(pwd);
        System.arraycopy(buff2, 0, buf, position, 12);
        position += 20;
        buff3 = StringUtil.getData(email, 50);
        System.arraycopy(buff3, 0, buf, position, buff3.length);
        position += 50;

        // A null or empty phone or address is skipped, but position still advances, so the address
        // slot stays at offset 122 in every case.
        if(phone != null && !phone.equals("")) {
            buff4 = StringUtil.getData(phone, 25);
            System.arraycopy(buff4, 0, buf, position, buff4.length);
        }
        position += 25;
        if (address != null && !address.equals(""))  {
            buff5 = StringUtil.getData(address, 100);
            System.arraycopy(buff5, 0, buf, position, buff5.length);
        }
        position += 100;
        return buf;
    }


    /**
     * 心跳包指令
     * @return byte[]
     */
    public static byte[] getHeartBeetCmd(){
        // 8 = 6 header bytes + 2 zero bytes; the heartbeat carries no data.
        int len=8;
        byte[] buf = new byte[len];
        char[] head_char = "hd".toCharArray();
        buf[0] = (byte) head_char[0];
        buf[1] = (byte) head_char[1];
        buf[2] = (byte) ((byte) len >> 8);
        buf[3] = (byte) len;
        char[] cmd_char = "hb".toCharArray();
        buf[4] = (byte) cmd_char[0];
        buf[5] = (byte) cmd_char[1];
        int pos = 6;
        for (int i = 0; i < 2; i++) {
            buf[pos] = 0;
            pos++;
        }
        return buf;
    }


    /**
     * 时钟同步指令
     * @return byte[]
     */
    public static byte[] getClockSynchronizationCmd(int phoneTime){
        // 10 = 6 header bytes + 4 time bytes; for example, 0x12345678 becomes 78 56 34 12 at
        // offsets 6 to 9.
        int len=10;
        byte[] buf = new byte[len];
        char[] head_char = "hd".toCharArray();
        buf[0] = (byte) head_char[0];
        buf[1] = (byte) head_char[1];
        buf[2] = (byte) ((byte) len >> 8);
        buf[3] = (byte) len;
        char[] cmd_char = "cs".toCharArray();
        buf[4] = (byte) cmd_char[0];
        buf[5] = (byte) cmd_char[1];
        int pos = 6;
        // 时间按低字节在前写入
        buf[pos++] = (byte) (phoneTime & 0xff);
        buf[pos++] = (byte) ((phoneTime >> 8) & 0xff);
        buf[pos++] = (byte) ((phoneTime >> 16) & 0xff);
        buf[pos++] = (byte) ((phoneTime >> 24) & 0xff);
        return buf;
    }

    /**
     * Offsets 6 and 7 are zero, followed by the device id and the operation, one byte each; both
     * are truncated to their low 8 bits, so id 300 is sent as 44.
     */
    public static byte[] getCtrlCmd(int id, int op) {
        byte[] ctrlCmd = new byte[10];
        char[] head_char = "hd".toCharArray();
        ctrlCmd[0] = (byte) head_char[0];
        ctrlCmd[1] = (byte) head_char[1];
        ctrlCmd[2] = (byte) ((byte) 10 >> 8);
        ctrlCmd[3] = (byte) 10;
        char[] cmd_char = Cmd.DC.toCharArray();
        ctrlCmd[4] = (byte) cmd_char[0];
        ctrlCmd[5] = (byte) cmd_char[1];
        ctrlCmd[6] = (byte) 0;
        ctrlCmd[7] = (byte) 0;
        ctrlCmd[8] = (byte) id;
        ctrlCmd[9] = (byte) op;
        return ctrlCmd;
    }

    /**
     * Same nine-byte layout as getResetCmd, but with the command "am" and the id at offset 8,
     * truncated to its low 8 bits.
     */
    public static byte[] getAmCmd(int id) {
        byte[] ctrlCmd = new byte[9];
        char[] head_char = "hd".toCharArray();
        ctrlCmd[0] = (byte) head_char[0];
        ctrlCmd[1] = (byte) head_char[1];
        ctrlCmd[2] = (byte) ((byte) 9 >> 8);
        ctrlCmd[3] = (byte) 9;
        char[] cmd_char = "am".toCharArray();
        ctrlCmd[4] = (byte) cmd_char[0];
        ctrlCmd[5] = (byte) cmd_char[1];
        ctrlCmd[6] = (byte) 0;
        ctrlCmd[7] = (byte) 0;
        ctrlCmd[8] = (byte) id;
        return ctrlCmd;
    }

    /**
     * operateType goes at offset 8 after two zero bytes, and only its low 8 bits are sent.
     */
    public static byte[] getResetCmd(int operateType) {
        byte[] ctrlCmd = new byte[9];
        char[] head_char = "hd".toCharArray();
        ctrlCmd[0] = (byte) head_char[0];
        ctrlCmd[1] = (byte) head_char[1];
        ctrlCmd[2] = (byte) ((byte) 9 >> 8);
        ctrlCmd[3] = (byte) 9;
        char[] cmd_char = Cmd.RS.toCharArray();
        ctrlCmd[4] = (byte) cmd_char[0];
        ctrlCmd[5] = (byte) cmd_char[1];
        ctrlCmd[6] = (byte) 0;
        ctrlCmd[7] = (byte) 0;
        ctrlCmd[8] = (byte) operateType;
        return ctrlCmd;
    }

    /**
     * 获取修改远程密码指令
     * @param oldPwd 旧密码
     * @param newPwd 新密码
     * @param type 远程管理员类型
     * @return byte数组
     */
    public static byte[] getModifyRemotePasswordCmd(String oldPwd, String newPwd, int type) {
        // 32 = 7 header + 1 type + 12 old password + 12 new password. The copies use the fixed
        // offsets 8 and 20, so position only mirrors them, and each Tools.StringToBytes result
        // must hold at least 12 bytes.
        int len = 32;
        byte [] buf = StringUtil.getCmdBytes("hd", len, "mp", 0);
        int position = 7;
        // 修改标识
        buf[position] = (byte) (type & 0xFF);
        position ++ ;
        byte[] pwdBuf = Tools.StringToBytes(oldPwd, 12);
        for(int i = 0;i < 12; i++) {
            buf[i+8] = pwdBuf[i];
        }
        position += 12;
        pwdBuf = Tools.StringToBytes(newPwd, 12);
        for(int i = 0;i < 12; i++) {
            buf[i+20] = pwdBuf[i];
        }
        position += 12;
        return buf;
    }

}
