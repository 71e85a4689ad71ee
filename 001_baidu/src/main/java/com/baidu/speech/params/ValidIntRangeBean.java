/*
 * Accepts a value whose int conversion lies within inclusive int bounds.
 */
package com.baidu.speech.params;

import com.baidu.speech.utils.LogUtil;

public class ValidIntRangeBean extends ValidBean {

    private int mStartValue;
    private int mEndValue;

    public ValidIntRangeBean(int startValue, int endValue) {
        mStartValue = startValue;
        mEndValue = endValue;
    }

    @Override
    public String getType() {
        return ValidType.NUM_RANGE.name();
    }

    @Override
    public boolean isValid(Object obj) {
        // Null is not rejected up front; like an unparsable value it converts to -100000. With
        // bounds 1 and 6240 it therefore fails, as do 0 and 6241, while 6240.9 truncates to 6240
        // and passes.
        int val = safeToInt(obj);
        LogUtil.d(TAG, "source value: " + obj + ", cast val: " + val);
        return val >= mStartValue && val <= mEndValue;
    }

    @Override
    public String toString() {
        return "ValidIntRangeBean{" +
                "mStartValue=" + mStartValue +
                ", mEndValue=" + mEndValue +
                '}';
    }
}
