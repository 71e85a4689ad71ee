/*
 * Base for the parameter validation rules. Each subclass reports a check type and implements
 * isValid, using the protected converters here to turn an untyped value into an int, float or
 * string before comparing. Conversion failures never throw; they yield fixed sentinel values that
 * subclasses then test like any other value.
 */
package com.baidu.speech.params;

import com.baidu.speech.utils.LogUtil;

public abstract class ValidBean {

    protected static final String TAG = ValidBean.class.getSimpleName();

    /**
     * Kinds of check a rule reports through getType; the subclasses shown use OBJECT_EQUAL,
     * NUM_RANGE, STRING_START and STRING_LENGTH.
     */
    enum ValidType {
        /**
         * 对象相等判断校验类型
         */
        OBJECT_EQUAL,
        /**
         * 数字范围区间校验类型
         */
        NUM_RANGE,
        /**
         * 字符串开头校验类型
         */
        STRING_START,
        /**
         * 字符串结尾校验类型
         */
        STRING_END,
        /**
         * 字符串包含字符校验类型
         */
        STRING_CONTAIN,
        /**
         * 字符串长度校验类型
         */
        STRING_LENGTH,
        /**
         * 正则契合校验类型
         */
        REG_MATCH,
    }

    /**
     * 校验的类型
     * 可以是字符串也可以是枚举类型
     *
     * @return 验证的类型
     */
    public abstract String getType();

    /**
     * 传入的值是否是有效值
     *
     * @param obj 传入的值
     * @return true 有效值，false 无效值
     */
    public abstract boolean isValid(Object obj);

    /**
     * 获取描述
     *
     * @return 校验规则描述
     */
    public String getDesc() {
        // Falls back to toString, which each subclass overrides to print its bounds or its value
        // set.
        return toString();
    }

    /**
     * 将对象转为 int 类型数据
     *
     * @param obj 对象
     * @return int 类型
     */
    protected int safeToInt(Object obj) {
        // Null, unsupported types and unparsable strings such as "3.0" give -100000. Fractions
        // truncate toward zero (3.9 becomes 3, -3.9 becomes -3), and a Long outside the int range
        // keeps only its low 32 bits.
        int ret = -100000;
        if (obj instanceof Integer) {
            ret = (Integer) obj;
        } else if (obj instanceof Double) {
            ret = ((Double) obj).intValue();
        } else if (obj instanceof Float) {
            ret = ((Float) obj).intValue();
        } else if (obj instanceof Long) {
            ret = ((Long) obj).intValue();
        } else if (obj instanceof String) {
            try {
                ret = Integer.parseInt((String) obj);
            } catch (Exception e) {
                LogUtil.e(TAG, "safeToInt error: " + e.getMessage() + ", value: " + obj);
            }
        }
        return ret;
    }

    /**
     * 将对象转为 float 类型数据
     *
     * @param obj 对象
     * @return float 类型
     */
    protected float safeToFloat(Object obj) {
        // Uses -100000F for the same failure cases; unlike safeToInt, a string such as "3.5"
        // parses.
        float ret = -100000F;
        if (obj instanceof Float) {
            ret = (Float) obj;
        } else if (obj instanceof Integer) {
            ret = ((Integer) obj).floatValue();
        } else if (obj instanceof Double) {
            ret = ((Double) obj).floatValue();
        } else if (obj instanceof Long) {
            ret = ((Long) obj).floatValue();
        } else if (obj instanceof String) {
            try {
                ret = Float.parseFloat((String) obj);
            } catch (Exception e) {
                LogUtil.e(TAG, "safeToFloat error: " + e.getMessage() + ", value: " + obj);
            }
        }
        return ret;
    }

    /**
     * 将对象转为 String 类型数据
     *
     * @param obj 对象
     * @return String 类型
     */
    protected String safeToString(Object obj) {
        // Non-string values, including numbers and null, become the empty string rather than their
        // text.
        String ret = "";
        if (obj instanceof String) {
            ret = (String) obj;
        }
        return ret;
    }
}
