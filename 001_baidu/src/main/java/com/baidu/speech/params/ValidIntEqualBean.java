/*
 * Accepts a value whose int conversion is one of a fixed set of integers.
 */
package com.baidu.speech.params;

import com.baidu.speech.utils.LogUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ValidIntEqualBean extends ValidBean {

    private Set<Integer> mValidSet;

    public ValidIntEqualBean(Integer...values) {
        mValidSet = new HashSet<>();
        mValidSet.addAll(Arrays.asList(values));
    }

    @Override
    public String getType() {
        return ValidType.OBJECT_EQUAL.name();
    }

    @Override
    public boolean isValid(Object obj) {
        // Null or an empty set rejects outright. Fractions truncate first, so with the set {-1, 3}
        // both 3.7 and "3" pass, while "3.7" becomes -100000 and fails.
        if (obj == null || mValidSet.isEmpty()) {
            return false;
        }
        int val = safeToInt(obj);
        LogUtil.d(TAG, "source value: " + obj + ", cast val: " + val);
        return mValidSet.contains(val);
    }

    @Override
    public String toString() {
        return "ValidObjEqualBean{" +
                "mValidSet=" + mValidSet +
                '}';
    }
}
