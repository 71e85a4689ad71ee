/*
 * Stand-in for the audio processing library libbdSPILAudioProc.so (ProcessAudio). run passes the
 * audio through; getSnr gives, in dB, the energy of the first signal over the energy of its
 * difference from the second.
 */
#include <jni.h>
#include <math.h>

JNIEXPORT jint JNICALL Java_com_baidu_speech_process_ProcessAudio_run(JNIEnv *env, jclass c,
        jshortArray audio, jshortArray ref, jshortArray out, jshortArray accel) {
    jsize n = (*env)->GetArrayLength(env, audio), m = (*env)->GetArrayLength(env, out);
    jshort *p = (*env)->GetShortArrayElements(env, audio, NULL);
    (*env)->SetShortArrayRegion(env, out, 0, n < m ? n : m, p);
    (*env)->ReleaseShortArrayElements(env, audio, p, JNI_ABORT);
    return 0;
}

JNIEXPORT jfloat JNICALL Java_com_baidu_speech_process_ProcessAudio_getSnr(JNIEnv *env, jclass c,
        jshortArray d1, jshortArray d2) {
    jsize n = (*env)->GetArrayLength(env, d1), m = (*env)->GetArrayLength(env, d2);
    jshort *a = (*env)->GetShortArrayElements(env, d1, NULL);
    jshort *b = (*env)->GetShortArrayElements(env, d2, NULL);
    double s = 1e-9, d = 1e-9;
    for (jsize i = 0; i < n && i < m; i++) {
        s += (double) a[i] * a[i];
        d += (double) (a[i] - b[i]) * (a[i] - b[i]);
    }
    (*env)->ReleaseShortArrayElements(env, d1, a, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, d2, b, JNI_ABORT);
    return (jfloat) (10 * log10(s / d));
}
