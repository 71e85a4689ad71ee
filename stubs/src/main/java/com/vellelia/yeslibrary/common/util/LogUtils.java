package com.vellelia.yeslibrary.common.util;

/** Stands in for the host app framework's logging utility. */
public class LogUtils {
	public static void printStackTrace(Throwable e) {
		e.printStackTrace();
	}
}
