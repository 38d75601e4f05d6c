/*
 * Formats a Date as yyyy-MM-dd text in the default time zone.
 */
package com.zalletor.rf.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateConversion {

	public static String YYYY_MM_DD(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
