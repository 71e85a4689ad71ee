/*
 * Accepts a string that begins with any of a set of prefixes, case-sensitively unless the
 * two-argument constructor turns that off.
 */
package com.baidu.speech.params;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ValidStrStartBean extends ValidBean {

    private boolean mIsCaseSensitive = true;
    private Set<String> mPrefixSet;

    public ValidStrStartBean(String...values) {
        mPrefixSet = new HashSet<>();
        mPrefixSet.addAll(Arrays.asList(values));
    }

    public ValidStrStartBean(boolean isCaseSensitive, String...values) {
        mIsCaseSensitive = isCaseSensitive;
        mPrefixSet = new HashSet<>();
        mPrefixSet.addAll(Arrays.asList(values));
    }

    @Override
    public String getType() {
        return ValidType.STRING_START.name();
    }

    /**
     * Non-strings become the empty string, which matches only an empty prefix. Without case
     * sensitivity both sides are lowercased before startsWith, so with prefix "http" the value
     * "HTTPS_X" passes; under the default it fails. Set order does not change the result, since
     * any match returns true.
     */
    @Override
    public boolean isValid(Object obj) {
        if (obj == null) {
            return false;
        }
        String str = safeToString(obj);
        for (String itemStr : mPrefixSet) {
            if (!mIsCaseSensitive) {
                itemStr = itemStr.toLowerCase();
                str = str.toLowerCase();
            }
            if (str.startsWith(itemStr)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "ValidStrStartBean{" +
                "mIsCaseSensitive=" + mIsCaseSensitive +
                ", mPrefixSet=" + mPrefixSet +
                '}';
    }
}
