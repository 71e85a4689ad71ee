package com.baidu.speech.utils;

/**
 * Debug switches read from system properties: save_single_asr_audio ("1" or "true" turns it on)
 * and save_single_asr_audio_path.
 */
public final class PropUtils {
    public static final String PROP_SAVE_SINGLE_ASR_AUDIO = "save_single_asr_audio";
    public static final String PROP_SAVE_SINGLE_ASR_AUDIO_PATH = "save_single_asr_audio_path";

    private PropUtils() {
    }

    public static boolean needSaveSingleAsrAudio() {
        // These are Java system properties of this process, not Android system properties; an
        // unset property reads "" and so is off.
        String value = System.getProperty(PROP_SAVE_SINGLE_ASR_AUDIO, "");
        // "TRUE" counts too, but "yes" or "2" do not.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public static String getSaveSingleAsrAudioPath() {
        // "" when the property is unset.
        return System.getProperty(PROP_SAVE_SINGLE_ASR_AUDIO_PATH, "");
    }
}
