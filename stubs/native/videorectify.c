/*
 * STAND-IN: this is not the real video rectification (lens undistortion)
 * renderer. It stands in for the native library libvideorectify.so used by
 * com.selrevio.imagetransmission.decoder.RectifyHDecoder. It corrects and
 * draws nothing; it only keeps the small state the Java side expects.
 */
#include <jni.h>

#define JFN(name) Java_com_selrevio_imagetransmission_decoder_RectifyHDecoder_##name

static volatile int matrix_ready;
static volatile int matrix_width;
static volatile int matrix_height;
static volatile int surface_ready;

JNIEXPORT jint JNICALL JFN(nativeInit)(JNIEnv *env, jobject self)
{
    matrix_ready = 0;
    return 0;
}

JNIEXPORT jint JNICALL JFN(nativeInitializeMatrix)(JNIEnv *env, jobject self, jint width, jint height,
        jdoubleArray mapX, jdoubleArray mapY)
{
    matrix_width = width;
    matrix_height = height;
    matrix_ready = 1;
    return 0;
}

JNIEXPORT jint JNICALL JFN(nativeUpdateSurface)(JNIEnv *env, jobject self, jobject surface)
{
    surface_ready = surface != NULL;
    return 0;
}

JNIEXPORT jint JNICALL JFN(nativeOnSurfaceDestroy)(JNIEnv *env, jobject self, jobject surface)
{
    surface_ready = 0;
    return 0;
}

/* 0 when a non-null surface was given and not destroyed, else -1. */
JNIEXPORT jint JNICALL JFN(nativeIsSurfaceAvailable)(JNIEnv *env, jobject self)
{
    return surface_ready ? 0 : -1;
}

/* Leaves the buffer as it is. */
JNIEXPORT jint JNICALL JFN(undistortYuv420sp)(JNIEnv *env, jobject self, jbyteArray buffer,
        jint width, jint height, jdoubleArray mapX, jdoubleArray mapY)
{
    return 0;
}

JNIEXPORT void JNICALL JFN(nativeRelease)(JNIEnv *env, jobject self)
{
    matrix_ready = 0;
    surface_ready = 0;
}
