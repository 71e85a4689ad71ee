package com.vellelia.yeslibrary.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** Stands in for the host app framework's access to the application's manifest meta-data. */
public class AppInterface {
	/**
	 * Returns the application's meta-data value under key as a string (Android parses a numeric
	 * android:value as a number), or defaultValue when there is none.
	 */
	public static String getMetaStringValue(Context context, String key, String defaultValue) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			Object value = metaData == null ? null : metaData.get(key);
			return value == null ? defaultValue : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return defaultValue;
		}
	}
}
