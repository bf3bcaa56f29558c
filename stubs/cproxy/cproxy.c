/*
 * Stand-in for the acceleration SDK's native local proxy (libcproxy.so), the JNI library behind
 * com.ixmelor.cproxy.CProxyJNI. It is a real HTTP proxy on 127.0.0.1 (a free port, a thread per
 * connection): CONNECT host:port is tunnelled, an absolute-form request (GET http://host:port/path)
 * is forwarded with an origin-form request line and its response relayed, and a request to the
 * proxy itself (GET / ...) is answered 200 (the SDK's health probe). configure/setOption/setValue
 * store their values (key 1 is the bypass flag); init() applies them. Built by pom.xml with gcc.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_VALUES 32
#define MAX_OPTIONS 16

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int listen_fd = -1;
static int listen_port = 0;
static int inits = 0;

/* stored configuration, applied by init() */
struct config {
    int limit, port1, port2, flags;
    char name1[64], name2[64], alpn[64];
    jsize lengths[4];
};
static struct config pending, active;
static int values[MAX_VALUES];
static char option_keys[MAX_OPTIONS][64], option_values[MAX_OPTIONS][256];

static void copy_string(JNIEnv *env, jstring s, char *dest, size_t size) {
    dest[0] = 0;
    if (s == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dest, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static int send_all(int fd, const char *data, size_t len) {
    while (len > 0) {
        ssize_t n = send(fd, data, len, MSG_NOSIGNAL);
        if (n <= 0) return -1;
        data += n;
        len -= (size_t) n;
    }
    return 0;
}

static int dial(const char *host, const char *port) {
    struct addrinfo hints = {0}, *res, *ai;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) return -1;
    int fd = -1;
    for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

/* Copies bytes both ways until either side closes. */
static void relay(int a, int b) {
    char buf[16384];
    struct pollfd fds[2] = {{a, POLLIN, 0}, {b, POLLIN, 0}};
    for (;;) {
        if (poll(fds, 2, -1) < 0) {
            if (errno == EINTR) continue;
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (!fds[i].revents) continue;
            ssize_t n = recv(fds[i].fd, buf, sizeof buf, 0);
            if (n <= 0 || send_all(fds[1 - i].fd, buf, (size_t) n) != 0) return;
        }
    }
}

/* Splits "host:port" (port defaults to def_port) in place. */
static void split_host(char *hostport, const char **port, const char *def_port) {
    char *colon = strrchr(hostport, ':');
    *port = def_port;
    if (colon != NULL) {
        *colon = 0;
        *port = colon + 1;
    }
}

static void *serve(void *arg) {
    int client = (int) (intptr_t) arg;
    char head[16384], method[16], target[2048], version[16];
    size_t len = 0;
    char *end = NULL;
    while (end == NULL && len < sizeof head - 1) {
        ssize_t n = recv(client, head + len, sizeof head - 1 - len, 0);
        if (n <= 0) break;
        len += (size_t) n;
        head[len] = 0;
        end = strstr(head, "\r\n\r\n");
    }
    if (end == NULL || sscanf(head, "%15s %2047s %15s", method, target, version) != 3) {
        close(client);
        return NULL;
    }
    char *body = end + 4;
    size_t body_len = len - (size_t) (body - head);
    int upstream = -1;
    const char *port;
    if (strcasecmp(method, "CONNECT") == 0) {
        split_host(target, &port, "443");
        upstream = dial(target, port);
        const char *reply = upstream >= 0 ? "HTTP/1.1 200 Connection established\r\n\r\n"
                                          : "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
        if (send_all(client, reply, strlen(reply)) == 0 && upstream >= 0
                && send_all(upstream, body, body_len) == 0) {
            relay(client, upstream);
        }
    } else if (strncasecmp(target, "http://", 7) == 0) {
        char *host = target + 7, *slash = strchr(host, '/');
        char path[2048];
        snprintf(path, sizeof path, "%s", slash != NULL ? slash : "/");
        if (slash != NULL) *slash = 0;
        split_host(host, &port, "80");
        upstream = dial(host, port);
        if (upstream < 0) {
            const char *reply = "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
            send_all(client, reply, strlen(reply));
        } else {
            /* origin-form request line, the client's headers without its connection headers */
            char out[20480];
            int n = snprintf(out, sizeof out, "%s %s %s\r\n", method, path, version);
            *end = 0;
            for (char *line = strstr(head, "\r\n") + 2; line != NULL && *line; ) {
                char *next = strstr(line, "\r\n");
                size_t line_len = next != NULL ? (size_t) (next - line) : strlen(line);
                if (strncasecmp(line, "Connection:", 11) != 0 && strncasecmp(line, "Proxy-Connection:", 17) != 0
                        && n + line_len + 2 < sizeof out) {
                    n += snprintf(out + n, sizeof out - n, "%.*s\r\n", (int) line_len, line);
                }
                line = next != NULL ? next + 2 : NULL;
            }
            n += snprintf(out + n, sizeof out - n, "Connection: close\r\n\r\n");
            if (send_all(upstream, out, (size_t) n) == 0 && send_all(upstream, body, body_len) == 0) {
                relay(client, upstream);
            }
        }
    } else {
        const char *reply = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
        send_all(client, reply, strlen(reply));
    }
    if (upstream >= 0) close(upstream);
    close(client);
    return NULL;
}

static void *accept_loop(void *arg) {
    int fd = (int) (intptr_t) arg;
    for (;;) {
        int client = accept(fd, NULL, NULL);
        if (client < 0) {
            if (errno == EINTR || errno == ECONNABORTED) continue;
            break;
        }
        pthread_t thread;
        if (pthread_create(&thread, NULL, serve, (void *) (intptr_t) client) != 0) {
            close(client);
        } else {
            pthread_detach(thread);
        }
    }
    /* the listener died: getPort() reports 0 until refreshListener() starts a new one */
    pthread_mutex_lock(&lock);
    if (listen_fd == fd) {
        listen_fd = -1;
        listen_port = 0;
    }
    pthread_mutex_unlock(&lock);
    close(fd);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_ixmelor_cproxy_CProxyJNI_configure(JNIEnv *env, jclass cls, jint limit,
        jstring name1, jint port1, jstring name2, jint port2, jint flags, jlongArray a1, jlongArray a2,
        jlongArray a3, jlongArray a4, jstring alpn) {
    pthread_mutex_lock(&lock);
    pending.limit = limit;
    pending.port1 = port1;
    pending.port2 = port2;
    pending.flags = flags;
    copy_string(env, name1, pending.name1, sizeof pending.name1);
    copy_string(env, name2, pending.name2, sizeof pending.name2);
    copy_string(env, alpn, pending.alpn, sizeof pending.alpn);
    jlongArray arrays[4] = {a1, a2, a3, a4};
    for (int i = 0; i < 4; i++) pending.lengths[i] = arrays[i] != NULL ? (*env)->GetArrayLength(env, arrays[i]) : 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ixmelor_cproxy_CProxyJNI_setOption(JNIEnv *env, jclass cls, jstring key, jstring value) {
    char k[64];
    copy_string(env, key, k, sizeof k);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_OPTIONS; i++) {
        if (option_keys[i][0] == 0 || strcmp(option_keys[i], k) == 0) {
            snprintf(option_keys[i], sizeof option_keys[i], "%s", k);
            copy_string(env, value, option_values[i], sizeof option_values[i]);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}

/*
 * Applies the stored configuration: 0 the first time, 1 after. The SDK times this call and leaves
 * a 0 ms time out of its startup stats; like the library's own setup, it takes a millisecond.
 */
JNIEXPORT jint JNICALL Java_com_ixmelor_cproxy_CProxyJNI_init(JNIEnv *env, jclass cls) {
    usleep(1000);
    pthread_mutex_lock(&lock);
    active = pending;
    int result = inits++ == 0 ? 0 : 1;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_com_ixmelor_cproxy_CProxyJNI_setValue(JNIEnv *env, jclass cls, jint key, jint value) {
    pthread_mutex_lock(&lock);
    if (key >= 0 && key < MAX_VALUES) values[key] = value;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_ixmelor_cproxy_CProxyJNI_getPort(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int port = listen_port;
    pthread_mutex_unlock(&lock);
    return port;
}

/* Starts listening on a free port of 127.0.0.1 unless a listener is alive. */
JNIEXPORT void JNICALL Java_com_ixmelor_cproxy_CProxyJNI_refreshListener(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (listen_fd < 0) {
        int fd = socket(AF_INET, SOCK_STREAM, 0);
        struct sockaddr_in addr = {0};
        socklen_t addr_len = sizeof addr;
        addr.sin_family = AF_INET;
        addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        pthread_t thread;
        if (fd >= 0 && bind(fd, (struct sockaddr *) &addr, sizeof addr) == 0 && listen(fd, 64) == 0
                && getsockname(fd, (struct sockaddr *) &addr, &addr_len) == 0
                && pthread_create(&thread, NULL, accept_loop, (void *) (intptr_t) fd) == 0) {
            pthread_detach(thread);
            listen_fd = fd;
            listen_port = ntohs(addr.sin_port);
        } else if (fd >= 0) {
            close(fd);
        }
    }
    pthread_mutex_unlock(&lock);
}

/* Upstream connections live only as long as their client connection: no idle ones to drop. */
JNIEXPORT void JNICALL Java_com_ixmelor_cproxy_CProxyJNI_onNetworkChange(JNIEnv *env, jclass cls) {
}
