/* Stand-in for the Go-built libgojni.so behind the mobile/ proxies: every native method is handed
 * to gojni.Dispatch.call("Class.method", this, boxed args) in Java; gojni.Fd gets raw fd I/O. */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <string.h>
#include <unistd.h>
#include <netinet/in.h>
#include <sys/socket.h>

static jobject call(JNIEnv *e, const char *name, jobject self, int n, jobject *a) {
	jclass d = (*e)->FindClass(e, "gojni/Dispatch"); /* the native method's own class loader */
	if (!d) return NULL;
	jmethodID m = (*e)->GetStaticMethodID(e, d, "call",
		"(Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
	jobjectArray arr = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, "java/lang/Object"), NULL);
	for (int i = 0; i < n; i++) (*e)->SetObjectArrayElement(e, arr, i, a[i]);
	return (*e)->CallStaticObjectMethod(e, d, m, (*e)->NewStringUTF(e, name), self, arr);
}

static jobject box(JNIEnv *e, const char *cls, const char *sig, jvalue v) {
	jclass c = (*e)->FindClass(e, cls);
	return (*e)->CallStaticObjectMethodA(e, c, (*e)->GetStaticMethodID(e, c, "valueOf", sig), &v);
}

static jmethodID unbox(JNIEnv *e, const char *cls, const char *m, const char *sig) {
	return (*e)->GetMethodID(e, (*e)->FindClass(e, cls), m, sig);
}

typedef void V_t; typedef jobject L_t; typedef jlong J_t; typedef jint I_t; typedef jboolean Z_t; typedef jdouble D_t;
#define BOX_L(x) (x)
#define BOX_J(x) box(e, "java/lang/Long", "(J)Ljava/lang/Long;", (jvalue){.j = (x)})
#define BOX_I(x) box(e, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i = (x)})
#define BOX_Z(x) box(e, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jvalue){.z = (x)})
#define RET_V(x) x;
#define RET_L(x) return x;
#define RET_J(x) jobject r = x; return r ? (*e)->CallLongMethod(e, r, unbox(e, "java/lang/Number", "longValue", "()J")) : 0;
#define RET_I(x) jobject r = x; return r ? (*e)->CallIntMethod(e, r, unbox(e, "java/lang/Number", "intValue", "()I")) : 0;
#define RET_D(x) jobject r = x; return r ? (*e)->CallDoubleMethod(e, r, unbox(e, "java/lang/Number", "doubleValue", "()D")) : 0;
#define RET_Z(x) jobject r = x; return r ? (*e)->CallBooleanMethod(e, r, unbox(e, "java/lang/Boolean", "booleanValue", "()Z")) : 0;

/* One macro per arity: R = return tag, C = class, N = JNI-mangled method name, A.. = argument tags. */
#define FN(R, C, N) JNIEXPORT R##_t JNICALL Java_ip_alexe_phantomtunnel_mobile_##C##_##N
#define GO(R, C, N, n, ...) jobject a[] = {NULL, ##__VA_ARGS__}; RET_##R(call(e, #C "." #N, self, n, a + 1))
#define F0(R, C, N) FN(R, C, N)(JNIEnv *e, jobject self) { GO(R, C, N, 0); }
#define F1(R, C, N, A) FN(R, C, N)(JNIEnv *e, jobject self, A##_t x1) { GO(R, C, N, 1, BOX_##A(x1)); }
#define F2(R, C, N, A, B) FN(R, C, N)(JNIEnv *e, jobject self, A##_t x1, B##_t x2) { GO(R, C, N, 2, BOX_##A(x1), BOX_##B(x2)); }
#define F4(R, C, N, A, B, D, G) FN(R, C, N)(JNIEnv *e, jobject self, A##_t x1, B##_t x2, D##_t x3, G##_t x4) \
	{ GO(R, C, N, 4, BOX_##A(x1), BOX_##B(x2), BOX_##D(x3), BOX_##G(x4)); }
#define F5(R, C, N, A, B, D, G, H) FN(R, C, N)(JNIEnv *e, jobject self, A##_t x1, B##_t x2, D##_t x3, G##_t x4, H##_t x5) \
	{ GO(R, C, N, 5, BOX_##A(x1), BOX_##B(x2), BOX_##D(x3), BOX_##G(x4), BOX_##H(x5)); }
#define F6(R, C, N, A, B, D, G, H, K) FN(R, C, N)(JNIEnv *e, jobject self, A##_t x1, B##_t x2, D##_t x3, G##_t x4, H##_t x5, K##_t x6) \
	{ GO(R, C, N, 6, BOX_##A(x1), BOX_##B(x2), BOX_##D(x3), BOX_##G(x4), BOX_##H(x5), BOX_##K(x6)); }
#define FIELD(C, T, N) F0(T, C, get##N) F1(V, C, set##N, T)

F0(V, Mobile, _1init)
F0(L, Mobile, generateIdentityKey)
F1(L, Mobile, identityAddress, L)
F1(L, Mobile, devicePublicKey, L)
F2(L, Mobile, signEnrollProof, L, J)
F2(L, Mobile, signPairProof, L, J)
F1(L, Mobile, signSelfRevoke, L)
F6(L, Mobile, signDeviceHeader, L, L, L, L, J, L)
F2(L, Mobile, fetchServers, L, L)
F4(L, Mobile, fetchBootstrapDoH, L, L, L, J)
F4(L, Mobile, fetchBootstrap, L, L, L, J)
F2(L, Mobile, verifyBootstrap, L, L)
F2(L, Mobile, authBootstrap, L, L)

F0(I, Config, _1_1New)
FIELD(Config, L, Server) FIELD(Config, L, Key) FIELD(Config, L, Token) FIELD(Config, L, IdentityKey)
FIELD(Config, Z, KeyFirst) FIELD(Config, L, DeviceKey) FIELD(Config, L, AuthURL) FIELD(Config, L, NetworkID)
FIELD(Config, L, ExtraNetworkIDs) FIELD(Config, L, CoordURL) FIELD(Config, L, CoordCertPin)
FIELD(Config, L, DeviceName) FIELD(Config, L, AppVersion) FIELD(Config, L, LocalAddrs)
FIELD(Config, L, Transport) FIELD(Config, L, WSPath) FIELD(Config, L, Obfs) FIELD(Config, L, SocksAddr)
FIELD(Config, Z, TLS) FIELD(Config, Z, TLSSkipVerify) FIELD(Config, L, RealityPublicKey)
FIELD(Config, L, RealityShortID) FIELD(Config, L, RealityServerName) FIELD(Config, L, RealityFingerprint)
FIELD(Config, Z, BlockTrackers) FIELD(Config, Z, PowerSave) FIELD(Config, L, SystemDNS)
FIELD(Config, J, HotspotProxyPort) FIELD(Config, L, HotspotProxyUser) FIELD(Config, L, HotspotProxyPass)
FIELD(Config, L, BypassDomains) FIELD(Config, L, BypassKnownIPs) FIELD(Config, Z, ServerAddressFresh)

F0(I, VPNAssignment, _1_1New)
FIELD(VPNAssignment, L, Address) FIELD(VPNAssignment, L, Gateway) FIELD(VPNAssignment, L, ExtraAddrs)
FIELD(VPNAssignment, L, ControlIP) FIELD(VPNAssignment, L, DNS) FIELD(VPNAssignment, J, MTU)

F5(I, TunnelSession, _1_1NewTunnelSession, L, L, L, L, L)
F0(L, TunnelSession, connect)
F1(V, TunnelSession, startRelayFd, I)
F1(V, TunnelSession, sendPacket, L)
F0(V, TunnelSession, startReceive)
F1(V, TunnelSession, setBypassListener, L)
F0(V, TunnelSession, disconnect)
F1(V, TunnelSession, updateToken, L)
F0(Z, TunnelSession, hotspotProxyRunning)
F0(L, TunnelSession, hotspotProxyError)
F0(J, TunnelSession, hotspotProxyConns)
F0(L, TunnelSession, usageJSON)
F0(L, TunnelSession, peersJSON)
F0(L, TunnelSession, directJSON)
F1(L, TunnelSession, checkSitesJSON, L)
F0(D, TunnelSession, rttMs)
F0(J, TunnelSession, bytesOut)
F0(J, TunnelSession, bytesIn)
F0(L, TunnelSession, endReason)

F2(I, Client, _1_1NewClient, L, L)
F0(V, Client, start)
F0(V, Client, stop)
F0(Z, Client, isConnected)
F1(V, Client, updateToken, L)
F0(J, Client, bytesOut)
F0(J, Client, bytesIn)

JNIEXPORT void JNICALL Java_go_Seq_destroyRef(JNIEnv *e, jclass self, jint r) {
	jobject a[] = {BOX_I(r)};
	call(e, "Seq.destroyRef", self, 1, a);
}

/* gojni.Fd: descriptors that Java cannot wrap (TUN fd, detached dialer fd, protectable sockets). */
JNIEXPORT jint JNICALL Java_gojni_Fd_socket(JNIEnv *e, jclass c, jboolean v6) {
	return socket(v6 ? AF_INET6 : AF_INET, SOCK_STREAM, 0);
}

JNIEXPORT jint JNICALL Java_gojni_Fd_connect(JNIEnv *e, jclass c, jint fd, jbyteArray addr, jint port) {
	struct sockaddr_in6 s6 = {0};
	struct sockaddr_in s4 = {0};
	int v6 = (*e)->GetArrayLength(e, addr) == 16;
	if (v6) {
		s6.sin6_family = AF_INET6;
		s6.sin6_port = htons(port);
		(*e)->GetByteArrayRegion(e, addr, 0, 16, (jbyte *)&s6.sin6_addr);
	} else {
		s4.sin_family = AF_INET;
		s4.sin_port = htons(port);
		(*e)->GetByteArrayRegion(e, addr, 0, 4, (jbyte *)&s4.sin_addr);
	}
	int r = v6 ? connect(fd, (struct sockaddr *)&s6, sizeof s6) : connect(fd, (struct sockaddr *)&s4, sizeof s4);
	return r < 0 ? -errno : 0;
}

/* >0 bytes read, 0 nothing within timeoutMs, -1 end of stream or error. */
JNIEXPORT jint JNICALL Java_gojni_Fd_read(JNIEnv *e, jclass c, jint fd, jbyteArray b, jint off, jint len, jint timeoutMs) {
	char buf[65536];
	struct pollfd p = {fd, POLLIN, 0};
	int r = poll(&p, 1, timeoutMs);
	if (r == 0 || (r < 0 && errno == EINTR)) return 0;
	if (r < 0 || (p.revents & POLLNVAL)) return -1;
	ssize_t n = read(fd, buf, len < (int)sizeof buf ? len : (int)sizeof buf);
	if (n < 0 && (errno == EINTR || errno == EAGAIN)) return 0;
	if (n <= 0) return -1;
	(*e)->SetByteArrayRegion(e, b, off, n, (jbyte *)buf);
	return n;
}

JNIEXPORT jint JNICALL Java_gojni_Fd_write(JNIEnv *e, jclass c, jint fd, jbyteArray b, jint off, jint len) {
	jbyte *p = (*e)->GetByteArrayElements(e, b, NULL);
	int done = 0;
	while (done < len) {
		ssize_t n = write(fd, p + off + done, len - done);
		if (n < 0 && errno == EINTR) continue;
		if (n <= 0) break;
		done += n;
	}
	(*e)->ReleaseByteArrayElements(e, b, p, JNI_ABORT);
	return done == len ? len : -1;
}

JNIEXPORT void JNICALL Java_gojni_Fd_close(JNIEnv *e, jclass c, jint fd) {
	close(fd);
}

JNIEXPORT void JNICALL Java_gojni_Fd_shutdown(JNIEnv *e, jclass c, jint fd) {
	shutdown(fd, SHUT_RDWR);
}
