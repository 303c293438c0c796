/*
 * Stand-in for the native library jiiagu (the packer's native runtime, which can't be had here).
 * It binds the two native methods of com.android.support.jiiaguex and does nothing else, so the
 * application class loads and starts.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_android_support_jiiaguex_initDcc(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_android_support_jiiaguex_verifyDexIntegrity(JNIEnv *env, jclass cls, jobject context) {
}
