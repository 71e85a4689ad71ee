/*
 * Accepts a value whose float conversion lies within inclusive int bounds.
 */
package com.baidu.speech.params;

import com.baidu.speech.utils.LogUtil;

public class ValidFloatRangeBean extends ValidBean {

    private int mStartValue;
    private int mEndValue;

    public ValidFloatRangeBean(int startValue, int endValue) {
        mStartValue = startValue;
        mEndValue = endValue;
    }

    @Override
    public String getType() {
        return ValidType.NUM_RANGE.name();
    }

    @Override
    public boolean isValid(Object obj) {
        // Null is rejected before conversion; other failures become -100000F, which passes only if
        // the bounds include it. With bounds 0 and 1, 0.5 and "1" pass, while 1.01 fails.
        if (obj == null) {
            return false;
        }
        float val = safeToFloat(obj);
        LogUtil.d(TAG, "source value: " + obj + ", cast val: " + val);
        return val >= mStartValue && val <= mEndValue;
    }

    @Override
    public String toString() {
        return "ValidFloatRangeBean{" +
                "mStartValue=" + mStartValue +
                ", mEndValue=" + mEndValue +
                '}';
    }
}
