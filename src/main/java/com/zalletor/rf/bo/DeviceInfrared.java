/*
 * Serializable value object tying one infrared code entry to a device through its forwarder
 * number, device index, command string and code number. It has accessors and a toString of all
 * four fields, with no validation.
 */
package com.zalletor.rf.bo;

import java.io.Serializable;

/**
 * 设备(红外转发器)红外码库
 */
public class DeviceInfrared implements Serializable {
	/**
	 * Constant, so instances serialized earlier still deserialize while the field set stays
	 * compatible.
	 */
	private static final long serialVersionUID = 6019555858022326469L;

	private int deviceInfraredNo;	//设备红外转发器编号
	private int deviceIndex;	//设备索引
	private String order;	//指令
	private int irNo;		//红外码编号
	
	public int getDeviceInfraredNo() {
		return deviceInfraredNo;
	}
	public void setDeviceInfraredNo(int deviceInfraredNo) {
		this.deviceInfraredNo = deviceInfraredNo;
	}
	public int getDeviceIndex() {
		return deviceIndex;
	}
	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}
	public String getOrder() {
		return order;
	}
	public void setOrder(String order) {
		this.order = order;
	}
	public int getIrNo() {
		return irNo;
	}
	public void setIrNo(int irNo) {
		this.irNo = irNo;
	}
	
	@Override
	public String toString() {
		return "DeviceInfrared [deviceInfraredNo=" + deviceInfraredNo
				+ ", deviceIndex=" + deviceIndex + ", order=" + order
				+ ", irNo=" + irNo + "]";
	}
}
