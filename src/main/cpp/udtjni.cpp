// Native half of krc.net.udt4.UDT on Debian's libudt (UDT 4).
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <cstring>
#include <udt/udt.h>

static void throwIo(JNIEnv* env, const char* type, const char* message) {
    jclass cls = env->FindClass(type);
    if (cls != NULL) env->ThrowNew(cls, message);
}

static void throwLastError(JNIEnv* env) {
    throwIo(env, "java/io/IOException", UDT::getlasterror().getErrorMessage());
}

static bool toAddress(JNIEnv* env, jstring host, jint port, sockaddr_in* addr) {
    std::memset(addr, 0, sizeof(*addr));
    addr->sin_family = AF_INET;
    addr->sin_port = htons((unsigned short) port);
    const char* chars = env->GetStringUTFChars(host, NULL);
    int ok = inet_pton(AF_INET, chars, &addr->sin_addr);
    env->ReleaseStringUTFChars(host, chars);
    if (ok != 1) throwIo(env, "java/io/IOException", "Not an IPv4 address");
    return ok == 1;
}

static UDTSOCKET boundSocket(JNIEnv* env, jstring host, jint port) {
    sockaddr_in local;
    if (!toAddress(env, host, port, &local)) return UDT::INVALID_SOCK;
    UDTSOCKET sock = UDT::socket(AF_INET, SOCK_STREAM, 0);
    if (sock == UDT::INVALID_SOCK || UDT::bind(sock, (sockaddr*) &local, sizeof(local)) == UDT::ERROR) {
        throwLastError(env);
        if (sock != UDT::INVALID_SOCK) UDT::close(sock);
        return UDT::INVALID_SOCK;
    }
    return sock;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM*, void*) {
    UDT::startup();
    return JNI_VERSION_1_6;
}

extern "C" {

JNIEXPORT jint JNICALL Java_krc_net_udt4_UDT_listen(JNIEnv* env, jclass, jstring addr, jint port) {
    UDTSOCKET sock = boundSocket(env, addr, port);
    if (sock == UDT::INVALID_SOCK) return -1;
    if (UDT::listen(sock, 50) == UDT::ERROR) {
        throwLastError(env);
        UDT::close(sock);
        return -1;
    }
    return sock;
}

JNIEXPORT jint JNICALL Java_krc_net_udt4_UDT_connect(JNIEnv* env, jclass, jstring remoteHost, jint remotePort,
        jstring localHost, jint localPort) {
    sockaddr_in remote;
    if (!toAddress(env, remoteHost, remotePort, &remote)) return -1;
    UDTSOCKET sock = boundSocket(env, localHost, localPort);
    if (sock == UDT::INVALID_SOCK) return -1;
    if (UDT::connect(sock, (sockaddr*) &remote, sizeof(remote)) == UDT::ERROR) {
        throwLastError(env);
        UDT::close(sock);
        return -1;
    }
    return sock;
}

JNIEXPORT jint JNICALL Java_krc_net_udt4_UDT_write(JNIEnv* env, jclass, jint id, jbyteArray data, jint offset, jint len) {
    jbyte* bytes = env->GetByteArrayElements(data, NULL);
    int sent = 0;
    while (sent < len) {
        int n = UDT::send(id, (char*) bytes + offset + sent, len - sent, 0);
        if (n == UDT::ERROR) {
            env->ReleaseByteArrayElements(data, bytes, JNI_ABORT);
            throwLastError(env);
            return -1;
        }
        sent += n;
    }
    env->ReleaseByteArrayElements(data, bytes, JNI_ABORT);
    return sent;
}

// Returns the bytes read, or -1 once the connection is closed; the receive timeout raises
// SocketTimeoutException and other failures IOException.
JNIEXPORT jint JNICALL Java_krc_net_udt4_UDT_read(JNIEnv* env, jclass, jint id, jbyteArray data, jint offset, jint len) {
    if (len == 0) return 0;
    jbyte* bytes = env->GetByteArrayElements(data, NULL);
    int n = UDT::recv(id, (char*) bytes + offset, len, 0);
    env->ReleaseByteArrayElements(data, bytes, n > 0 ? 0 : JNI_ABORT);
    if (n != UDT::ERROR) return n;
    int code = UDT::getlasterror().getErrorCode();
    if (code == CUDTException::ETIMEOUT || code == CUDTException::EASYNCRCV) {
        throwIo(env, "java/net/SocketTimeoutException", "UDT receive timed out");
    } else if (code == CUDTException::ECONNLOST || code == CUDTException::ENOCONN || code == CUDTException::EINVSOCK) {
        return -1;
    } else {
        throwLastError(env);
    }
    return -1;
}

JNIEXPORT void JNICALL Java_krc_net_udt4_UDT_close(JNIEnv*, jclass, jint id) {
    UDT::close(id);
}

JNIEXPORT void JNICALL Java_krc_net_udt4_UDT_setTimeout(JNIEnv* env, jclass, jint id, jint timeout) {
    int ms = timeout;
    if (UDT::setsockopt(id, 0, UDT_RCVTIMEO, &ms, sizeof(ms)) == UDT::ERROR) throwLastError(env);
}

static void setLong(JNIEnv* env, jclass cls, jobject obj, const char* name, jlong value) {
    env->SetLongField(obj, env->GetFieldID(cls, name, "J"), value);
}

static void setInt(JNIEnv* env, jclass cls, jobject obj, const char* name, jint value) {
    env->SetIntField(obj, env->GetFieldID(cls, name, "I"), value);
}

static void setDouble(JNIEnv* env, jclass cls, jobject obj, const char* name, jdouble value) {
    env->SetDoubleField(obj, env->GetFieldID(cls, name, "D"), value);
}

// Returns null when the socket has no statistics (it is closed).
JNIEXPORT jobject JNICALL Java_krc_net_udt4_UDT_getTraceInfo(JNIEnv* env, jclass, jint id) {
    UDT::TRACEINFO perf;
    if (UDT::perfmon(id, &perf) == UDT::ERROR) return NULL;
    jclass cls = env->FindClass("krc/net/udt4/UdtTraceInfo");
    jobject info = env->NewObject(cls, env->GetMethodID(cls, "<init>", "()V"));
    setLong(env, cls, info, "msTimeStamp", perf.msTimeStamp);
    setLong(env, cls, info, "pktSentTotal", perf.pktSentTotal);
    setLong(env, cls, info, "pktRecvTotal", perf.pktRecvTotal);
    setInt(env, cls, info, "pktSndLossTotal", perf.pktSndLossTotal);
    setInt(env, cls, info, "pktRcvLossTotal", perf.pktRcvLossTotal);
    setInt(env, cls, info, "pktRetransTotal", perf.pktRetransTotal);
    setInt(env, cls, info, "pktSentACKTotal", perf.pktSentACKTotal);
    setInt(env, cls, info, "pktRecvACKTotal", perf.pktRecvACKTotal);
    setInt(env, cls, info, "pktSentNAKTotal", perf.pktSentNAKTotal);
    setInt(env, cls, info, "pktRecvNAKTotal", perf.pktRecvNAKTotal);
    setLong(env, cls, info, "pktSent", perf.pktSent);
    setLong(env, cls, info, "pktRecv", perf.pktRecv);
    setInt(env, cls, info, "pktSndLoss", perf.pktSndLoss);
    setInt(env, cls, info, "pktRcvLoss", perf.pktRcvLoss);
    setInt(env, cls, info, "pktRetrans", perf.pktRetrans);
    setInt(env, cls, info, "pktSentACK", perf.pktSentACK);
    setInt(env, cls, info, "pktRecvACK", perf.pktRecvACK);
    setInt(env, cls, info, "pktSentNAK", perf.pktSentNAK);
    setInt(env, cls, info, "pktRecvNAK", perf.pktRecvNAK);
    setDouble(env, cls, info, "mbpsSendRate", perf.mbpsSendRate);
    setDouble(env, cls, info, "mbpsRecvRate", perf.mbpsRecvRate);
    setDouble(env, cls, info, "usPktSndPeriod", perf.usPktSndPeriod);
    setInt(env, cls, info, "pktFlowWindow", perf.pktFlowWindow);
    setInt(env, cls, info, "pktCongestionWindow", perf.pktCongestionWindow);
    setInt(env, cls, info, "pktFlightSize", perf.pktFlightSize);
    setDouble(env, cls, info, "msRTT", perf.msRTT);
    setDouble(env, cls, info, "mbpsBandwidth", perf.mbpsBandwidth);
    setInt(env, cls, info, "byteAvailSndBuf", perf.byteAvailSndBuf);
    setInt(env, cls, info, "byteAvailRcvBuf", perf.byteAvailRcvBuf);
    return info;
}

// Returns null when the socket has no local address.
JNIEXPORT jobject JNICALL Java_krc_net_udt4_UDT_getLocalSocketAddress(JNIEnv* env, jclass, jint id) {
    sockaddr_in addr;
    int len = sizeof(addr);
    if (UDT::getsockname(id, (sockaddr*) &addr, &len) == UDT::ERROR) return NULL;
    char host[INET_ADDRSTRLEN];
    inet_ntop(AF_INET, &addr.sin_addr, host, sizeof(host));
    jclass cls = env->FindClass("java/net/InetSocketAddress");
    jmethodID init = env->GetMethodID(cls, "<init>", "(Ljava/lang/String;I)V");
    return env->NewObject(cls, init, env->NewStringUTF(host), (jint) ntohs(addr.sin_port));
}

}
