package com.baidu.speech.core;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * Loads the SDK's native library and hands out the native cores (event post, recognition,
 * wake-up, upload) by type. A core of type T is the class com.baidu.speech.core.T that the linked
 * library brings; a type it doesn't bring answers null, and its manager answers its commands with
 * error events.
 */
public class BDSSDKLoader {

    /**
     * System.mapLibraryName turns this into libBaiduSpeechSDK.so on Android.
     */
    private static final String LIBRARY_NAME = "BaiduSpeechSDK";

    private static String sSoCustomPath;
    /**
     * Read and written only inside the synchronized loadLibraries.
     */
    private static boolean sLoaded;

    /** A native core instance: takes command messages and reports events to its listener. */
    public interface BDSSDKInterface {
        boolean instanceInitialized();

        void setListener(BDSCoreEventListener listener);

        /** Returns 0 when the message was accepted. */
        int postMessage(BDSMessage message);
    }

    public interface BDSCoreEventListener {
        void receiveCoreEvent(BDSMessage event, BDSSDKInterface fromCoreInstance);
    }

    /** Automatic gain control of the library: -1 from init asks for uninit and a second init. */
    public static native int init();

    public static native int uninit();

    public static native int reset();

    /** Processes one block of mic samples (with its reference) into out. */
    public static native int run(short[] mic, short[] ref, short[] out);

    /** A folder holding the native library, used instead of the system library path. */
    public static void setSoCustomPath(String path) {
        sSoCustomPath = path;
    }

    /** Loads the library once, from the custom folder when one is set; throws if it is missing. */
    public static synchronized void loadLibraries() {
        // Later calls return at once, so a custom path set after the first load has no effect.
        if (sLoaded) {
            return;
        }
        if (!TextUtils.isEmpty(sSoCustomPath)) {
            // System.load needs an absolute path, for example <folder>/libBaiduSpeechSDK.so.
            System.load(new File(sSoCustomPath, System.mapLibraryName(LIBRARY_NAME)).getAbsolutePath());
        } else {
            System.loadLibrary(LIBRARY_NAME);
        }
        // Set only after a successful load, so a load that threw UnsatisfiedLinkError is tried
        // again on the next call.
        sLoaded = true;
    }

    /** Returns a new core of the given type, or null when that core is not linked. */
    public static BDSSDKInterface getSDKObjectForSDKType(String type, Context context) {
        try {
            // A missing class, no (Context) constructor, or a throwing constructor all end in
            // ReflectiveOperationException and so in null.
            return (BDSSDKInterface) Class.forName(BDSSDKLoader.class.getPackage().getName() + "." + type)
                    .getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
