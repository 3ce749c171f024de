/* libImageProc: decodes MjpegInputStream's JPEG frames into an android.graphics.Bitmap. */
#include <jni.h>
#include <stdlib.h>
#include <turbojpeg.h>

static tjhandle decoder = NULL;
static jint *pixels = NULL;
static size_t pixelsSize = 0;

/* Decodes length bytes of JPEG data into the bitmap through Bitmap.setPixels; the pixel buffer
 * is kept between frames. Returns 1 when a frame was written, 0 when the data can't be decoded. */
JNIEXPORT jint JNICALL Java_com_camera_sviewcamera_MjpegInputStream_pixeltobmp(
        JNIEnv *env, jobject thiz, jbyteArray data, jint length, jobject bitmap)
{
    int width, height, subsamp, colorspace;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jint bmpWidth = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    jint bmpHeight = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jbyte *jpeg;
    int ok;

    if (decoder == NULL && (decoder = tjInitDecompress()) == NULL)
        return 0;
    if (length <= 0 || length > (*env)->GetArrayLength(env, data))
        return 0;
    jpeg = (*env)->GetByteArrayElements(env, data, NULL);
    ok = tjDecompressHeader3(decoder, (unsigned char *) jpeg, length, &width, &height, &subsamp, &colorspace) == 0;
    if (ok && (size_t) width * height > pixelsSize) {
        free(pixels);
        pixelsSize = (size_t) width * height;
        pixels = malloc(pixelsSize * sizeof(jint));
        if (pixels == NULL)
            pixelsSize = 0;
    }
    /* TJPF_BGRA on a little-endian machine gives the ints 0xAARRGGBB that setPixels takes */
    ok = ok && pixels != NULL && tjDecompress2(decoder, (unsigned char *) jpeg, length,
            (unsigned char *) pixels, width, 0, height, TJPF_BGRA, 0) == 0;
    (*env)->ReleaseByteArrayElements(env, data, jpeg, JNI_ABORT);
    if (!ok)
        return 0;

    jintArray row = (*env)->NewIntArray(env, width * height);
    (*env)->SetIntArrayRegion(env, row, 0, width * height, pixels);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
            row, 0, width, 0, 0, width < bmpWidth ? width : bmpWidth, height < bmpHeight ? height : bmpHeight);
    (*env)->DeleteLocalRef(env, row);
    return (*env)->ExceptionCheck(env) ? 0 : 1;
}

/* Frees the decoder and the pixel buffer that pixeltobmp keeps between frames. */
JNIEXPORT void JNICALL Java_com_camera_sviewcamera_MjpegInputStream_freeCameraMemory(JNIEnv *env, jobject thiz)
{
    if (decoder != NULL)
        tjDestroy(decoder);
    decoder = NULL;
    free(pixels);
    pixels = NULL;
    pixelsSize = 0;
}
