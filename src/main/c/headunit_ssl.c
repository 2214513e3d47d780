/*
 * Native side of HeadUnitSSL: a TLS 1.2 client whose records pass through two memory BIOs, so the
 * Java code carries them in Android Auto's SSLHandshake and encrypted frames.
 * One session per process, as the Java methods are bound to no instance.
 */
#include <jni.h>
#include <stdio.h>
#include <openssl/err.h>
#include <openssl/ssl.h>

#define JNI_NAME(name) Java_com_belledex_mobile_1auto_1wirelles_services_android_1auto_HeadUnitSSL_##name

static SSL_CTX *ctx;
static SSL *ssl;
static BIO *read_bio;  /* records from the peer, read by SSL */
static BIO *write_bio; /* records that SSL writes for the peer */

static jbyteArray to_array(JNIEnv *env, const unsigned char *data, int length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) data);
    return array;
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeInitSslBeginHandshake)(JNIEnv *env, jobject self) {
    if (ssl != NULL) SSL_free(ssl);
    if (ctx == NULL) {
        ctx = SSL_CTX_new(TLS_client_method());
        if (ctx == NULL) return JNI_FALSE;
        SSL_CTX_set_min_proto_version(ctx, TLS1_2_VERSION);
        SSL_CTX_set_max_proto_version(ctx, TLS1_2_VERSION);
    }
    ssl = SSL_new(ctx);
    if (ssl == NULL) return JNI_FALSE;
    read_bio = BIO_new(BIO_s_mem());
    write_bio = BIO_new(BIO_s_mem());
    SSL_set_bio(ssl, read_bio, write_bio);
    SSL_set_connect_state(ssl);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL JNI_NAME(nativeDoSSLHandshake)(JNIEnv *env, jobject self) {
    return SSL_do_handshake(ssl);
}

JNIEXPORT jint JNICALL JNI_NAME(nativeIsContinueSSLHandShakeByResultCode)(JNIEnv *env, jobject self, jint result) {
    int error = SSL_get_error(ssl, result);
    return result <= 0 && (error == SSL_ERROR_WANT_READ || error == SSL_ERROR_WANT_WRITE) ? 1 : 0;
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeIsErrorSSLHandShakeByResultCode)(JNIEnv *env, jobject self, jint result) {
    return result <= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeFinishHandleSSLHandShake)(JNIEnv *env, jobject self) {
    return SSL_is_init_finished(ssl) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(nativeReadBioMessage)(JNIEnv *env, jobject self, jint length) {
    unsigned char buffer[length];
    int count = BIO_read(write_bio, buffer, length);
    return count > 0 ? to_array(env, buffer, count) : NULL;
}

JNIEXPORT jint JNICALL JNI_NAME(nativeWriteBioMessage)(JNIEnv *env, jobject self, jbyteArray data, jint length) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int count = BIO_write(read_bio, bytes, length);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return count;
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(nativeReadSSLMessage)(JNIEnv *env, jobject self, jint length) {
    unsigned char buffer[length];
    int count = SSL_read(ssl, buffer, length);
    return count > 0 ? to_array(env, buffer, count) : NULL;
}

JNIEXPORT void JNICALL JNI_NAME(printSslError)(JNIEnv *env, jobject self, jint result) {
    char text[256];
    fprintf(stderr, "HeadUnitSSL: SSL error %d for result %d\n", ssl != NULL ? SSL_get_error(ssl, result) : -1, result);
    for (unsigned long error = ERR_get_error(); error != 0; error = ERR_get_error()) {
        ERR_error_string_n(error, text, sizeof(text));
        fprintf(stderr, "HeadUnitSSL: %s\n", text);
    }
}

JNIEXPORT void JNICALL JNI_NAME(printSslInfo)(JNIEnv *env, jobject self) {
    if (ssl == NULL) return;
    fprintf(stderr, "HeadUnitSSL: %s, %s, %s\n", SSL_get_version(ssl), SSL_state_string_long(ssl),
            SSL_get_cipher_name(ssl));
}
