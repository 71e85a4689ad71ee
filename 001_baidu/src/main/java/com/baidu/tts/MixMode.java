package com.baidu.tts;

/**
 * When MIX synthesis goes online: DEFAULT whenever a network is connected;
 * HIGH_SPEED_NETWORK_WITHOUT_ETHER only on Wi-Fi or a 4G/5G mobile network, not on Ethernet.
 */
public enum MixMode {
    DEFAULT,
    /**
     * Under this mode, Ethernet and 2G/3G mobile networks use the offline engine.
     */
    HIGH_SPEED_NETWORK_WITHOUT_ETHER
}
