/*
 * Stand-in for the host app's DeviceIdBag (outside code that can't be had): a device value and
 * its error code.
 */
package com.baidu.searchbox.common.security;

public class DeviceIdBag {
    public String deviceId;
    public int errorCode;
}
