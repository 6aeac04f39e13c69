/*
 * Stand-in for the native port library behind com.quademex.ioconnection.IOPortConnection.
 * A port is the Unix-domain stream socket whose path is the port name; the settings string is
 * ignored. Every function returns 0 on failure, as the Java side expects.
 */
#include <jni.h>
#include <poll.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

typedef struct {
  int fd;
  int timeoutMillis;
} Port;

/* Waits up to the port's time-out for the socket to be ready; returns 1 when it is. */
static int waitFor(Port *port, short events) {
  struct pollfd pfd = {port->fd, events, 0};
  return poll(&pfd, 1, port->timeoutMillis) > 0;
}

/* Reads what has come within the time-out: the byte count, 0 on time-out, -1 on error or end. */
static int readSome(Port *port, unsigned char *buf, int count) {
  if (!waitFor(port, POLLIN))
    return 0;
  int got = recv(port->fd, buf, count, 0);
  return got > 0 ? got : -1;
}

/* Writes what the socket takes now: the byte count, 0 when it is full, -1 on error. */
static int writeSome(Port *port, const unsigned char *buf, int count) {
  if (!waitFor(port, POLLOUT))
    return 0;
  return send(port->fd, buf, count, MSG_NOSIGNAL | MSG_DONTWAIT);
}

static int readFully(Port *port, unsigned char *buf, int count) {
  for (int done = 0; done < count;) {
    int got = readSome(port, buf + done, count - done);
    if (got <= 0)
      return 0;
    done += got;
  }
  return 1;
}

/* Sends DLE EOT n and reads the one-byte reply, skipping any ASB block that comes first. */
static int askStatus(Port *port, int n, unsigned char *reply) {
  unsigned char request[3] = {0x10, 0x04, (unsigned char)n};
  unsigned char asbRest[3];
  if (writeSome(port, request, 3) != 3)
    return 0;
  while (readFully(port, reply, 1)) {
    if ((*reply & 0x93) != 0x10)
      return 1;
    if (!readFully(port, asbRest, 3))
      return 0;
  }
  return 0;
}

static void setFlag(JNIEnv *env, jobject status, const char *name, int value) {
  jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, status), name, "Z");
  (*env)->SetBooleanField(env, status, field, value ? JNI_TRUE : JNI_FALSE);
}

static jint fillStatus(JNIEnv *env, jlong nativePort, jobject status) {
  Port *port = (Port *)(intptr_t)nativePort;
  unsigned char printer, cover, paper;
  if (!askStatus(port, 1, &printer) || !askStatus(port, 2, &cover) || !askStatus(port, 4, &paper))
    return 0;
  setFlag(env, status, "offline", printer & 0x08);
  setFlag(env, status, "coverOpen", cover & 0x04);
  setFlag(env, status, "receiptPaperNearEmptyInner", paper & 0x0C);
  setFlag(env, status, "receiptPaperEmpty", paper & 0x60);
  return 1;
}

JNIEXPORT jlong JNICALL Java_com_quademex_ioconnection_IOPortConnection_nativeOpenPort(
    JNIEnv *env, jclass cls, jstring name, jstring settings, jint ioTimeoutMillis) {
  struct sockaddr_un address = {.sun_family = AF_UNIX};
  const char *path = (*env)->GetStringUTFChars(env, name, NULL);
  strncpy(address.sun_path, path, sizeof(address.sun_path) - 1);
  (*env)->ReleaseStringUTFChars(env, name, path);

  int fd = socket(AF_UNIX, SOCK_STREAM, 0);
  if (fd < 0)
    return 0;
  if (connect(fd, (struct sockaddr *)&address, sizeof(address)) != 0) {
    close(fd);
    return 0;
  }
  Port *port = malloc(sizeof(Port));
  port->fd = fd;
  port->timeoutMillis = ioTimeoutMillis;
  return (jlong)(intptr_t)port;
}

JNIEXPORT jint JNICALL Java_com_quademex_ioconnection_IOPortConnection_nativeClosePort(
    JNIEnv *env, jclass cls, jlong nativePort) {
  Port *port = (Port *)(intptr_t)nativePort;
  close(port->fd);
  free(port);
  return 1;
}

JNIEXPORT jint JNICALL Java_com_quademex_ioconnection_IOPortConnection_nativeReadPort(
    JNIEnv *env, jclass cls, jlong nativePort, jbyteArray buf, jint offset, jint count,
    jintArray bytesRead) {
  unsigned char *data = malloc(count > 0 ? count : 1);
  jint got = readSome((Port *)(intptr_t)nativePort, data, count);
  if (got > 0)
    (*env)->SetByteArrayRegion(env, buf, offset, got, (jbyte *)data);
  free(data);
  if (got < 0)
    return 0;
  (*env)->SetIntArrayRegion(env, bytesRead, 0, 1, &got);
  return 1;
}

JNIEXPORT jint JNICALL Java_com_quademex_ioconnection_IOPortConnection_nativeWritePort(
    JNIEnv *env, jclass cls, jlong nativePort, jbyteArray buf, jint offset, jint count,
    jintArray bytesWritten) {
  unsigned char *data = malloc(count > 0 ? count : 1);
  (*env)->GetByteArrayRegion(env, buf, offset, count, (jbyte *)data);
  jint sent = writeSome((Port *)(intptr_t)nativePort, data, count);
  free(data);
  if (sent < 0)
    return 0;
  (*env)->SetIntArrayRegion(env, bytesWritten, 0, 1, &sent);
  return 1;
}

JNIEXPORT jint JNICALL Java_com_quademex_ioconnection_IOPortConnection_nativeGetParsedStatus(
    JNIEnv *env, jclass cls, jlong nativePort, jobject status) {
  return fillStatus(env, nativePort, status);
}

JNIEXPORT jint JNICALL Java_com_quademex_ioconnection_IOPortConnection_nativeBeginCheckedBlock(
    JNIEnv *env, jclass cls, jlong nativePort, jobject initialStatus) {
  return fillStatus(env, nativePort, initialStatus);
}

JNIEXPORT jint JNICALL Java_com_quademex_ioconnection_IOPortConnection_nativeEndCheckedBlock(
    JNIEnv *env, jclass cls, jlong nativePort, jobject finalStatus) {
  return fillStatus(env, nativePort, finalStatus);
}

JNIEXPORT jint JNICALL Java_com_quademex_ioconnection_IOPortConnection_nativeResetDevice(
    JNIEnv *env, jclass cls, jlong nativePort) {
  unsigned char reset[2] = {0x1B, 0x40};
  return writeSome((Port *)(intptr_t)nativePort, reset, 2) == 2;
}
