/*
 * libhzbtjni: native side of com.cynerix.sdkjni.HzbtJni.
 * encode/decode: AES-128/ECB/PKCS#7, key = MD5(key string), cipher text as upper-case hex.
 * authFileWrite/deleteF/checkEnv: keep the server's Pack+Pgname and check it against this app
 * (digest of the package name, digest of the signature string), as LockApi does on login.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <openssl/evp.h>
#include <openssl/md5.h>

#define SIGN_PREFIX "A2A39978F1F2F366009800WW88Q12456+"

static char *auth_value = NULL;

static void md5_hex(const unsigned char *data, size_t len, char *out, int upper) {
    unsigned char digest[16];
    MD5(data, len, digest);
    for (int i = 0; i < 16; i++) {
        sprintf(out + i * 2, upper ? "%02X" : "%02x", digest[i]);
    }
    out[32] = 0;
}

static int aes(const char *key, const unsigned char *in, int len, unsigned char *out, int enc) {
    unsigned char k[16];
    int n = 0, total = 0;
    MD5((const unsigned char *) key, strlen(key), k);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    if (!ctx || !EVP_CipherInit_ex(ctx, EVP_aes_128_ecb(), NULL, k, NULL, enc)
        || !EVP_CipherUpdate(ctx, out, &n, in, len)) {
        EVP_CIPHER_CTX_free(ctx);
        return -1;
    }
    total = n;
    if (!EVP_CipherFinal_ex(ctx, out + total, &n)) {
        EVP_CIPHER_CTX_free(ctx);
        return -1;
    }
    EVP_CIPHER_CTX_free(ctx);
    return total + n;
}

static jstring empty(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_cynerix_sdkjni_HzbtJni_encode(JNIEnv *env, jclass cls, jobject ctx, jstring jkey, jstring jplain) {
    if (jkey == NULL || jplain == NULL) return empty(env);
    const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    const char *plain = (*env)->GetStringUTFChars(env, jplain, NULL);
    int len = (int) strlen(plain);
    unsigned char *buf = malloc(len + 16);
    char *hex = malloc((len + 16) * 2 + 1);
    int n = aes(key, (const unsigned char *) plain, len, buf, 1);
    hex[0] = 0;
    for (int i = 0; i < n; i++) sprintf(hex + i * 2, "%02X", buf[i]);
    jstring result = (*env)->NewStringUTF(env, hex);
    (*env)->ReleaseStringUTFChars(env, jkey, key);
    (*env)->ReleaseStringUTFChars(env, jplain, plain);
    free(buf);
    free(hex);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_cynerix_sdkjni_HzbtJni_decode(JNIEnv *env, jclass cls, jobject ctx, jstring jkey, jstring jhex) {
    if (jkey == NULL || jhex == NULL) return empty(env);
    const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    const char *hex = (*env)->GetStringUTFChars(env, jhex, NULL);
    int len = (int) strlen(hex) / 2, ok = strlen(hex) % 32 == 0 && len > 0;
    unsigned char *in = malloc(len + 1), *out = malloc(len + 17);
    for (int i = 0; ok && i < len; i++) {
        unsigned int b;
        ok = sscanf(hex + i * 2, "%2x", &b) == 1;
        in[i] = (unsigned char) b;
    }
    int n = ok ? aes(key, in, len, out, 0) : -1;
    jstring result;
    if (n < 0) {
        result = empty(env);
    } else {
        out[n] = 0;
        result = (*env)->NewStringUTF(env, (const char *) out);
    }
    (*env)->ReleaseStringUTFChars(env, jkey, key);
    (*env)->ReleaseStringUTFChars(env, jhex, hex);
    free(in);
    free(out);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_cynerix_sdkjni_HzbtJni_authFileWrite(JNIEnv *env, jclass cls, jstring content) {
    free(auth_value);
    auth_value = NULL;
    if (content == NULL) return 0;
    const char *s = (*env)->GetStringUTFChars(env, content, NULL);
    auth_value = strdup(s);
    (*env)->ReleaseStringUTFChars(env, content, s);
    return 1;
}

JNIEXPORT jint JNICALL
Java_com_cynerix_sdkjni_HzbtJni_deleteF(JNIEnv *env, jclass cls) {
    free(auth_value);
    auth_value = NULL;
    return 1;
}

static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    jobject r = m ? (*env)->CallObjectMethodV(env, obj, m, args) : NULL;
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return r;
}

/* 1 when the kept Pack+Pgname is the one this app's package name and signature give. */
JNIEXPORT jint JNICALL
Java_com_cynerix_sdkjni_HzbtJni_checkEnv(JNIEnv *env, jclass cls, jobject ctx) {
    if (auth_value == NULL || ctx == NULL) return 0;
    jstring pkg = call(env, ctx, "getPackageName", "()Ljava/lang/String;");
    jobject pm = call(env, ctx, "getPackageManager", "()Landroid/content/pm/PackageManager;");
    if (pkg == NULL || pm == NULL) return 0;
    jobject info = call(env, pm, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;", pkg, 64);
    if (info == NULL) return 0;
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "signatures", "[Landroid/content/pm/Signature;");
    jobjectArray signs = (*env)->GetObjectField(env, info, f);
    if (signs == NULL || (*env)->GetArrayLength(env, signs) == 0) return 0;
    jbyteArray cert = call(env, (*env)->GetObjectArrayElement(env, signs, 0), "toByteArray", "()[B");
    if (cert == NULL) return 0;

    char pgname[33], sign[33], pack[33], text[80];
    const char *name = (*env)->GetStringUTFChars(env, pkg, NULL);
    md5_hex((const unsigned char *) name, strlen(name), pgname, 0);
    (*env)->ReleaseStringUTFChars(env, pkg, name);
    jsize len = (*env)->GetArrayLength(env, cert);
    jbyte *bytes = (*env)->GetByteArrayElements(env, cert, NULL);
    int result = 0;
    for (int upper = 0; upper < 2 && !result; upper++) {
        md5_hex((const unsigned char *) bytes, len, sign, upper);
        snprintf(text, sizeof(text), "%s%s", SIGN_PREFIX, sign);
        md5_hex((const unsigned char *) text, strlen(text), pack, 0);
        char expected[65];
        snprintf(expected, sizeof(expected), "%s%s", pack, pgname);
        result = strcasecmp(expected, auth_value) == 0;
    }
    (*env)->ReleaseByteArrayElements(env, cert, bytes, JNI_ABORT);
    return result;
}
