/*
 * Pins down what TtsParamSetter.setParam returns: 0 when a value is accepted and the
 * TTS_PARAMETER_INVALID code when it is refused. The tests also check what the stored config holds
 * afterwards. A refused value leaves the earlier setting in place, while some keys answer 0 even
 * when they ignore the value.
 */
package com.baidu.tts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TtsParamSetterTest {

    /**
     * This is the code setParam returns for a refused value.
     */
    private static final int INVALID = TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();

    private final TtsParamSetter setter = new TtsParamSetter("test");

    private int set(TtsParamKey key, String value) {
        return setter.setParam(key, value);
    }

    @Test
    public void rangesTakeTheirBoundsAndRefuseWhatLiesBeyond() {
        // Each pair checks a bound. PERCENT accepts 0.99 but not 1.0, THREAD_PRIORITY accepts -20
        // but not 20, and AIGC_MIN_PLAY_CACHE accepts 59999 but not 60000. NaN is refused as a
        // divisor, and the switch keys refuse "2" and "true".
        assertEquals(0, set(TtsParamKey.PERCENT, "0.99"));
        assertEquals(INVALID, set(TtsParamKey.PERCENT, "1.0"));
        assertEquals(0, set(TtsParamKey.THREAD_PRIORITY, "-20"));
        assertEquals(INVALID, set(TtsParamKey.THREAD_PRIORITY, "20"));
        assertEquals(0, set(TtsParamKey.OFFLINE_SYNTHESIZE_SLEEP_DIVISOR, "1"));
        assertEquals(INVALID, set(TtsParamKey.OFFLINE_SYNTHESIZE_SLEEP_DIVISOR, "NaN"));
        assertEquals(0, set(TtsParamKey.AIGC_MIN_PLAY_CACHE, "59999"));
        assertEquals(INVALID, set(TtsParamKey.AIGC_MIN_PLAY_CACHE, "60000"));
        assertEquals(INVALID, set(TtsParamKey.LIP_ENABLE, "2"));
        assertEquals(INVALID, set(TtsParamKey.ENABLE_AEC, "true"));
    }

    @Test
    public void unparsableValuesAreRefusedAndKeepTheEarlierSetting() {
        assertEquals(0, set(TtsParamKey.SPEED, "7"));
        assertEquals(INVALID, set(TtsParamKey.SPEED, "fast"));
        // Speed remains 7 after "fast" is refused.
        assertEquals(7f, setter.getConfig().getOnlineParams().getSpeed(), 0f);
        assertEquals(INVALID, set(TtsParamKey.PROXY_PORT, "eighty"));
        // Codec 3 is refused, and the encoding stays at PCM.
        assertEquals(INVALID, set(TtsParamKey.AUDIO_ENCODE, "3"));
        assertEquals(AudioCodec.PCM, setter.getConfig().getOnlineParams().getAudioEncode());
        assertEquals(INVALID, set(TtsParamKey.BITRATE, "bogus"));
    }

    @Test
    public void lenientKeysAnswerZeroEvenWhenTheyKeepTheirValue() {
        // A 100 ms timeout answers 0 but leaves the default of 6000, while 1000 is stored. An
        // unknown mix mode likewise answers 0 and leaves HIGH_SPEED_NETWORK_WITHOUT_ETHER in
        // place.
        assertEquals(0, set(TtsParamKey.ONLINE_REQUEST_TIMEOUT, "100"));
        assertEquals(6000, setter.getConfig().getOnlineParams().getRequestTimeout());
        assertEquals(0, set(TtsParamKey.ONLINE_REQUEST_TIMEOUT, "1000"));
        assertEquals(1000, setter.getConfig().getOnlineParams().getRequestTimeout());
        assertEquals(0, set(TtsParamKey.MIX_MODE, "bogus"));
        assertEquals(MixMode.HIGH_SPEED_NETWORK_WITHOUT_ETHER, setter.getConfig().getMixMode());
    }
}
