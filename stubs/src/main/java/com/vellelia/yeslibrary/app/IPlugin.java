package com.vellelia.yeslibrary.app;

import android.app.Application;

/**
 * Stands in for the host app framework's plug-in interface: the host creates the plug-in, writes
 * the app parameters into the application's meta-data under the keys of
 * {@link #getAppParaToMetaDataKeyArray()}, then calls {@link #initSDK(Application)}.
 */
public interface IPlugin {
	void initSDK(Application context);

	/** Rows of { app parameter name, meta-data key }. */
	String[][] getAppParaToMetaDataKeyArray();
}
