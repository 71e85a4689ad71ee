/*
 * Maps codec wire codes to codecs and looks up bitrate values by name. fromCode compares the code
 * against each constant and returns null when none matches, a null code included. Each codec
 * supplies its own bitrate list for getVoiceValue to search.
 */
package com.baidu.tts;

public enum AudioCodec {
    OPUS("2") {
        @Override
        public AudioBitrate[] getVoices() {
            return AudioBitrate.getOpusBitrates();
        }
    },
    PCM("4") {
        @Override
        public AudioBitrate[] getVoices() {
            return AudioBitrate.getPcmBitrates();
        }
    };
    
    private final String code;

    public static AudioCodec fromCode(String codeStr) {
        for (AudioCodec value : values()) {
            if (value.getCode().equals(codeStr)) {
                return value;
            }
        }
        return null;
    }

    public abstract AudioBitrate[] getVoices();

    public String getCode() {
        return this.code;
    }

    private AudioCodec(String codeStr) {
        this.code = codeStr;
    }

    /**
     * The name match ignores case. A name with no matching bitrate returns 0.0 instead of
     * throwing.
     */
    public double getVoiceValue(String content) {
        for (AudioBitrate ttsVoiceModel : getVoices()) {
            if (ttsVoiceModel.getName().equalsIgnoreCase(content)) {
                return ttsVoiceModel.getValue();
            }
        }
        return 0.0d;
    }
}
