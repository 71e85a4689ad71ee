package com.baidu.tts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.baidu.tts.client.TtsMode;

/**
 * The device's state as synthesis sees it: the network and the mobile operator.
 */
public class SynthEnvironment {

    private static final SynthEnvironment INSTANCE = new SynthEnvironment();

    /**
     * Volatile because init may run on a different thread from the network checks. Until init runs
     * it is null.
     */
    private volatile TtsConfig config;

    private SynthEnvironment() {
    }

    public static SynthEnvironment getInstance() {
        return INSTANCE;
    }

    public void init(TtsMode mode, TtsParamSetter params) {
        this.config = params.getConfig();
    }

    /**
     * The active network, or null when there is none or no context is set.
     */
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = getService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * Whether a network is connected; with VERIFY_NETWORK_VALID also whether it was validated to
     * reach the internet.
     */
    public boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        TtsConfig current = config;
        // Before init, or without VERIFY_NETWORK_VALID, only the connection counts.
        if (current != null && current.isVerifyNetworkValid()) {
            ConnectivityManager manager = getService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            // VALIDATED means the system's own internet check passed on this network.
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        return true;
    }

    public String getOperatorName() {
        TelephonyManager manager = getService(Context.TELEPHONY_SERVICE);
        // Returns "" when there is no context.
        return manager == null ? "" : manager.getNetworkOperatorName();
    }

    @SuppressWarnings("unchecked")
    private <T> T getService(String name) {
        Context context = TtsGlobalContext.getInstance().getContext();
        // The cast is unchecked. A caller's type that does not match the service name throws
        // ClassCastException where the result is assigned.
        return context == null ? null : (T) context.getSystemService(name);
    }
}
