/*
 * Stand-in for the missing native library maxim_sha256_tools behind
 * com.lanlaria.sha256.SHA256NativeTools: SHA-256 with two options. skipconst leaves out the
 * adding back of the hash state after the last block (its working variables are the result);
 * reverse gives the 32 digest bytes in reverse order. Returns 1.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const unsigned int K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROTR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256(const unsigned char *msg, int len, int skipconst, int reverse, unsigned char *out)
{
    unsigned int h[8] = { 0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a,
                          0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19 };
    int padded = (len + 9 + 63) / 64 * 64, b, t, i;
    unsigned char *m = calloc(padded, 1);
    unsigned long long bits = (unsigned long long) len * 8;

    memcpy(m, msg, len);
    m[len] = 0x80;
    for (i = 0; i < 8; i++) m[padded - 1 - i] = (unsigned char) (bits >> (8 * i));

    for (b = 0; b < padded; b += 64) {
        unsigned int w[64], v[8], t1, t2;
        for (t = 0; t < 16; t++)
            w[t] = (unsigned int) m[b + 4 * t] << 24 | m[b + 4 * t + 1] << 16 | m[b + 4 * t + 2] << 8 | m[b + 4 * t + 3];
        for (t = 16; t < 64; t++)
            w[t] = (ROTR(w[t - 2], 17) ^ ROTR(w[t - 2], 19) ^ (w[t - 2] >> 10)) + w[t - 7]
                 + (ROTR(w[t - 15], 7) ^ ROTR(w[t - 15], 18) ^ (w[t - 15] >> 3)) + w[t - 16];
        memcpy(v, h, sizeof v);
        for (t = 0; t < 64; t++) {
            t1 = v[7] + (ROTR(v[4], 6) ^ ROTR(v[4], 11) ^ ROTR(v[4], 25)) + ((v[4] & v[5]) ^ (~v[4] & v[6])) + K[t] + w[t];
            t2 = (ROTR(v[0], 2) ^ ROTR(v[0], 13) ^ ROTR(v[0], 22)) + ((v[0] & v[1]) ^ (v[0] & v[2]) ^ (v[1] & v[2]));
            memmove(v + 1, v, 7 * sizeof *v);
            v[4] += t1;
            v[0] = t1 + t2;
        }
        for (i = 0; i < 8; i++) h[i] = (skipconst && b + 64 == padded) ? v[i] : h[i] + v[i];
    }
    free(m);

    for (i = 0; i < 32; i++) {
        unsigned char c = (unsigned char) (h[i / 4] >> (24 - 8 * (i % 4)));
        out[reverse ? 31 - i : i] = c;
    }
}

JNIEXPORT jint JNICALL Java_com_lanlaria_sha256_SHA256NativeTools_ComputeSHA256(JNIEnv *env, jclass cls,
        jbyteArray prom, jint size, jint skipconst, jint reverse, jbyteArray result)
{
    unsigned char digest[32], *msg = malloc(size > 0 ? size : 1);

    (*env)->GetByteArrayRegion(env, prom, 0, size, (jbyte *) msg);
    sha256(msg, size, skipconst, reverse, digest);
    free(msg);
    (*env)->SetByteArrayRegion(env, result, 0, 32, (const jbyte *) digest);
    return 1;
}

/* Same on int arrays holding one byte each; the result holds the digest bytes as signed values. */
JNIEXPORT jint JNICALL Java_com_lanlaria_sha256_SHA256NativeTools_ComputeSHA256Test(JNIEnv *env, jclass cls,
        jintArray prom, jint size, jint skipconst, jint reverse, jintArray result)
{
    unsigned char digest[32], *msg = malloc(size > 0 ? size : 1);
    jint *in = malloc((size > 0 ? size : 1) * sizeof(jint)), out[32];
    int i;

    (*env)->GetIntArrayRegion(env, prom, 0, size, in);
    for (i = 0; i < size; i++) msg[i] = (unsigned char) in[i];
    sha256(msg, size, skipconst, reverse, digest);
    free(msg);
    free(in);
    for (i = 0; i < 32; i++) out[i] = (signed char) digest[i];
    (*env)->SetIntArrayRegion(env, result, 0, 32, out);
    return 1;
}

/* Self-test: 1 if SHA-256 of "abc" (no options) is the standard digest, else 0. */
JNIEXPORT jint JNICALL Java_com_lanlaria_sha256_SHA256NativeTools_test0(JNIEnv *env, jclass cls)
{
    static const unsigned char abc[32] = {
        0xba, 0x78, 0x16, 0xbf, 0x8f, 0x01, 0xcf, 0xea, 0x41, 0x41, 0x40, 0xde, 0x5d, 0xae, 0x22, 0x23,
        0xb0, 0x03, 0x61, 0xa3, 0x96, 0x17, 0x7a, 0x9c, 0xb4, 0x10, 0xff, 0x61, 0xf2, 0x00, 0x15, 0xad
    };
    unsigned char digest[32];

    sha256((const unsigned char *) "abc", 3, 0, 0, digest);
    return memcmp(digest, abc, 32) == 0;
}
