/*
 * Computes the time between two dates in milliseconds or seconds and formats a date with a
 * pattern, giving 0 or null when an input is missing.
 */
package kd.macc.pct.algox.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 计算任务耗时与日期格式化
 */
public class PctAlgoxTimeUtils {

	/**
	 * 开始到结束的秒数，开始为空时为0
	 */
	public static long getSecond(Date startTime, Date endTime) {
		return getMilliSecond(startTime, endTime) / 1000L;
	}

	/**
	 * 开始到结束的毫秒数，开始为空时为0
	 */
	public static long getMilliSecond(Date startTime, Date endTime) {
		if (startTime == null || endTime == null) {
			return 0L;
		}
		// Negative when endTime is earlier than startTime.
		return endTime.getTime() - startTime.getTime();
	}

	public static String formatDate(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		// A new formatter is created on every call, so no formatter instance is shared between
		// callers.
		return new SimpleDateFormat(pattern).format(date);
	}
}
