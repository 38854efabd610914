/*
 * Stand-in for the vendor's native cloud camera SDK (CloudService, SDK_topvdn, lingyangyun),
 * which can't be had. It reaches no cloud or camera: it keeps one session for the process and
 * implements lyyapi's native methods from their inputs. The build compiles it into
 * libCloudService.so and leaves libSDK_topvdn.so and liblingyangyun.so empty: one state.
 *
 * A connection is a pipe: lyyFD[0] is the SDK's end, into which pushed data is written;
 * lyyFD[1] is the player's end, "lyy:<fd>", which reads it.
 * Errors: -1 a bad argument, -2 not logged in, -3 the pipe could not be made.
 * Events posted through lyyapi.postEventFromNative:
 *   1 logged in, 2 logged out, 3 connected (the URL or device token),
 *   4 disconnected, 5 Wi-Fi settings sent (SSID and mode), 100 an error (what failed).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>

#define FN(name) Java_com_norletor_lyyapi_##name

enum { EV_LOGIN = 1, EV_LOGOUT = 2, EV_CONNECT = 3, EV_DISCONNECT = 4, EV_WIFI = 5, EV_ERROR = 100 };

static int logged_in;
static jint conn_fd[2] = {-1, -1};
static int vod_open, vod_st, vod_et;

static void post_event(JNIEnv *env, jobject thiz, int what, const char *msg)
{
    jclass ref = (*env)->FindClass(env, "java/lang/ref/WeakReference");
    jobject weak = (*env)->NewObject(env, ref,
            (*env)->GetMethodID(env, ref, "<init>", "(Ljava/lang/Object;)V"), thiz);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID post = (*env)->GetStaticMethodID(env, cls, "postEventFromNative",
            "(Ljava/lang/Object;IIILjava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, post, weak, what, 0, 0, (*env)->NewStringUTF(env, msg));
}

/* Copies a Java string into buf, "" for null, and returns its length. */
static size_t get_str(JNIEnv *env, jstring s, char *buf, size_t size)
{
    buf[0] = '\0';
    if (s != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return strlen(buf);
}

static void disconnect(JNIEnv *env, jobject thiz)
{
    if (conn_fd[0] < 0)
        return;
    close(conn_fd[0]);
    close(conn_fd[1]);
    conn_fd[0] = conn_fd[1] = -1;
    post_event(env, thiz, EV_DISCONNECT, "disconnected");
}

static jint connect_pipe(JNIEnv *env, jobject thiz, jintArray lyyFD, const char *peer)
{
    int fds[2];

    disconnect(env, thiz);
    if (pipe(fds) != 0)
        return -3;
    fcntl(fds[1], F_SETFL, O_NONBLOCK); /* pushing never blocks; the player's end does */
    conn_fd[0] = fds[1];
    conn_fd[1] = fds[0];
    (*env)->SetIntArrayRegion(env, lyyFD, 0, 2, conn_fd);
    post_event(env, thiz, EV_CONNECT, peer);
    return 0;
}

JNIEXPORT jint JNICALL FN(lyy_1start)(JNIEnv *env, jobject thiz, jstring sUserToken,
        jstring sConfigString, jbyteArray apData)
{
    char token[512];

    if (get_str(env, sUserToken, token, sizeof token) == 0)
        return -1;
    logged_in = 1;
    post_event(env, thiz, EV_LOGIN, "logged in");
    return 0;
}

JNIEXPORT void JNICALL FN(lyy_1stop)(JNIEnv *env, jobject thiz)
{
    disconnect(env, thiz);
    vod_open = 0;
    if (logged_in) {
        logged_in = 0;
        post_event(env, thiz, EV_LOGOUT, "logged out");
    }
}

JNIEXPORT jint JNICALL FN(lyy_1conn_1rtmp_1cam)(JNIEnv *env, jobject thiz, jstring sRtmpURL,
        jintArray lyyFD)
{
    char url[512];

    if (!logged_in)
        return -2;
    get_str(env, sRtmpURL, url, sizeof url);
    if (strncmp(url, "rtmp://", 7) != 0)
        return -1;
    return connect_pipe(env, thiz, lyyFD, url);
}

JNIEXPORT jint JNICALL FN(lyy_1conn_1p2p_1cam)(JNIEnv *env, jobject thiz, jstring sDevToken,
        jstring sTrackIP, jint iTrackPort, jintArray lyyFD)
{
    char dev[512];

    if (!logged_in)
        return -2;
    if (get_str(env, sDevToken, dev, sizeof dev) == 0 || iTrackPort < 1 || iTrackPort > 65535)
        return -1;
    return connect_pipe(env, thiz, lyyFD, dev);
}

JNIEXPORT void JNICALL FN(lyy_1disconn_1cam)(JNIEnv *env, jobject thiz)
{
    disconnect(env, thiz);
}

JNIEXPORT jint JNICALL FN(lyy_1push_1data)(JNIEnv *env, jobject thiz, jbyteArray b, jint iLen)
{
    jbyte *buf;
    ssize_t n;

    if (conn_fd[0] < 0 || iLen < 0 || iLen > (*env)->GetArrayLength(env, b))
        return -1;
    buf = (*env)->GetByteArrayElements(env, b, NULL);
    n = write(conn_fd[0], buf, iLen);
    (*env)->ReleaseByteArrayElements(env, b, buf, JNI_ABORT);
    return n < 0 ? 0 : (jint) n; /* a full pipe takes nothing */
}

JNIEXPORT jint JNICALL FN(lyy_1vod_1open)(JNIEnv *env, jobject thiz, jstring sDiskInfo,
        jstring sDevToken, jint st, jint et, jint playtime)
{
    char disk[512], dev[512];

    vod_open = 0;
    if (!logged_in)
        return -2;
    if (get_str(env, sDiskInfo, disk, sizeof disk) == 0
            || get_str(env, sDevToken, dev, sizeof dev) == 0 || st >= et)
        return -1;
    vod_open = 1;
    vod_st = st;
    vod_et = et;
    return 0;
}

JNIEXPORT jint JNICALL FN(lyy_1vod_1seek)(JNIEnv *env, jobject thiz, jint seekTime)
{
    return vod_open && seekTime >= vod_st && seekTime <= vod_et ? 0 : -1;
}

JNIEXPORT jstring JNICALL FN(lyy_1get_1debug_1info)(JNIEnv *env, jobject thiz)
{
    char info[128];

    snprintf(info, sizeof info, "logged_in=%d fd=%d,%d vod_open=%d range=%d-%d", logged_in,
            (int) conn_fd[0], (int) conn_fd[1], vod_open, vod_st, vod_et);
    return (*env)->NewStringUTF(env, info);
}

JNIEXPORT void JNICALL FN(cmsMSendWifiInfo)(JNIEnv *env, jobject thiz, jstring sWifiName,
        jstring sWifiPwd, jbyte bFlag, jstring sMode, jint iTimeout, jshort iDelay)
{
    char ssid[256], mode[64], msg[400];

    if (get_str(env, sWifiName, ssid, sizeof ssid) == 0) {
        post_event(env, thiz, EV_ERROR, "wifi: empty SSID");
        return;
    }
    get_str(env, sMode, mode, sizeof mode);
    snprintf(msg, sizeof msg, "wifi ssid=%s mode=%s", ssid, mode);
    post_event(env, thiz, EV_WIFI, msg);
}
