/*
 * Stand-in for the network-security SDK's native library, libclinkapi. It exports only the JNI
 * function that ClinkApiHelper calls: initial builds the configuration string that Api.start
 * takes from the three ids it is given.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_com_soltavex_helper_ClinkApiHelper_initial(JNIEnv *env, jobject self, jobject context,
                                                jint clientId, jint appId, jint serviceId)
{
    char config[96];
    (void) self;
    (void) context;
    snprintf(config, sizeof config, "clientId=%d;appId=%d;serviceId=%d",
             (int) clientId, (int) appId, (int) serviceId);
    return (*env)->NewStringUTF(env, config);
}
