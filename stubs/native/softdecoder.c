/*
 * STAND-IN: this is not the real soft (software) video decoder. It stands in
 * for the native library libsoftdecoder.so used by
 * com.selrevio.imagetransmission.decoder.SoftDecoder. It decodes and draws
 * nothing; it only keeps the small state the Java side expects.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    int mime;
    long frames;
    int has_surface;
} SoftState;

JNIEXPORT jlong JNICALL
Java_com_selrevio_imagetransmission_decoder_SoftDecoder_nativeInit(JNIEnv *env, jobject self, jint mime)
{
    SoftState *s = calloc(1, sizeof(SoftState));
    if (s != NULL)
        s->mime = mime;
    return (jlong)(intptr_t)s;
}

/* Returns 1 and counts the frame when data begins with 00 00 01 or 00 00 00 01, else 0. */
JNIEXPORT jint JNICALL
Java_com_selrevio_imagetransmission_decoder_SoftDecoder_nativeDecode(JNIEnv *env, jobject self,
        jlong handle, jbyteArray data, jint length)
{
    SoftState *s = (SoftState *)(intptr_t)handle;
    jbyte head[4];
    jsize n;
    int ok;

    if (s == NULL || data == NULL)
        return 0;
    n = (*env)->GetArrayLength(env, data);
    if (length < n)
        n = length;
    if (n < 3)
        return 0;
    (*env)->GetByteArrayRegion(env, data, 0, n < 4 ? n : 4, head);
    ok = (head[0] == 0 && head[1] == 0 && head[2] == 1)
        || (n >= 4 && head[0] == 0 && head[1] == 0 && head[2] == 0 && head[3] == 1);
    if (ok)
        s->frames++;
    return ok;
}

JNIEXPORT void JNICALL
Java_com_selrevio_imagetransmission_decoder_SoftDecoder_nativeSetSurface(JNIEnv *env, jobject self,
        jlong handle, jobject surface)
{
    SoftState *s = (SoftState *)(intptr_t)handle;
    if (s != NULL)
        s->has_surface = surface != NULL;
}

JNIEXPORT void JNICALL
Java_com_selrevio_imagetransmission_decoder_SoftDecoder_nativeRelease(JNIEnv *env, jobject self, jlong handle)
{
    free((SoftState *)(intptr_t)handle);
}
