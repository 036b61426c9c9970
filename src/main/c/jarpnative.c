/*
 * Native part of JARP: changes the user ID of the whole process.
 */
#include <jni.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_JARP_setUID(JNIEnv *env, jobject obj, jint userId)
{
  return setuid((uid_t) userId);
}
