/*
 * Plain data holder for a speech configuration. It carries version and product strings, a table
 * id, a group of named mode maps with untyped values, and a list of per-pid entries that carry the
 * same kinds of mode map.
 */
package com.baidu.speech.params;

public class ParamsBean {

    // 其值为none ，提供确定默认值
    public static final String INVALID_STR_VALUE = "none";
    /**
     * Sentinels for ints and doubles that were not supplied, in the same role as the string
     * sentinel above.
     */
    public static final int INVALID_INT_VALUE = -10000;
    public static final double INVALID_DOUBLE_VALUE = -10000D;

    public String version;
    public String product;
    public int configTableId = -1;
    public java.util.List<VocationalDTO> vocational;
    public java.util.Map<String, Object> sdk_config_mode;
    public java.util.Map<String, Object> sdk_asr_mode;
    public java.util.Map<String, Object> sdk_wakeup_mode;
    public java.util.Map<String, Object> audioproxy_mode;
    public java.util.Map<String, Object> aec_mode;
    public java.util.Map<String, Object> vad_mode;
    public java.util.Map<String, Object> wakeup_mode;
    public java.util.Map<String, Object> easr_mode;

    /**
     * Entry in the vocational list, holding a pid, an is_valid flag and the outer bean's mode maps
     * except sdk_config_mode; both ints default to 0.
     */
    public static class VocationalDTO {
        public int is_valid = 0;
        public int pid = 0;
        public java.util.Map<String, Object> sdk_asr_mode;
        public java.util.Map<String, Object> sdk_wakeup_mode;
        public java.util.Map<String, Object> audioproxy_mode;
        public java.util.Map<String, Object> aec_mode;
        public java.util.Map<String, Object> vad_mode;
        public java.util.Map<String, Object> wakeup_mode;
        public java.util.Map<String, Object> easr_mode;
    }

    public void parseFromJson() {

    }


    public String toJsonString() {
        return "";
    }

    @Override
    public String toString() {
        // Prints every top-level field; entries of vocational print with Object's default
        // toString, since VocationalDTO does not override it.
        return "ParamsBean{" +
                "version='" + version + '\'' +
                ", product='" + product + '\'' +
                ", configTableId=" + configTableId +
                ", vocational=" + vocational +
                ", sdk_config_mode=" + sdk_config_mode +
                ", sdk_asr_mode=" + sdk_asr_mode +
                ", sdk_wakeup_mode=" + sdk_wakeup_mode +
                ", audioproxy_mode=" + audioproxy_mode +
                ", aec_mode=" + aec_mode +
                ", vad_mode=" + vad_mode +
                ", wakeup_mode=" + wakeup_mode +
                ", easr_mode=" + easr_mode +
                '}';
    }
}
