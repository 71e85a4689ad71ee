/*
 * Static JNI entry points into native audio processing: run takes source, reference, output and
 * acceleration buffers, and getSnr compares two buffers. The static initializer loads "bdspilaec"
 * through reflection on NativeRuntime. If that throws, it loads "bdSPILAudioProc" through
 * System.loadLibrary instead. The private constructor keeps the class static-only.
 */
package com.baidu.speech.process;

import com.baidu.speech.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProcessAudio {
	
	static {
		// This outer catch handles only Exception, so an UnsatisfiedLinkError from
		// System.loadLibrary still escapes the initializer.
		try {
			synchronized (ProcessAudio.class) {
				try {
					loadFromNativeRuntime();
					LogUtil.i("ProcessAudio", "load so for hox fix");
				} catch (Exception e) {
					LogUtil.i("ProcessAudio", "load so through system");
					System.loadLibrary("bdSPILAudioProc");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * spi aec adapter
	 * @param audio  audio source
	 * @param audioRef  audio reference
	 * @param audioOut  audio output
	 * @param acceleration
	 */
	public native synchronized static int run(short[] audio,
											  short[] audioRef,
											  short[] audioOut,
											  short[] acceleration);
	/**
	 * Shares the class lock with run, so the two natives never execute concurrently.
	 */
	public native synchronized static float getSnr(short[] d1,
												   short[] d2);
	// 避免被实例化
	private ProcessAudio() {
	}
	
	private static void loadFromNativeRuntime()
			throws ClassNotFoundException, NoSuchMethodException,
			InvocationTargetException, IllegalAccessException {
		Class<?> nativeRuntime =
		  Class.forName("com.baidu.platform.base.NativeRuntime");
		Method create = nativeRuntime.getDeclaredMethod("create");
		Object runTime = create.invoke(null);
		Method loadLibrary =
		 nativeRuntime.getDeclaredMethod("loadLibrary", String.class);
		// The NativeRuntime path loads a different library name than the System.loadLibrary
		// fallback.
		loadLibrary.invoke(runTime, "bdspilaec");
	}
}
