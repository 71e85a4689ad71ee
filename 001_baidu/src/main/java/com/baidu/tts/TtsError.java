package com.baidu.tts;

/**
 * An error with its kind and, where one is known, the detail of the cause (a server's code and
 * message, a file name). Null stands for success wherever a TtsError is returned.
 */
public class TtsError {

    /**
     * errorEnum is null only for an instance made by the no-argument constructor; getCode then
     * gives 0 and getDescription an empty string.
     */
    private TtsErrorEnum errorEnum;
    private int detailCode;
    private String detailMessage;

    public TtsError() {
    }

    public TtsError(TtsErrorEnum errorEnum, int detailCode, String detailMessage) {
        this.errorEnum = errorEnum;
        this.detailCode = detailCode;
        this.detailMessage = detailMessage;
    }

    public TtsErrorEnum getErrorEnum() {
        return errorEnum;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getDetailMessage() {
        return detailMessage;
    }

    /**
     * The code reported to the listener: the kind's code.
     */
    public int getCode() {
        return errorEnum == null ? 0 : errorEnum.getCode();
    }

    /**
     * The kind's description, followed by the detail message when there is one.
     */
    public String getDescription() {
        // An empty detail message counts as none, e.g. "text is empty" rather than "text is empty
        // ()".
        String description = errorEnum == null ? "" : errorEnum.getDescription();
        return detailMessage == null || detailMessage.isEmpty() ? description
                : description + " (" + detailMessage + ")";
    }

    @Override
    public String toString() {
        return getCode() + " " + getDescription();
    }
}
