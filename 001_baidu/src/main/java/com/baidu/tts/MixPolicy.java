/*
 * shouldUseOnline decides on each call from the shared SynthEnvironment and the config last set,
 * so a setConfig made on another thread applies at the next call. Without a network the answer is
 * offline. With a network, DEFAULT goes online, and HIGH_SPEED_NETWORK_WITHOUT_ETHER goes online
 * only on Wi-Fi or an LTE or NR mobile link.
 */
package com.baidu.tts;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

/**
 * Chooses between the online and the offline engine in MIX mode, from the config's MixMode and
 * the network.
 */
public class MixPolicy {

    private final String tag;
    private volatile TtsConfig config;

    public MixPolicy(String appId) {
        tag = LogTagUtil.getTag("MixPolicy", appId);
    }

    /**
     * Null, as after a stop, means MixMode.DEFAULT.
     */
    public void setConfig(TtsConfig config) {
        this.config = config;
    }

    public boolean shouldUseOnline() {
        SynthEnvironment environment = SynthEnvironment.getInstance();
        if (!environment.isNetworkAvailable()) {
            return false;
        }
        // Copied once, so the null check and getMixMode see the same config.
        TtsConfig current = config;
        MixMode mode = current == null ? MixMode.DEFAULT : current.getMixMode();
        if (mode == MixMode.HIGH_SPEED_NETWORK_WITHOUT_ETHER) {
            NetworkInfo info = environment.getActiveNetworkInfo();
            // && binds tighter than ||, so this reads as Wi-Fi, or mobile with an LTE or NR
            // subtype; a mobile HSPA link or Ethernet gives false.
            boolean fast = info.getType() == ConnectivityManager.TYPE_WIFI
                    || info.getType() == ConnectivityManager.TYPE_MOBILE
                    && (info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE
                    || info.getSubtype() == TelephonyManager.NETWORK_TYPE_NR);
            LoggerProxy.d(tag, "network type " + info.getType() + "/" + info.getSubtype() + " fast " + fast);
            return fast;
        }
        return true;
    }
}
