/*
 * Stand-in for the speech SDK's native library libBaiduSpeechSDK.so, loaded by
 * BDSSDKLoader.loadLibraries (and by AudioCodecFactory, HPFProcessJni). It holds the natives of:
 * - ResampleManager: the speex resampler of libspeexdsp;
 * - BDSSDKLoader init/uninit/reset/run: the AGC, which passes the microphone through;
 * - HPFProcessJni: a first-order high-pass filter (about 100 Hz at 16 kHz);
 * - AnalysisInterceptor: appends its records, one line each, to asrwp_records.txt in the given
 *   directory, and sends them through AnalysisUpload.dataCallBack;
 * - TraceManager: appends the TTS trace records to trace_<package>.txt in the given directory,
 *   starting the file again once it passes the size limit;
 * - WebsocketCallBack: hands each WebSocket event to the core stand-in whose handle it carries.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <speex/speex_resampler.h>

/* ResampleManager: one handle per channel, the speex resampler state. */

JNIEXPORT jlong JNICALL Java_com_baidu_speech_utils_ResampleManager_init(JNIEnv *env, jclass c,
        jint inRate, jint outRate) {
    int err = 0;
    SpeexResamplerState *st = speex_resampler_init(1, inRate, outRate,
            SPEEX_RESAMPLER_QUALITY_DEFAULT, &err);
    return err == RESAMPLER_ERR_SUCCESS ? (jlong) (intptr_t) st : 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_utils_ResampleManager_reset(JNIEnv *env, jclass c,
        jlong h) {
    return speex_resampler_reset_mem((SpeexResamplerState *) (intptr_t) h);
}

/* Returns the number of output samples written. */
JNIEXPORT jint JNICALL Java_com_baidu_speech_utils_ResampleManager_process(JNIEnv *env, jclass c,
        jlong h, jshortArray in, jshortArray out, jint inLen, jint outLen) {
    spx_uint32_t n_in = inLen, n_out = outLen;
    jshort *pin = (*env)->GetShortArrayElements(env, in, NULL);
    jshort *pout = (*env)->GetShortArrayElements(env, out, NULL);
    speex_resampler_process_int((SpeexResamplerState *) (intptr_t) h, 0, pin, &n_in, pout, &n_out);
    (*env)->ReleaseShortArrayElements(env, in, pin, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, out, pout, 0);
    return (jint) n_out;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_utils_ResampleManager_uninit(JNIEnv *env, jclass c,
        jlong h) {
    speex_resampler_destroy((SpeexResamplerState *) (intptr_t) h);
    return 0;
}

/* BDSSDKLoader AGC: the output is the microphone input. */

JNIEXPORT jint JNICALL Java_com_baidu_speech_core_BDSSDKLoader_init(JNIEnv *env, jclass c) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_core_BDSSDKLoader_uninit(JNIEnv *env, jclass c) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_core_BDSSDKLoader_reset(JNIEnv *env, jclass c) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_core_BDSSDKLoader_run(JNIEnv *env, jclass c,
        jshortArray mic, jshortArray ref, jshortArray out) {
    jsize n = (*env)->GetArrayLength(env, mic), m = (*env)->GetArrayLength(env, out);
    jshort *p = (*env)->GetShortArrayElements(env, mic, NULL);
    (*env)->SetShortArrayRegion(env, out, 0, n < m ? n : m, p);
    (*env)->ReleaseShortArrayElements(env, mic, p, JNI_ABORT);
    return 0;
}

/* HPFProcessJni: y[n] = x[n] - x[n-1] + a * y[n-1], filtered in place. */

static float hpf_x, hpf_y;

JNIEXPORT jint JNICALL Java_com_baidu_speech_easr_HPFProcessJni_HPFInit(JNIEnv *env, jclass c) {
    hpf_x = hpf_y = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_easr_HPFProcessJni_HPFReset(JNIEnv *env, jclass c) {
    hpf_x = hpf_y = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_easr_HPFProcessJni_HPFProcess(JNIEnv *env, jclass c,
        jshortArray data, jint len) {
    jshort *p = (*env)->GetShortArrayElements(env, data, NULL);
    for (jint i = 0; i < len; i++) {
        float x = p[i];
        hpf_y = x - hpf_x + 0.96f * hpf_y;
        hpf_x = x;
        p[i] = (jshort) (hpf_y > 32767 ? 32767 : hpf_y < -32768 ? -32768 : hpf_y);
    }
    (*env)->ReleaseShortArrayElements(env, data, p, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_easr_HPFProcessJni_HPFUninit(JNIEnv *env, jclass c) {
    return 0;
}

/* Appends the string as one line to f. */
static void write_line(JNIEnv *env, FILE *f, jint netType, jstring s) {
    const char *t = (*env)->GetStringUTFChars(env, s, NULL);
    if (netType >= 0) {
        fprintf(f, "%d\t", netType);
    }
    fprintf(f, "%s\n", t);
    fflush(f);
    (*env)->ReleaseStringUTFChars(env, s, t);
}

static FILE *open_in(JNIEnv *env, jstring dir, const char *name, char *path, size_t size) {
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(path, size, "%s/%s", d, name);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    return fopen(path, "a");
}

/*
 * AnalysisInterceptor: records, each after its net type, go to the file while saving is on, up
 * to maxSaveFile records; a log head is written only when given as a record (setLogHead2). Each
 * record written is sent, with those not sent yet, through AnalysisUpload.dataCallBack(type,
 * data, length, last): data is the type byte, the records' length (4 bytes, little-endian) and
 * the records, one a line. Unless the answer is 2 (sent) they wait for the next record.
 */

static FILE *analysis_file;
static int analysis_left;
static char *analysis_unsent;
static size_t analysis_unsent_len;

static void analysis_send(JNIEnv *env, jint type, jstring item) {
    const char *t = (*env)->GetStringUTFChars(env, item, NULL);
    size_t n = strlen(t);
    char *grown = realloc(analysis_unsent, analysis_unsent_len + n + 1);
    if (grown != NULL) {
        analysis_unsent = grown;
        memcpy(analysis_unsent + analysis_unsent_len, t, n);
        analysis_unsent_len += n;
        analysis_unsent[analysis_unsent_len++] = '\n';
    }
    (*env)->ReleaseStringUTFChars(env, item, t);
    jclass c = (*env)->FindClass(env, "com/baidu/speech/utils/analysis/AnalysisUpload");
    if (c == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jobject upload = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c,
            "getInstance", "()Lcom/baidu/speech/utils/analysis/AnalysisUpload;"));
    jmethodID callback = (*env)->GetMethodID(env, c, "dataCallBack", "(I[BIZ)I");
    jsize len = (jsize) analysis_unsent_len;
    jbyte head[5] = {(jbyte) type, (jbyte) len, (jbyte) (len >> 8), (jbyte) (len >> 16), (jbyte) (len >> 24)};
    jbyteArray data = (*env)->NewByteArray(env, 5 + len);
    (*env)->SetByteArrayRegion(env, data, 0, 5, head);
    (*env)->SetByteArrayRegion(env, data, 5, len, (jbyte *) analysis_unsent);
    if ((*env)->CallIntMethod(env, upload, callback, type, data, 5 + len, JNI_TRUE) == 2) {
        analysis_unsent_len = 0;
    }
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, data);
    (*env)->DeleteLocalRef(env, upload);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL Java_com_baidu_speech_utils_analysis_AnalysisInterceptor_initLocalAsrWpData(
        JNIEnv *env, jobject o, jstring dir, jint maxSaveFile, jboolean asr, jboolean wp,
        jboolean tts, jboolean energy, jboolean net, jboolean saveFile) {
    char path[4096];
    if (analysis_file == NULL && saveFile) {
        analysis_file = open_in(env, dir, "asrwp_records.txt", path, sizeof(path));
    }
    analysis_left = maxSaveFile;
}

JNIEXPORT void JNICALL Java_com_baidu_speech_utils_analysis_AnalysisInterceptor_writeLocalFile(
        JNIEnv *env, jobject o, jstring item, jint len, jint netType) {
    if (analysis_file != NULL && analysis_left > 0) {
        analysis_left--;
        write_line(env, analysis_file, netType, item);
        analysis_send(env, netType, item);
    }
}

JNIEXPORT void JNICALL Java_com_baidu_speech_utils_analysis_AnalysisInterceptor_setLogHead(
        JNIEnv *env, jobject o, jint netType) {
}

JNIEXPORT void JNICALL Java_com_baidu_speech_utils_analysis_AnalysisInterceptor_setLogHead2(
        JNIEnv *env, jobject o, jstring item, jint len, jint netType) {
    if (analysis_file != NULL) {
        write_line(env, analysis_file, netType, item);
    }
}

JNIEXPORT void JNICALL Java_com_baidu_speech_utils_analysis_AnalysisInterceptor_stopData(
        JNIEnv *env, jobject o) {
    if (analysis_file != NULL) {
        fclose(analysis_file);
        analysis_file = NULL;
    }
}

/* TraceManager */

static FILE *trace_file;
static char trace_path[4096];
static long trace_max;

JNIEXPORT jint JNICALL Java_com_baidu_speech_utils_analysis_TraceManager_initTrace(JNIEnv *env,
        jobject o, jstring dir, jint maxFileSize, jint intervalTime, jboolean enable, jstring pkg) {
    char name[512];
    const char *p = (*env)->GetStringUTFChars(env, pkg, NULL);
    snprintf(name, sizeof(name), "trace_%s.txt", p);
    (*env)->ReleaseStringUTFChars(env, pkg, p);
    if (trace_file != NULL) {
        fclose(trace_file);
    }
    trace_max = maxFileSize;
    trace_file = enable ? open_in(env, dir, name, trace_path, sizeof(trace_path)) : NULL;
    return trace_file != NULL || !enable ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_baidu_speech_utils_analysis_TraceManager_uninitTrace(JNIEnv *env,
        jobject o) {
    if (trace_file != NULL) {
        fclose(trace_file);
        trace_file = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_baidu_speech_utils_analysis_TraceManager_updateTrace(JNIEnv *env,
        jobject o, jboolean uploadSwitch) {
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_utils_analysis_TraceManager_writeTtsTraceRecord(
        JNIEnv *env, jobject o, jstring json) {
    struct stat st;
    if (trace_file == NULL) {
        return -1;
    }
    if (stat(trace_path, &st) == 0 && st.st_size >= trace_max) {
        trace_file = freopen(trace_path, "w", trace_file);
        if (trace_file == NULL) {
            return -1;
        }
    }
    write_line(env, trace_file, -1, json);
    return 0;
}

/* WebsocketCallBack.wsCallback: the WebSocket listeners hand their events back to the core that
 * opened the socket; the core stand-ins (Java) keep their handles, so the call goes on to
 * CoreStandIn.onWebsocket(handle, type, response). Handle 0 is a socket no core owns any more. */
JNIEXPORT void JNICALL Java_com_baidu_speech_core_WebsocketCallBack_wsCallback(JNIEnv *env, jclass c,
        jlong handle, jint type, jobject response) {
    if (handle == 0) {
        return;
    }
    jclass cores = (*env)->FindClass(env, "com/baidu/speech/core/CoreStandIn");
    if (cores == NULL) {
        return; /* ClassNotFoundException pending: no core stand-in is linked. */
    }
    jmethodID on = (*env)->GetStaticMethodID(env, cores, "onWebsocket",
            "(JILcom/baidu/speech/core/BDSHTTPResponse;)V");
    if (on != NULL) {
        (*env)->CallStaticVoidMethod(env, cores, on, handle, type, response);
    }
}
