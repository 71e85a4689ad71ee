/*
 * Checks how MixPolicy chooses online or offline synthesis from the active network that
 * Robolectric's ConnectivityManager shadow reports. Each test installs a network with connect and
 * then asks shouldUseOnline. setUp must give TtsGlobalContext the application context before the
 * policy reads connectivity. It also hands the policy the same TtsConfig this class holds, so a
 * test that changes the mix mode on config changes what the policy answers.
 */
package com.baidu.tts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MixPolicyTest {

    /**
     * This is the config the policy reads after setUp passes it in through setConfig, so
     * setMixMode in a test takes effect on the next shouldUseOnline.
     */
    private final TtsConfig config = new TtsConfig("mix");
    private final MixPolicy policy = new MixPolicy("mix");

    @Before
    public void setUp() {
        TtsGlobalContext.getInstance().setContext(RuntimeEnvironment.getApplication());
        policy.setConfig(config);
    }

    private void connect(int type, int subtype) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no network: the active NetworkInfo becomes null. Any other type
        // installs a connected, available network of that type and subtype, so connect(-1, 0)
        // leaves the device offline.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void defaultModeGoesOnlineWhileAnyNetworkIsConnected() {
        connect(ConnectivityManager.TYPE_ETHERNET, 0);
        assertTrue(policy.shouldUseOnline());
        connect(-1, 0);
        assertFalse(policy.shouldUseOnline());
    }

    @Test
    public void withoutEtherModeNeedsWifiOrAFastMobileNetwork() {
        config.setMixMode(MixMode.HIGH_SPEED_NETWORK_WITHOUT_ETHER);
        connect(ConnectivityManager.TYPE_WIFI, 0);
        assertTrue(policy.shouldUseOnline());
        // In this mode LTE counts as a fast mobile network but EDGE does not, so the same mobile
        // type gives opposite answers depending on the subtype.
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertTrue(policy.shouldUseOnline());
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertFalse(policy.shouldUseOnline());
        // Ethernet is refused here even though it is connected, while the default mode above
        // accepts it.
        connect(ConnectivityManager.TYPE_ETHERNET, 0);
        assertFalse(policy.shouldUseOnline());
    }
}
