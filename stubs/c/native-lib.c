/*
 * Stand-in for the vendor's libnative-lib.so behind com.quavavex.ipcsdk.Dllipcsdk (the skin camera
 * SDK). It talks to our own stand-in camera, stubs/servers/standin/SkinCamera.java, not to the
 * vendor's device.
 *
 * Protocol (TCP, one request per connection):
 *   client -> server: one text line  "CMD user pwd\n" | "VIDEO user pwd channel stream\n" | "IMAGE user pwd type\n"
 *   server -> client: one text line  "OK\n" or "DENIED\n"
 *   then binary messages, each a 4-byte big-endian length followed by that many bytes:
 *   CMD   - 8-byte command frames, delivered to CBCmdData.CmdData, until either side closes;
 *   VIDEO - H.264 Annex-B data, delivered to CBRawData.RawData with frameType 0, until closed;
 *   IMAGE - one message: the JPEG (or length 0 for lamp / power / moisture commands).
 * IPCNET_GetFDImageInfo has no user/password arguments: it uses the ones of the latest Start call
 * (admin/admin before any). User and password must not contain spaces.
 *
 * Threads: each Start* starts one native thread (attached to the JVM as a daemon) that connects
 * and delivers callbacks; Stop* shuts the socket down and joins it. Video errors go to RawData:
 * -1000 cannot connect (3rd argument errno), -999 login refused, -998 stream ended by the device.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_SESS   64
#define CONNECT_MS 3000              /* connect timeout */
#define IO_MS      5000              /* timeout for the login answer and for pictures */
#define MAX_MSG    (8 * 1024 * 1024) /* larger messages are treated as a broken stream */

enum { KIND_CMD, KIND_RAW };

typedef struct sess {
    jlong id;
    int kind;
    char host[256];
    char port[16];
    char hello[600];
    jobject cb;             /* global ref to the callback object */
    jmethodID mid;          /* CmdData or RawData, looked up in the Start call */
    pthread_t th;
    int fd;                 /* -1 until connected; guarded by g_lock */
    volatile int stopping;
    int self_free;          /* Stop was called from the session's own thread */
} sess;

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static sess *g_tab[MAX_SESS];
static jlong g_next_id = 1;
static char g_user[128] = "admin", g_pwd[128] = "admin";

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    Dl_info info;
    g_vm = vm;
    /* Keep the code mapped even if the class loader is collected while a thread still runs. */
    if (dladdr((void *) JNI_OnLoad, &info) && info.dli_fname)
        dlopen(info.dli_fname, RTLD_NOW | RTLD_NODELETE);
    return JNI_VERSION_1_6;
}

static void set_timeout(int fd, int ms)
{
    struct timeval tv;
    tv.tv_sec = ms / 1000;
    tv.tv_usec = (ms % 1000) * 1000;
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
}

/* Connects with a timeout; gives up early when *stop becomes set. Returns fd or -1 (errno in *err). */
static int tcp_connect(const char *host, const char *port, volatile int *stop, int *err)
{
    struct addrinfo hints, *res = NULL, *ai;
    int fd = -1;

    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0 || res == NULL) {
        *err = EHOSTUNREACH;
        return -1;
    }
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        int waited = 0, soerr = 0;
        socklen_t len = sizeof soerr;

        fd = socket(ai->ai_family, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0);
        if (fd < 0) {
            *err = errno;
            continue;
        }
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            soerr = errno;
            while (soerr == EINPROGRESS && waited < CONNECT_MS && !(stop && *stop)) {
                struct pollfd p = { fd, POLLOUT, 0 };
                int n = poll(&p, 1, 100);
                waited += 100;
                if (n > 0) {
                    getsockopt(fd, SOL_SOCKET, SO_ERROR, &soerr, &len);
                } else if (n < 0 && errno != EINTR) {
                    soerr = errno;
                }
            }
            if (soerr == EINPROGRESS)
                soerr = (stop && *stop) ? ECANCELED : ETIMEDOUT;
        }
        if (soerr == 0) {
            fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
            set_timeout(fd, IO_MS);
            break;
        }
        *err = soerr;
        close(fd);
        fd = -1;
        if (stop && *stop)
            break;
    }
    freeaddrinfo(res);
    return fd;
}

static int read_full(int fd, void *buf, size_t n)
{
    size_t got = 0;
    while (got < n) {
        ssize_t r = recv(fd, (char *) buf + got, n - got, 0);
        if (r == 0 || (r < 0 && errno != EINTR))
            return -1;
        got += r > 0 ? (size_t) r : 0;
    }
    return 0;
}

/* Sends the request line and reads the answer: 0 OK, 1 DENIED, -1 error. */
static int login(int fd, const char *hello)
{
    char line[64];
    size_t n = 0, len = strlen(hello), sent = 0;

    while (sent < len) {
        ssize_t w = send(fd, hello + sent, len - sent, MSG_NOSIGNAL);
        if (w <= 0 && errno != EINTR)
            return -1;
        sent += w > 0 ? (size_t) w : 0;
    }
    while (n < sizeof line - 1) {
        if (read_full(fd, line + n, 1) != 0)
            return -1;
        if (line[n] == '\n')
            break;
        n++;
    }
    line[n] = 0;
    if (strncmp(line, "OK", 2) == 0)
        return 0;
    return strncmp(line, "DENIED", 6) == 0 ? 1 : -1;
}

/* Calls the session's callback. For RAW sessions a/b are frameType and the third argument. */
static void deliver(JNIEnv *env, sess *s, int a, int b, int c, const unsigned char *data, int len)
{
    jbyteArray arr = (*env)->NewByteArray(env, len);
    if (arr == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) data);
    if (s->kind == KIND_CMD)
        (*env)->CallVoidMethod(env, s->cb, s->mid, a, b, c, arr, len);
    else
        (*env)->CallVoidMethod(env, s->cb, s->mid, (jint) s->id, a, b,
                               0, 0, 0, 0, 0, 0, 0, 0, 0, 0, arr, len);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);   /* print and go on, like an uncaught callback error */
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, arr);   /* this thread never returns to Java: free each frame */
}

static void report_error(JNIEnv *env, sess *s, int type, int detail)
{
    if (s->kind == KIND_RAW && !s->stopping)
        deliver(env, s, type, detail, 0, NULL, 0);
}

static void *sess_main(void *arg)
{
    sess *s = (sess *) arg;
    JNIEnv *env = NULL;
    unsigned char *buf = NULL;
    int fd, rc, err = 0, count = 0, self_free;

    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK)
        return NULL;
    fd = tcp_connect(s->host, s->port, &s->stopping, &err);
    if (fd < 0) {
        report_error(env, s, -1000, err);
        goto done;
    }
    pthread_mutex_lock(&g_lock);
    if (!s->stopping)
        s->fd = fd;   /* from now on Stop can shut it down */
    pthread_mutex_unlock(&g_lock);
    if (s->fd < 0) {
        close(fd);
        goto done;
    }
    errno = 0;
    rc = login(fd, s->hello);
    if (rc != 0) {
        report_error(env, s, rc == 1 ? -999 : -1000, rc == 1 ? 0 : errno);
        goto done;
    }
    set_timeout(fd, 0);   /* from now on wait as long as it takes; Stop shuts the socket down */
    for (;;) {
        uint32_t len;
        unsigned char *nb;
        if (read_full(fd, &len, 4) != 0)
            break;
        len = ntohl(len);
        if (len > MAX_MSG || (nb = realloc(buf, len ? len : 1)) == NULL)
            break;
        buf = nb;
        if (read_full(fd, buf, len) != 0)
            break;
        count++;
        if (s->kind == KIND_CMD)
            deliver(env, s, len >= 2 ? buf[1] : 0, len >= 7 ? (signed char) buf[6] : 0, count, buf, (int) len);
        else
            deliver(env, s, 0, 0, 0, buf, (int) len);
    }
    report_error(env, s, -998, 0);
done:
    pthread_mutex_lock(&g_lock);
    if (s->fd >= 0)
        close(s->fd);
    s->fd = -1;
    self_free = s->self_free;
    pthread_mutex_unlock(&g_lock);
    free(buf);
    (*env)->DeleteGlobalRef(env, s->cb);
    (*g_vm)->DetachCurrentThread(g_vm);
    if (self_free)
        free(s);
    return NULL;
}

static void get_str(JNIEnv *env, jstring js, char *out, size_t size)
{
    const char *c;
    out[0] = 0;
    if (js == NULL || (c = (*env)->GetStringUTFChars(env, js, NULL)) == NULL)
        return;
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, js, c);
}

static jlong start_sess(JNIEnv *env, int kind, jstring ip, jint port, jstring juser, jstring jpwd,
                        const char *extra, jobject cb, const char *name, const char *sig)
{
    char user[128], pwd[128];
    jclass cls;
    jmethodID mid;
    sess *s;
    int i;

    if (ip == NULL || cb == NULL)
        return -1;
    /* Look the method up here: the callback's class may live in a loader a native thread can't see. */
    cls = (*env)->GetObjectClass(env, cb);
    mid = (*env)->GetMethodID(env, cls, name, sig);   /* NULL: NoSuchMethodError stays pending */
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL || (s = (sess *) calloc(1, sizeof *s)) == NULL)
        return -1;
    get_str(env, ip, s->host, sizeof s->host);
    get_str(env, juser, user, sizeof user);
    get_str(env, jpwd, pwd, sizeof pwd);
    snprintf(s->port, sizeof s->port, "%d", (int) port);
    snprintf(s->hello, sizeof s->hello, "%s %s %s%s\n", kind == KIND_CMD ? "CMD" : "VIDEO", user, pwd, extra);
    s->kind = kind;
    s->fd = -1;
    s->mid = mid;
    s->cb = (*env)->NewGlobalRef(env, cb);

    pthread_mutex_lock(&g_lock);
    snprintf(g_user, sizeof g_user, "%s", user);
    snprintf(g_pwd, sizeof g_pwd, "%s", pwd);
    for (i = 0; i < MAX_SESS && g_tab[i] != NULL; i++)
        ;
    s->id = g_next_id;
    /* s->th is written before g_lock is released; Stop reads it only after taking g_lock */
    if (i < MAX_SESS && pthread_create(&s->th, NULL, sess_main, s) == 0) {
        g_next_id++;
        g_tab[i] = s;
        pthread_mutex_unlock(&g_lock);
        return s->id;
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->DeleteGlobalRef(env, s->cb);
    free(s);
    return -1;
}

static jboolean stop_sess(jlong h, int kind)
{
    sess *s = NULL;
    int i;

    pthread_mutex_lock(&g_lock);
    for (i = 0; i < MAX_SESS; i++) {
        if (g_tab[i] != NULL && g_tab[i]->id == h && g_tab[i]->kind == kind) {
            s = g_tab[i];
            g_tab[i] = NULL;
            s->stopping = 1;
            if (s->fd >= 0)
                shutdown(s->fd, SHUT_RDWR);   /* wakes the thread's blocking recv */
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (s == NULL)
        return JNI_FALSE;
    if (pthread_equal(pthread_self(), s->th)) {
        /* Stop from inside a callback: the thread ends on its own and frees s. */
        s->self_free = 1;
        pthread_detach(s->th);
    } else {
        pthread_join(s->th, NULL);
        free(s);
    }
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_quavavex_ipcsdk_Dllipcsdk_IPCNET_1StartRawData(JNIEnv *env, jclass clazz,
        jstring ip, jint port, jint channel, jstring user, jstring pwd, jint stream, jobject cb)
{
    char extra[32];
    snprintf(extra, sizeof extra, " %d %d", (int) channel, (int) stream);
    return start_sess(env, KIND_RAW, ip, port, user, pwd, extra, cb, "RawData", "(IIIIIIIIIIIII[BI)V");
}

JNIEXPORT jboolean JNICALL Java_com_quavavex_ipcsdk_Dllipcsdk_IPCNET_1StopRawData(JNIEnv *env, jclass clazz, jlong h)
{
    return stop_sess(h, KIND_RAW);
}

JNIEXPORT jlong JNICALL Java_com_quavavex_ipcsdk_Dllipcsdk_IPCNET_1StartCmdData(JNIEnv *env, jclass clazz,
        jstring ip, jint port, jstring user, jstring pwd, jobject cb)
{
    return start_sess(env, KIND_CMD, ip, port, user, pwd, "", cb, "CmdData", "(III[BI)V");
}

JNIEXPORT jboolean JNICALL Java_com_quavavex_ipcsdk_Dllipcsdk_IPCNET_1StopCmdData(JNIEnv *env, jclass clazz, jlong h)
{
    return stop_sess(h, KIND_CMD);
}

/*
 * Synchronous picture / command request on a fresh connection. posTime is the request type
 * (1, 2, 4 pictures; 0, 7, 11, 12 lamps; 10 power off; 13 moisture check); start_idx is unused.
 * Returns the JPEG size copied into buffer, 0 for commands, -1 cannot connect / I/O error,
 * -2 login refused, -3 picture larger than buflen.
 */
JNIEXPORT jint JNICALL Java_com_quavavex_ipcsdk_Dllipcsdk_IPCNET_1GetFDImageInfo(JNIEnv *env, jclass clazz,
        jstring ip, jint port, jint type, jint start_idx, jbyteArray buffer, jint buflen)
{
    char host[256], portstr[16], hello[300];
    unsigned char *data;
    uint32_t len;
    int fd, rc, err = 0;

    if (ip == NULL)
        return -1;
    if (buffer != NULL && buflen > (*env)->GetArrayLength(env, buffer))
        buflen = (*env)->GetArrayLength(env, buffer);
    get_str(env, ip, host, sizeof host);
    snprintf(portstr, sizeof portstr, "%d", (int) port);
    pthread_mutex_lock(&g_lock);
    snprintf(hello, sizeof hello, "IMAGE %s %s %d\n", g_user, g_pwd, (int) type);
    pthread_mutex_unlock(&g_lock);

    fd = tcp_connect(host, portstr, NULL, &err);
    if (fd < 0)
        return -1;
    rc = login(fd, hello);
    if (rc != 0 || read_full(fd, &len, 4) != 0) {
        close(fd);
        return rc == 1 ? -2 : -1;
    }
    len = ntohl(len);
    if (len == 0 || buffer == NULL || len > (uint32_t) buflen) {
        close(fd);
        return len == 0 ? 0 : -3;
    }
    data = (unsigned char *) malloc(len);
    if (data == NULL || read_full(fd, data, len) != 0) {
        free(data);
        close(fd);
        return -1;
    }
    close(fd);
    (*env)->SetByteArrayRegion(env, buffer, 0, (jsize) len, (const jbyte *) data);
    free(data);
    return (jint) len;
}
