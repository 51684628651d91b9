/* Stand-in for the native engine libfirewall: answers the JNI calls of FirewallService and does no packet work. */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <unistd.h>

#define FS(name) Java_co_torverel_firewall_FirewallService_##name

/* Creates an empty (zero-filled) log file of the given size, as a fresh engine does; an existing file stays. */
static void create_log(const char *dir, const char *name, off_t size) {
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", dir, name);
    int fd = open(path, O_WRONLY | O_CREAT | O_EXCL, 0600);
    if (fd < 0) return;
    ftruncate(fd, size);
    close(fd);
}

/* Start-up: creates the empty log files; this build is unpaid, so the app is put in mode 0 through Firewall.setProxyMode. */
JNIEXPORT jint JNICALL FS(a16)(JNIEnv *env, jclass cls, jstring filesDir, jobject context, jint sdk) {
    const char *dir = (*env)->GetStringUTFChars(env, filesDir, NULL);
    if (dir != NULL) {
        create_log(dir, "log.db", 400052);
        create_log(dir, "block_log.db", 65275);
        (*env)->ReleaseStringUTFChars(env, filesDir, dir);
    }
    jclass fw = (*env)->FindClass(env, "co/torverel/firewall/Firewall");
    if (fw == NULL) { (*env)->ExceptionClear(env); return 0; }
    jmethodID get = (*env)->GetStaticMethodID(env, fw, "getInstance", "()Lco/torverel/firewall/Firewall;");
    jmethodID set = (*env)->GetMethodID(env, fw, "setProxyMode", "(I)V");
    if (get == NULL || set == NULL) { (*env)->ExceptionClear(env); return 0; }
    jobject instance = (*env)->CallStaticObjectMethod(env, fw, get);
    if (instance != NULL) (*env)->CallVoidMethod(env, instance, set, 0);
    return 0;
}

/* Tunnel calls (instance). The tun fd stays open; Java closes it. */
JNIEXPORT jint JNICALL FS(a1)(JNIEnv *env, jobject self, jint tunFd, jstring filesDir, jint netFlags, jint screenOn) { return 0; }
JNIEXPORT void JNICALL FS(a2)(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL FS(a3)(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL FS(a4)(JNIEnv *env, jobject self, jint a, jint b) { }
JNIEXPORT void JNICALL FS(a5)(JNIEnv *env, jobject self, jint a, jint b) { }
JNIEXPORT void JNICALL FS(a6)(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL FS(a7)(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL FS(a8)(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL FS(a31)(JNIEnv *env, jobject self, jint on) { }

/* System property: none known here, so "" (never null). */
JNIEXPORT jstring JNICALL FS(a9)(JNIEnv *env, jclass cls, jstring key) { return (*env)->NewStringUTF(env, ""); }

/* Licence calls refuse: activation code (a10), purchase (a11), free premium (a17, neither 0 nor 1). */
JNIEXPORT jint JNICALL FS(a10)(JNIEnv *env, jclass cls, jstring data) { return -1; }
JNIEXPORT jint JNICALL FS(a11)(JNIEnv *env, jclass cls, jstring data) { return -1; }
JNIEXPORT jint JNICALL FS(a17)(JNIEnv *env, jclass cls) { return -1; }

/* Host names seen for an address: none. */
JNIEXPORT jstring JNICALL FS(a12)(JNIEnv *env, jclass cls, jlong address) { return NULL; }

JNIEXPORT void JNICALL FS(a13)(JNIEnv *env, jclass cls) { }
JNIEXPORT jint JNICALL FS(a14)(JNIEnv *env, jclass cls, jstring data) { return 0; }
JNIEXPORT jint JNICALL FS(a15)(JNIEnv *env, jclass cls, jstring data) { return 0; }

/* Release number (version 0.30). */
JNIEXPORT jint JNICALL FS(a18)(JNIEnv *env, jclass cls) { return 30; }
JNIEXPORT jint JNICALL FS(a19)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL FS(a20)(JNIEnv *env, jclass cls) { return 0; }
