/*
 * Serializable bean describing one gateway: its number, version data, the TCP and UDP server
 * addresses it uses, local network settings, credentials, model and display name, identifier, time
 * zone, a UDP endpoint, login-preference flags and a timestamp. It carries no logic: each setter
 * stores its field as given, with no range or format checks, and toString prints every field.
 * Flags are kept as int rather than boolean, so any integer value can be set.
 */
package com.zalletor.rf.bo;

import java.io.Serializable;

public class Gateway implements Serializable {
    /**
     * Constant, so previously serialized gateways still deserialize as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = -4597259567404087048L;
    private int gatewayNo;    //网关编号
    private int versionID; //版本ID
    private int hardwareVersion; //硬件版本
    private int softwareVersion; //软件版本
    /**
     * The TCP server port and IP are kept separately from the UDP domain name and port below. Each
     * setter changes one field, so callers must update a pair together.
     */
    private int staticServerPort; //当前服务器静态服务(tcp)地址端口
    private String staticServerIP; //当前服务器静态服务(tcp)地址IP
    private int domainServerPort; //当前服务器动态服务(udp)地址端口
    private String domainName; //当前服务器动态服务(udp)地址域名
    private String localStaticIP; //本地设置静态IP
    private String localGateway; //本地设置网关
    private String localNetMask; //本地设置掩码
    private int DHCPmode;  //DHCP模式
    private String userName;  //用户名
    private String password;  //密码
    private String model;  //型号
    private String myName; //名称
    private String gatewayId; //网关ID
    private String localPassword; //本地密码
    private int timeZoneSet; //时区设置标志位
    private int timeZone; //当前时区
    /**
     * UDP endpoint held apart from the domain-server pair; nothing here keeps the two consistent.
     */
    private String udpIp;
    private int udpPort;
    /**
     * Login-preference flags stored as plain ints. The meaning of each value is set by callers.
     */
    private int iRemember;
    private int iAutoLogin;
    private int queryAllGatewayFlag;
    private int lastLoginFlag;
    /**
     * Raw long with no unit or clock fixed by this class.
     */
    private long time;

    public int getGatewayNo() {
        return gatewayNo;
    }

    public void setGatewayNo(int gatewayNo) {
        this.gatewayNo = gatewayNo;
    }

    public int getVersionID() {
        return versionID;
    }

    public void setVersionID(int versionID) {
        this.versionID = versionID;
    }

    public int getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(int hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public int getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(int softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public int getStaticServerPort() {
        return staticServerPort;
    }

    public void setStaticServerPort(int staticServerPort) {
        this.staticServerPort = staticServerPort;
    }

    public String getStaticServerIP() {
        return staticServerIP;
    }

    public void setStaticServerIP(String staticServerIP) {
        this.staticServerIP = staticServerIP;
    }

    public int getDomainServerPort() {
        return domainServerPort;
    }

    public void setDomainServerPort(int domainServerPort) {
        this.domainServerPort = domainServerPort;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getLocalStaticIP() {
        return localStaticIP;
    }

    public void setLocalStaticIP(String localStaticIP) {
        this.localStaticIP = localStaticIP;
    }

    public String getLocalGateway() {
        return localGateway;
    }

    public void setLocalGateway(String localGateway) {
        this.localGateway = localGateway;
    }

    public String getLocalNetMask() {
        return localNetMask;
    }

    public void setLocalNetMask(String localNetMask) {
        this.localNetMask = localNetMask;
    }

    /**
     * Accessor names follow the field's odd capitalisation, so callers must use getDHCPmode and
     * setDHCPmode exactly.
     */
    public int getDHCPmode() {
        return DHCPmode;
    }

    /**
     * Assigns the field directly because the parameter name differs from it, so no this prefix is
     * needed.
     */
    public void setDHCPmode(int dHCPmode) {
        DHCPmode = dHCPmode;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getMyName() {
        return myName;
    }

    public void setMyName(String myName) {
        this.myName = myName;
    }

    /**
     * String identifier, distinct from the numeric gatewayNo. ZalletorApplication and UserStorage
     * each keep their own gatewayId copies, which this bean does not update.
     */
    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public String getLocalPassword() {
        return localPassword;
    }

    public void setLocalPassword(String localPassword) {
        this.localPassword = localPassword;
    }

    public int getTimeZoneSet() {
        return timeZoneSet;
    }

    public void setTimeZoneSet(int timeZoneSet) {
        this.timeZoneSet = timeZoneSet;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Returns null until set, since the field has no initial value.
     */
    public String getUdpIp() {
        return udpIp;
    }

    public void setUdpIp(String udpIp) {
        this.udpIp = udpIp;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }

    /**
     * The lower-case i after get and set mirrors the field names iRemember and iAutoLogin.
     */
    public int getiRemember() {
        return iRemember;
    }

    public void setiRemember(int iRemember) {
        this.iRemember = iRemember;
    }

    public int getiAutoLogin() {
        return iAutoLogin;
    }

    public void setiAutoLogin(int iAutoLogin) {
        this.iAutoLogin = iAutoLogin;
    }

    public int getLastLoginFlag() {
        return lastLoginFlag;
    }

    public void setLastLoginFlag(int lastLoginFlag) {
        this.lastLoginFlag = lastLoginFlag;
    }

    /**
     * Returns whatever long was last set, or zero until setTime is called.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Defaults to zero, like the other int flags, until its setter runs.
     */
    public int getQueryAllGatewayFlag() {
        return queryAllGatewayFlag;
    }

    public void setQueryAllGatewayFlag(int queryAllGatewayFlag) {
        this.queryAllGatewayFlag = queryAllGatewayFlag;
    }

    /**
     * Fields are listed in declaration order except queryAllGatewayFlag, which comes last after
     * time. Any code parsing this string must expect that order.
     */
    @Override
    public String toString() {
        return "Gateway [gatewayNo=" + gatewayNo + ", versionID=" + versionID
                + ", hardwareVersion=" + hardwareVersion + ", softwareVersion="
                + softwareVersion + ", staticServerPort=" + staticServerPort
                + ", staticServerIP=" + staticServerIP + ", domainServerPort="
                + domainServerPort + ", domainName=" + domainName
                + ", localStaticIP=" + localStaticIP + ", localGateway="
                + localGateway + ", localNetMask=" + localNetMask
                + ", DHCPmode=" + DHCPmode + ", userName=" + userName
                + ", password=" + password + ", model=" + model + ", myName="
                + myName + ", gatewayId=" + gatewayId + ", localPassword="
                + localPassword + ", timeZoneSet=" + timeZoneSet
                + ", timeZone=" + timeZone + ", udpIp=" + udpIp + ", udpPort="
                + udpPort + ", iRemember=" + iRemember + ", iAutoLogin="
                + iAutoLogin + ", lastLoginFlag=" + lastLoginFlag + ", time="
                + time + ", queryAllGatewayFlag=" + queryAllGatewayFlag + "]";
    }

}
