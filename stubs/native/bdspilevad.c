/*
 * Stand-in for the two-pod voice activity detector libbdspilevad.so (EvadJni). core takes one
 * energy per pod; a pod is in speech while its energy is above four times its noise floor (the
 * lowest energy seen, rising slowly), and its VAD value counts the packets of that speech run
 * (0 in silence). getTwsUnpack splits a packed value into its low and high 16 bits.
 */
#include <jni.h>

typedef struct {
    float floor;
    int run;
} pod_t;

static pod_t pods[2];

static void pod_update(pod_t *p, float e) {
    p->floor = (p->floor <= 0 || e < p->floor) ? e : p->floor * 1.01f;
    p->run = e > 4 * p->floor ? p->run + 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_process_EvadJni_init(JNIEnv *env, jclass c) {
    pods[0] = pods[1] = (pod_t) {0, 0};
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_process_EvadJni_clear(JNIEnv *env, jclass c) {
    pods[0].run = pods[1].run = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_process_EvadJni_release(JNIEnv *env, jclass c) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_process_EvadJni_core(JNIEnv *env, jclass c,
        jfloatArray result, jint length) {
    jfloat e[2] = {0, 0};
    (*env)->GetFloatArrayRegion(env, result, 0, 2, e);
    pod_update(&pods[0], e[0]);
    pod_update(&pods[1], e[1]);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_process_EvadJni_podLeftVad(JNIEnv *env, jclass c) {
    return pods[0].run;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_process_EvadJni_podRightVad(JNIEnv *env, jclass c) {
    return pods[1].run;
}

JNIEXPORT jfloat JNICALL Java_com_baidu_speech_process_EvadJni_getInfoVersion(JNIEnv *env,
        jclass c) {
    return 1.0f;
}

JNIEXPORT void JNICALL Java_com_baidu_speech_process_EvadJni_getTwsUnpack(JNIEnv *env, jclass c,
        jfloatArray dst, jint packed) {
    jfloat v[2] = {(jfloat) (packed & 0xffff), (jfloat) ((packed >> 16) & 0xffff)};
    (*env)->SetFloatArrayRegion(env, dst, 0, 2, v);
}
