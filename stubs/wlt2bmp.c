/* Stand-in for the vendor's native library libwlt2bmp, which decodes the ID card's wlt photo.
 * It does not decode that format: it fills the 102 x 126 x 3 bytes that IDCardItem copies out with
 * a picture computed from the photo bytes, so that two photos give two pictures. */
#include <jni.h>

#define BMP_LEN (102 * 126 * 3)

JNIEXPORT jint JNICALL Java_com_syvotor_qlhs_Wlt2bmp_kaerunpack(JNIEnv *env, jclass cls, jbyteArray wlt_src, jbyteArray bmp_dst)
{
    jsize n = (*env)->GetArrayLength(env, wlt_src);
    if (n == 0 || (*env)->GetArrayLength(env, bmp_dst) < BMP_LEN)
        return -1;
    jbyte *src = (*env)->GetByteArrayElements(env, wlt_src, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, bmp_dst, NULL);
    for (int i = 0; i < BMP_LEN; i++)
        dst[i] = src[i % n];
    (*env)->ReleaseByteArrayElements(env, wlt_src, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, bmp_dst, dst, 0);
    return 1;
}
