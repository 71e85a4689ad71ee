package com.baidu.tts;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The device id (cuid) sent with requests: the custom one when set, else the device's
 * ANDROID_ID, else a random id kept for the life of the process.
 */
public class CuidManager {

    private static final CuidManager INSTANCE = new CuidManager();

    /**
     * Volatile because setCustomCuid is not synchronized while getCuid reads this field under the
     * lock.
     */
    private volatile String customCuid;
    private String cuid;

    private CuidManager() {
    }

    public static CuidManager getInstance() {
        return INSTANCE;
    }

    public void setCustomCuid(String cuid) {
        this.customCuid = cuid;
    }

    public synchronized String getCuid() {
        // The custom id is never cached. Setting it to null or "" makes the next call fall back
        // again.
        if (!TextUtils.isEmpty(customCuid)) {
            return customCuid;
        }
        // Computed once per process. If the context is null on the first call, the random id stays
        // even after a context is set.
        if (cuid == null) {
            Context context = TtsGlobalContext.getInstance().getContext();
            String androidId = context == null ? null
                    : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A random id is new on every process start, so the server sees a different device
            // each time.
            cuid = TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString() : androidId;
        }
        return cuid;
    }
}
