/*
 * JNI part of com.bravatro.thanks.touch.lame: Encoder's native methods and Lame.log.
 * Each Encoder keeps its own lame_global_flags pointer as a jlong handle.
 */
#include <stdarg.h>
#include <stdint.h>
#include <jni.h>
#include <lame/lame.h>

/* Set by Lame.log; when off, LAME's messages are dropped instead of going to stderr. */
static int log_enabled = 0;

static void quiet(const char *format, va_list ap)
{
    (void) format;
    (void) ap;
}

JNIEXPORT void JNICALL
Java_com_bravatro_thanks_touch_lame_Lame_log(JNIEnv *env, jclass clazz, jboolean enable)
{
    log_enabled = enable ? 1 : 0;
}

JNIEXPORT jlong JNICALL
Java_com_bravatro_thanks_touch_lame_Encoder_nativeInit(JNIEnv *env, jclass clazz,
        jint inSampleRate, jint outChannels, jint outSampleRate, jint outBitrate, jint quality)
{
    lame_global_flags *gf = lame_init();
    if (gf == NULL) {
        return 0;
    }
    if (!log_enabled) {
        lame_set_errorf(gf, quiet);
        lame_set_debugf(gf, quiet);
        lame_set_msgf(gf, quiet);
    }
    /* num_channels is the input's; LAME then picks mono output for one channel. CBR is
       LAME's default (vbr_off), so brate is the constant bitrate. */
    lame_set_in_samplerate(gf, inSampleRate);
    lame_set_num_channels(gf, outChannels);
    lame_set_out_samplerate(gf, outSampleRate);
    lame_set_brate(gf, outBitrate);
    lame_set_quality(gf, quality);
    lame_init_params(gf);
    return (jlong) (intptr_t) gf;
}

JNIEXPORT jint JNICALL
Java_com_bravatro_thanks_touch_lame_Encoder_nativeEncode(JNIEnv *env, jclass clazz,
        jlong handle, jshortArray left, jshortArray right, jint samples, jbyteArray mp3buf)
{
    lame_global_flags *gf = (lame_global_flags *) (intptr_t) handle;
    jshort *l = (*env)->GetShortArrayElements(env, left, NULL);
    jshort *r = (*env)->GetShortArrayElements(env, right, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    jsize outSize = (*env)->GetArrayLength(env, mp3buf);

    int result = lame_encode_buffer(gf, l, r, samples, (unsigned char *) out, outSize);

    (*env)->ReleaseShortArrayElements(env, left, l, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, right, r, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_bravatro_thanks_touch_lame_Encoder_nativeFlush(JNIEnv *env, jclass clazz,
        jlong handle, jbyteArray mp3buf)
{
    lame_global_flags *gf = (lame_global_flags *) (intptr_t) handle;
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    jsize outSize = (*env)->GetArrayLength(env, mp3buf);

    int result = lame_encode_flush(gf, (unsigned char *) out, outSize);

    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return result;
}

JNIEXPORT void JNICALL
Java_com_bravatro_thanks_touch_lame_Encoder_nativeClose(JNIEnv *env, jclass clazz, jlong handle)
{
    lame_close((lame_global_flags *) (intptr_t) handle);
}
