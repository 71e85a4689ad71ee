/*
 * Parses the integer after the first underscore of a string and falls back to 1 when nothing can
 * be parsed.
 */
package com.baidu.speech.utils;

import android.text.TextUtils;

public class StringUtil {

    /**
     * 获得sn中第一个下划线之后的序号，无法解析时返回1
     */
    public static int getIndexBySn(String sn) {

        int index = 1;
        if ( TextUtils.isEmpty(sn) ) {
            return index;
        }

        int len = sn.length();
        int pos = sn.indexOf('_');
        // The underscore must be neither first nor last. "abc_12" gives 12, while "_5" and
        // "abc_1_2" fail and return 1.
        if ( pos > 0 && pos+1 < len ) {
            String strIndex = sn.substring(pos+1, len);
            try {
                index = Integer.parseInt(strIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return index;
    }


}
