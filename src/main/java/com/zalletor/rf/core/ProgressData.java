/*
 * Decodes reply frames from gateways into Gateway records and reports their result codes.
 * progressQA handles a reply to a query of all gateways and inserts or updates the matching
 * database row. progressQG reads a reply for one known gateway id and only updates a row that
 * already exists. Both decode the model and name as GBK, read a 4-byte time, and write to
 * GatewayDao only when the model starts with "RFG"; otherwise they return null. The UDP address
 * comes from the static MinaClientHandler.gatewayIdToIpMap, keyed by gateway id.
 */
package com.zalletor.rf.core;

import android.content.Context;
import android.util.Log;

import com.zalletor.rf.bo.Gateway;
import com.zalletor.rf.dao.GatewayDao;
import com.zalletor.rf.mina.MinaClientHandler;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.utils.StringUtil;
import com.zalletor.rf.utils.Tools;

/**
 * ProgressData 将一些有共性的，经常用到的东西封装起来，备其他类调用
 * 
 */
public class ProgressData {
	private static final String TAG = "ProgressData";

	/**
	 * 处理QA内容
	 * 
	 * 
	 * @param context
	 */
	public static Gateway progressQA(Context context, byte[] data) {

		// Byte 6 is the result code; anything but 0 returns null and leaves the database
		// untouched. The fields read below are id 7-18, password 19-30, model 31-36, name
		// 37-52 and time 53-56, so data must hold at least 57 bytes.
		if (data[6] == 0) {
			// The id and the local password are the trimmed hex text of their byte ranges.
			String gatewayId = StringUtil.bytesToHexString(data, 7, 12).trim();
			String localPassword = StringUtil.bytesToHexString(data, 19, 12)
					.trim();
			// 处理型号
			byte[] bModel = new byte[6];
			System.arraycopy(data, 31, bModel, 0, 6);
			String model = null;

			byte[] bName = new byte[16];
			System.arraycopy(data, 37, bName, 0, 16);
			String myName = null;
			// If the GBK charset is unsupported, both fields are decoded again with the platform
			// default charset.
			try {
				model = new String(bModel, "GBK").trim();
				myName = new String(bName, "GBK").trim();
			} catch (Exception e) {
				model = new String(bModel).trim();
				myName = new String(bName).trim();
			}

			// A first name byte of 0xFF marks an unset name: the signed byte -1 masked with 0xff
			// gives 255, so the name is cleared instead of keeping garbled text.
			byte tempByte = bName[0];
			int name1 = tempByte & 0xff;
			if (name1 == 255) {
				myName = "";// 处理乱码
			}

			// 处理时间值
			byte[] bTime = new byte[4];
			for (int i = 53; i <= 56; i++) {
				bTime[i - 53] = data[i];
			}
			long time = Tools.byteTolong2(bTime, 0);
			// Throws StringIndexOutOfBoundsException if the trimmed model is shorter than 3
			// characters.
			String back = model.substring(0, 3);
			/* 设备为RFG时更新数据库 */
			if (back.equals("RFG")) {
				// Upsert by gateway id: a new Gateway is built and inserted when no row matches,
				// otherwise the loaded row is overwritten field by field.
				GatewayDao gatewayDao = new GatewayDao(context);
				boolean insert = false;
				Gateway gateway = gatewayDao.selGatewayByGatewayId(gatewayId);
				if (gateway == null) {// 新增数据
					insert = true;
					gateway = new Gateway();
				} else {
					Log.d(TAG,"获取到查询所有主机数据：原来的gateway = "+ gateway);
				}
				// The gateway number is always set to 1, and the port is the static
				// MinaService.udpPort rather than a value from the frame.
				gateway.setGatewayNo(1);
				gateway.setGatewayId(gatewayId);
				gateway.setLocalPassword(localPassword);
				gateway.setUdpIp(MinaClientHandler.gatewayIdToIpMap
						.get(gatewayId));
				gateway.setUdpPort(MinaService.udpPort);
				gateway.setMyName(myName);
				gateway.setModel(model);
				gateway.setTime(time);
				gateway.setQueryAllGatewayFlag(1);// 确定是通过查询所有设备获取到的

				Log.d(TAG, "主机返回的网关：" + gateway);
				if (insert) {
					gateway.setQueryAllGatewayFlag(1);
					gatewayDao.insGateway(gateway);
				} else {
					// The flag was already set to 1 above, so both the insert and the update store
					// 1.
					gateway.setQueryAllGatewayFlag(gateway
							.getQueryAllGatewayFlag());
					gatewayDao.updGateway(gateway);
				}
				return gateway;
			} else {
				Log.e(TAG, model + "产品返回qa结果");
				return null;
			}
		}
		return null;
	}

	/**
	 * 处理查询指定设备返回的内容
	 * 
	 * @param context
	 * @param data
	 * @param gatewayId
	 * @return
	 */
	public static Gateway progressQG(Context context, byte[] data,
			String gatewayId) {
		// The 2-byte length field at offset 2 must exceed 18 for the name, model and time to be
		// present. The layout is shifted from the QA reply: model 7-12, name 13-28 and time 29-32,
		// so data needs at least 33 bytes.
		int length = StringUtil.byte2Int(data, 2);
		if (data[6] == 0 && length > 18) {// 正确处理且包含名字，型号，时间值
			Log.d(TAG, "查询指定网关返回结果，更新IP和PORT");

			// A null id or an id with no stored row returns null without inserting anything.
			if (gatewayId != null) {
				GatewayDao dao = new GatewayDao(context);
				Gateway gateway = dao.selGatewayByGatewayId(gatewayId);
				if (gateway != null) {
					// 处理型号
					byte[] bModel = new byte[6];
					System.arraycopy(data, 7, bModel, 0, 6);
					String model = null;

					byte[] bName = new byte[16];
					System.arraycopy(data, 13, bName, 0, 16);
					String myName = null;
					try {
						model = new String(bModel, "GBK").trim();
						myName = new String(bName, "GBK").trim();
					} catch (Exception e) {
						model = new String(bModel).trim();
						myName = new String(bName).trim();
					}

					byte tempByte = bName[0];
					int name1 = tempByte & 0xff;
					if (name1 == 255) {
						myName = "";// 处理乱码
					}

					// 处理时间值
					byte[] bTime = new byte[4];
					for (int i = 29; i <= 32; i++) {
						bTime[i - 29] = data[i];
					}
					long time = Tools.byteTolong2(bTime, 0);
					String back = model.substring(0, 3);
					/* 设备为RFG时更新数据库 */
					if (back.equals("RFG")) {
						gateway.setMyName(myName);
						gateway.setModel(model);
						gateway.setTime(time);
						gateway.setUdpIp(MinaClientHandler.gatewayIdToIpMap
								.get(gatewayId));
						gateway.setQueryAllGatewayFlag(1);// 这条数据在数据库

						Log.d(TAG, "更新后的网关：" + gateway);
						dao.updGateway(gateway);
						return gateway;
					} else {
						Log.e(TAG, model + "产品返回qg结果");
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 返回CL结果码
	 * @param data
	 * @return
	 */
	public static int progressCL(byte[] data) {
		// The result code is returned unsigned, in the range 0-255.
		return data[6] & 0xff;
	}

}
