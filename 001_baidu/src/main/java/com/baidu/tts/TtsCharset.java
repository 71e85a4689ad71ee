package com.baidu.tts;

/**
 * Charsets the SDK measures and encodes text in.
 */
public enum TtsCharset {
    /**
     * Each constant keeps its standard Java charset name, which String.getBytes and
     * Charset.forName accept.
     */
    GBK("GBK"),
    UTF8("UTF-8");

    private final String charsetName;

    TtsCharset(String charsetName) {
        this.charsetName = charsetName;
    }

    public String getCharsetName() {
        return charsetName;
    }
}
