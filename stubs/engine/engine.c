/*
 * Stand-in for the game's native engine library (libdoodlejump.so), which is not part of this
 * project. It implements only the two JNI entry points of NotificationCenter: the environment
 * handshake (-1 answered with -3) and an empty game-loop step.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_ixmedex_doodlejumpandroid_NotificationCenter_sendMessageNative(JNIEnv *env, jclass cls,
        jint id, jobject obj, jint data0, jint data1)
{
    if (id == -1) { /* Msg_Initialize_Native_Environment -> Msg_Native_Environment_Ready */
        jmethodID receive = (*env)->GetStaticMethodID(env, cls, "receiveMessageFromNative",
                "(ILjava/lang/Object;II)I");
        if (receive != NULL)
            (*env)->CallStaticIntMethod(env, cls, receive, -3, NULL, 0, 0);
    }
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_ixmedex_doodlejumpandroid_NotificationCenter_runGameLoopNative(JNIEnv *env, jclass cls,
        jint numTouches, jfloatArray touches, jint numAccels, jfloatArray accels,
        jint numKeys, jintArray keys)
{
    return 0;
}
