/*
 * Lazily loads AEC tuning properties from a fixed file path once per process and serves typed
 * lookups with caller-supplied defaults. getInt and getBoolean both go through getInstance, which
 * uses double-checked locking on a volatile instance, so the file is read at most once. If the
 * file cannot be opened, every lookup returns its default.
 */
package com.baidu.speech.aec.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AecProp {

    private static final String TAG = AecProp.class.getSimpleName();

    // 输入MIC每帧大小
    public static final String PROP_MIC_FRAME_SIZE_MS = "mic_frame_size_ms";

    // 回采REF每帧大小
    public static final String PROP_REF_FRAME_SIZE_MS = "ref_frame_size_ms";

    // 缓冲每帧大小
    public static final String PROP_BUF_FRAME_SIZE_MS = "buf_frame_size_ms";

    // 循环队列缓冲
    public static final String PROP_REF_OVERFLOW_MS = "ref_overflow_ms";

    // 调试开关
    public static final String PROP_DEBUG = "aec_debug";

    private static volatile AecProp mInstance = null;

    /**
     * Stays null when the file cannot be opened. If load fails partway, it holds whatever entries
     * were read before the failure.
     */
    private static Properties mAecProp = null;

    private AecProp() {
    }

    public static AecProp getInstance() {
        if (mInstance == null) {
            synchronized (AecProp.class) {
                if (mInstance == null) {
                    // mInstance is assigned after the file is loaded, so no thread gets the
                    // instance before its properties.
                    InputStream is = null;
                    try {
                        is = new FileInputStream("/sdcard/aec/aec_config.properties");

                        mAecProp = new Properties();
                        mAecProp.load(is);
                    } catch (IOException e) {
                        // A read failure is only printed, and the instance is still created below,
                        // so later calls never retry the file.
                        e.printStackTrace();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    mInstance = new AecProp();
                }
            }
        }
        return mInstance;
    }

    public static int getInt(String key, int defaultVal) {
        return getInstance().getIntInner(key, defaultVal);
    }

    private int getIntInner(String key, int defaultVal) {
        if (mAecProp == null) {
            return defaultVal;
        }

        // Passing the default as the fallback string makes a missing key round-trip, e.g.
        // getInt("mic_frame_size_ms", 10) with no entry gives "10" then 10. A present but
        // non-numeric value makes parseInt throw NumberFormatException.
        String strVal = mAecProp.getProperty(key, String.valueOf(defaultVal));
        return Integer.parseInt(strVal);
    }

    public static boolean getBoolean(String key, boolean defaultVal) {
        return getInstance().getBooleanInner(key, defaultVal);
    }

    private boolean getBooleanInner(String key, boolean defaultVal) {
        if (mAecProp == null) {
            return defaultVal;
        }

        // Boolean.parseBoolean yields true only for "true" in any case, so a value such as "yes"
        // or "1" reads as false.
        String strVal = mAecProp.getProperty(key, String.valueOf(defaultVal));
        return Boolean.parseBoolean(strVal);
    }
}
