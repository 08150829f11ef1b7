/*
 * Stand-in for the device's secure libraries (libmsproxyappinstaller, libmsproxybtmodechange):
 * module authentication always refuses, so symbolSecurityAuthenticate answers NULL.
 * The build compiles this one file under each library's name.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_zalvidor_emdk_proxyframework_msproxyappinstaller_symbolSecurityAuthenticate(JNIEnv *env, jclass cls)
{
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_zalvidor_emdk_proxyframework_msproxybtmodechange_symbolSecurityAuthenticate(JNIEnv *env, jclass cls)
{
    return NULL;
}
