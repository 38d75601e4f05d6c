package com.zalletor.rf.utils;

import android.content.Context;

import com.zalletor.rf.xuanhuakjactivitys.R;

/**
 * 星期时间转换工具，把获得的week字节转化成一组带对应星期几的字符串
 * 
 */
public class WeekUtil {

	public static String getWeek(byte week,Context context) {
		System.out.println("weekUtil中标记星期几的week值"+week+"---------------");
		StringBuilder str = new StringBuilder();
		String[] weeks = context.getResources().getStringArray(R.array.week);
		// The timer editors store Monday in bit 0 through Saturday in bit 5 and Sunday in bit 6;
		// bit 7 is ignored. The names below are one day behind those bits.
		int sunday = week & 0x01;
		int monday = week & 0x02;
		int tuesday = week & 0x04;
		int wednesday = week & 0x08;
		int thursday = week & 0x10;
		int friday = week & 0x20;
		int saturday = week & 0x40;
		// Bit 6 (Sunday) is listed first and takes weeks[0], then bits 0 to 5 (Monday to Saturday),
		// so the array runs Sunday to Saturday.
		if (saturday != 0) {
			str.append(weeks[0] + " ");
		}
		if (sunday != 0) {
			str.append(weeks[1] + " ");
		}
		if (monday != 0) {
			str.append(weeks[2] + " ");
		}
		if (tuesday != 0) {
			str.append(weeks[3] + " ");
		}
		if (wednesday != 0) {
			str.append(weeks[4] + " ");
		}
		if (thursday != 0) {
			str.append(weeks[5] + " ");
		}
		if (friday != 0) {
			str.append(weeks[6] + " ");
		}
		// Each name ends with a space. Example: 0x41 gives "weeks[0] weeks[1] "; 0 gives "".
		return str.toString();
	}
}
