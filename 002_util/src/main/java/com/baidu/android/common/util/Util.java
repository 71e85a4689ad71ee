/*
 * Static helpers that hand MD5 hashing and hex formatting of byte arrays to MD5Util, and that
 * check whether any running service other than a named one shares the current process.
 */
package com.baidu.android.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.common.security.MD5Util;

import java.util.List;

public final class Util {

    private Util() {
    }

    public static String toMd5(byte[] data, boolean upperCase) {
        return MD5Util.toMd5(data, upperCase);
    }

    public static String toHexString(byte[] data, String separator, boolean upperCase) {
        return MD5Util.toHexString(data, separator, upperCase);
    }

    public static boolean hasOtherServiceRuninMyPid(Context context, String serviceName) {
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        // The system returns at most 100 running services, so a service beyond that list is not
        // seen.
        List<ActivityManager.RunningServiceInfo> listServ = activityManager.getRunningServices(100);
        for (ActivityManager.RunningServiceInfo info : listServ) {
            // Entries whose class name equals serviceName are skipped, so the result is false when
            // only that service, or none, runs in this pid.
            if (info.pid == android.os.Process.myPid() && !TextUtils.equals(info.service.getClassName(), serviceName)) {
                return true;
            }
        }
        return false;
    }
}
