/*
 * JNI bindings for the native library "bdspilevad". The static initializer loads the library
 * before any native method can run. It first goes through NativeRuntime by reflection and falls
 * back to System.loadLibrary if that path throws. Every native method is static synchronized, so
 * all calls serialize on the EvadJni class lock.
 */
package com.baidu.speech.process;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EvadJni {

    static {
        // NativeRuntime is tried first, then the system loader, as ProcessAudio does.
        try {
            // An UnsatisfiedLinkError raised inside the reflected loadLibrary arrives wrapped in
            // InvocationTargetException, so it also falls through to the system loader.
            loadFromNativeRuntime();
        } catch (Exception e) {
            // A failure here throws an Error that is not caught, so EvadJni fails to initialize.
            System.loadLibrary("bdspilevad");
        }
    }

    public synchronized static native int init();
    public synchronized static native int clear();
    public synchronized static native int release();
    public synchronized static native int core(float[] result, int length);
    public synchronized static native int podLeftVad();
    public synchronized static native int podRightVad();
    public synchronized static native float getInfoVersion();
    public synchronized static native void getTwsUnpack(float[] dst, int type);

    private static void loadFromNativeRuntime() 
        throws ClassNotFoundException, NoSuchMethodException,
               InvocationTargetException,
               IllegalAccessException {
        Class<?> nativeRuntime = Class.forName("com.baidu.platform.base.NativeRuntime");
        Method create = nativeRuntime.getDeclaredMethod("create");
        // create is invoked with a null receiver, so it is called as a static factory.
        Object runTime = create.invoke(null);
        Method loadLibrary = nativeRuntime.getDeclaredMethod("loadLibrary", String.class);
        loadLibrary.invoke(runTime, "bdspilevad");
    }
}
