/*
 * Stand-in for the echo canceller's JNI library libBaiduSpeechAEC.so (AECJni), loaded by AECJni
 * after libhouyi_aec.so. It passes the microphone through to both outputs, reports zero energy,
 * and selects, of two microphones, the one whose frame has more energy.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    int log_level;
} aec_t;

static aec_t *aec(jlong h) {
    return (aec_t *) (intptr_t) h;
}

JNIEXPORT jlong JNICALL Java_com_baidu_speech_aec_AECJni_init(JNIEnv *env, jclass c, jstring model,
        jint paraSet, jint selectMode, jboolean fourMic, jboolean record) {
    aec_t *a = calloc(1, sizeof(aec_t));
    a->log_level = 1;
    return (jlong) (intptr_t) a;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_aec_AECJni_setLogLevel(JNIEnv *env, jclass c,
        jlong h, jint level) {
    aec(h)->log_level = level;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_aec_AECJni_getLogLevel(JNIEnv *env, jclass c,
        jlong h) {
    return aec(h)->log_level;
}

static void zero_energy(JNIEnv *env, jfloatArray energy) {
    jsize n = (*env)->GetArrayLength(env, energy);
    jfloat *e = (*env)->GetFloatArrayElements(env, energy, NULL);
    for (jsize i = 0; i < n; i++) {
        e[i] = 0;
    }
    (*env)->ReleaseFloatArrayElements(env, energy, e, 0);
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_aec_AECJni_resetEnergyInfo(JNIEnv *env, jclass c,
        jlong h, jfloatArray energy) {
    zero_energy(env, energy);
    return 0;
}

/* The microphone goes unchanged to the linear (wake-up) and the model (recognition) output. */
JNIEXPORT jint JNICALL Java_com_baidu_speech_aec_AECJni_process(JNIEnv *env, jclass c, jlong h,
        jshortArray mic, jshortArray ref, jshortArray outLinear, jshortArray outModel,
        jint frameSize, jfloatArray energy, jint ttsIndex, jint audioFeature) {
    jsize n = (*env)->GetArrayLength(env, mic), m = (*env)->GetArrayLength(env, outLinear);
    jshort *p = (*env)->GetShortArrayElements(env, mic, NULL);
    (*env)->SetShortArrayRegion(env, outLinear, 0, n < m ? n : m, p);
    (*env)->SetShortArrayRegion(env, outModel, 0, n < m ? n : m, p);
    (*env)->ReleaseShortArrayElements(env, mic, p, JNI_ABORT);
    zero_energy(env, energy);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_aec_AECJni_free(JNIEnv *env, jclass c, jlong h) {
    free(aec(h));
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_baidu_speech_aec_AECJni_selectInit(JNIEnv *env, jclass c) {
    return (jlong) (intptr_t) calloc(1, sizeof(aec_t));
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_aec_AECJni_selectFree(JNIEnv *env, jclass c,
        jlong h) {
    free(aec(h));
    return 0;
}

static double energy_of(JNIEnv *env, jshortArray a, jsize n) {
    double e = 0;
    jshort *p = (*env)->GetShortArrayElements(env, a, NULL);
    for (jsize i = 0; i < n; i++) {
        e += (double) p[i] * p[i];
    }
    (*env)->ReleaseShortArrayElements(env, a, p, JNI_ABORT);
    return e;
}

/* outSelMic[0] is 0 for the first microphone, -1 for the second; out gets the chosen frame. */
JNIEXPORT jint JNICALL Java_com_baidu_speech_aec_AECJni_selectProcess(JNIEnv *env, jclass c,
        jlong h, jshortArray mic0, jshortArray mic1, jshortArray ref, jintArray outSelMic,
        jint curMic, jint lenBytes, jint refLenBytes, jshortArray out) {
    jsize n = (*env)->GetArrayLength(env, mic0), m = (*env)->GetArrayLength(env, out);
    jint sel = energy_of(env, mic0, n) >= energy_of(env, mic1, n) ? 0 : -1;
    jshort *p = (*env)->GetShortArrayElements(env, sel == 0 ? mic0 : mic1, NULL);
    (*env)->SetShortArrayRegion(env, out, 0, n < m ? n : m, p);
    (*env)->ReleaseShortArrayElements(env, sel == 0 ? mic0 : mic1, p, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, outSelMic, 0, 1, &sel);
    return 0;
}
