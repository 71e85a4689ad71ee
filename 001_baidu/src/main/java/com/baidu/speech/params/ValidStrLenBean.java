/*
 * Accepts a string whose length lies within inclusive bounds.
 */
package com.baidu.speech.params;

public class ValidStrLenBean extends ValidBean {

    private int mMinLen;
    private int mMaxLen;

    public ValidStrLenBean(int min, int max) {
        mMinLen = min;
        mMaxLen = max;
    }

    @Override
    public String getType() {
        return ValidType.STRING_LENGTH.name();
    }

    @Override
    public boolean isValid(Object obj) {
        // Null fails, but a non-string such as 12345 converts to the empty string, so it passes
        // only when the minimum length is 0.
        if (obj == null) {
            return false;
        }
        String val = safeToString(obj);
        return val.length() >= mMinLen && val.length() <= mMaxLen;
    }

    @Override
    public String toString() {
        return "ValidStrLenBean{" +
                "mMinLen=" + mMinLen +
                ", mMaxLen=" + mMaxLen +
                '}';
    }
}
