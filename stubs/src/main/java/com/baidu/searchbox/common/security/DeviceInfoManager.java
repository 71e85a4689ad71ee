/*
 * Stand-in for the host app's DeviceInfoManager (outside code that can't be had): answers the
 * device model from android.os.Build, error code 0.
 */
package com.baidu.searchbox.common.security;

import android.os.Build;

public class DeviceInfoManager {
    public static final DeviceInfoManager INSTANCE = new DeviceInfoManager();

    public DeviceIdBag getModel(String caller, String scene) {
        DeviceIdBag bag = new DeviceIdBag();
        bag.deviceId = Build.MODEL;
        bag.errorCode = 0;
        return bag;
    }
}
