/* Native side of com.ixvivio.smartcontroller.Entity.SERWriter: records raw frames into a SER
 * file (178-byte header, frames, trailer of per-frame UTC timestamps). One recording at a time,
 * kept in static state. */
#define _DEFAULT_SOURCE /* clock_gettime, localtime_r, tm_gmtoff with strict -std */
#define _FILE_OFFSET_BITS 64
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define JNIFN(name) Java_com_ixvivio_smartcontroller_Entity_SERWriter_##name
#define HEADER_SIZE 178
#define FRAMECOUNT_OFFSET 38
/* .NET ticks (100 ns since 0001-01-01) at the Unix epoch. */
#define EPOCH_TICKS 621355968000000000LL

static FILE *g_file = NULL;
static long long g_frameBytes = 0;
static int32_t g_frames = 0;
static int64_t *g_stamps = NULL; /* UTC ticks of each frame */
static int32_t g_stampCap = 0;

static void put32(unsigned char *p, uint32_t v) {
    for (int i = 0; i < 4; i++) p[i] = (unsigned char) (v >> (8 * i));
}

static void put64(unsigned char *p, uint64_t v) {
    for (int i = 0; i < 8; i++) p[i] = (unsigned char) (v >> (8 * i));
}

/* Current UTC time in ticks; local time too when local is not NULL. */
static int64_t now_ticks(int64_t *local) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    int64_t utc = EPOCH_TICKS + (int64_t) ts.tv_sec * 10000000 + ts.tv_nsec / 100;
    if (local != NULL) {
        struct tm lt;
        localtime_r(&ts.tv_sec, &lt);
        *local = utc + (int64_t) lt.tm_gmtoff * 10000000;
    }
    return utc;
}

/* Closes the file as it is and forgets the recording. */
static void release(void) {
    if (g_file != NULL) fclose(g_file);
    g_file = NULL;
    free(g_stamps);
    g_stamps = NULL;
    g_stampCap = 0;
    g_frames = 0;
}

/* dir: the file path; bpp: image type (0 RAW8, 2 RAW16); colorType: Bayer code (-1 mono,
 * 0 RG, 1 BG, 2 GR, 3 GB). */
JNIEXPORT void JNICALL JNIFN(init)(JNIEnv *env, jclass cls, jstring dir, jint width, jint height,
                                   jint bpp, jint colorType) {
    (void) cls;
    release(); /* an unfinished recording is closed as it is */
    if (dir == NULL || width <= 0 || height <= 0 || (bpp != 0 && bpp != 2)) return;
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    if (path == NULL) return;
    g_file = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, dir, path);
    if (g_file == NULL) return;

    int depth = bpp == 2 ? 16 : 8;
    g_frameBytes = (long long) width * height * (depth / 8);
    /* SER ColorID: MONO 0, RGGB 8, GRBG 9, GBRG 10, BGGR 11. */
    static const int colorIds[4] = {8, 11, 9, 10};
    int colorId = (colorType >= 0 && colorType <= 3) ? colorIds[colorType] : 0;

    unsigned char h[HEADER_SIZE];
    memset(h, 0, sizeof h);
    memcpy(h, "LUCAM-RECORDER", 14);
    put32(h + 14, 0);                   /* LuID */
    put32(h + 18, colorId);             /* ColorID */
    put32(h + 22, depth == 16 ? 1 : 0); /* LittleEndian: 16-bit data stays little-endian */
    put32(h + 26, width);               /* ImageWidth */
    put32(h + 30, height);              /* ImageHeight */
    put32(h + 34, depth);               /* PixelDepthPerPlane */
    put32(h + FRAMECOUNT_OFFSET, 0);    /* FrameCount, patched at the end */
    /* Observer, Instrument, Telescope (40 bytes each at 42, 82, 122) stay empty. */
    int64_t local, utc = now_ticks(&local);
    put64(h + 162, (uint64_t) local); /* DateTime */
    put64(h + 170, (uint64_t) utc);   /* DateTime_UTC */
    fwrite(h, 1, sizeof h, g_file);
}

/* Appends one frame as it comes (RAW8 bytes or RAW16 little-endian). */
JNIEXPORT void JNICALL JNIFN(writeframe)(JNIEnv *env, jclass cls, jbyteArray data) {
    (void) cls;
    if (g_file == NULL || data == NULL || g_frames == INT32_MAX) return;
    if (g_frames == g_stampCap) {
        int32_t cap = g_stampCap ? g_stampCap * 2 : 1024;
        int64_t *p = realloc(g_stamps, (size_t) cap * sizeof *p);
        if (p == NULL) return;
        g_stamps = p;
        g_stampCap = cap;
    }
    long long n = (*env)->GetArrayLength(env, data);
    if (n > g_frameBytes) n = g_frameBytes;
    unsigned char buf[65536];
    for (long long pos = 0; pos < n;) {
        jsize k = (jsize) (n - pos > (long long) sizeof buf ? (long long) sizeof buf : n - pos);
        (*env)->GetByteArrayRegion(env, data, (jsize) pos, k, (jbyte *) buf);
        fwrite(buf, 1, k, g_file);
        pos += k;
    }
    if (n < g_frameBytes) { /* short input: complete the frame with zeros */
        memset(buf, 0, sizeof buf);
        for (long long rest = g_frameBytes - n; rest > 0;) {
            size_t k = rest > (long long) sizeof buf ? sizeof buf : (size_t) rest;
            fwrite(buf, 1, k, g_file);
            rest -= k;
        }
    }
    g_stamps[g_frames++] = now_ticks(NULL);
}

/* Appends the timestamp trailer, patches FrameCount and closes the file. */
JNIEXPORT void JNICALL JNIFN(writetrailer)(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    if (g_file == NULL) return;
    unsigned char b[8];
    for (int32_t i = 0; i < g_frames; i++) {
        put64(b, (uint64_t) g_stamps[i]);
        fwrite(b, 1, 8, g_file);
    }
    put32(b, (uint32_t) g_frames);
    fseek(g_file, FRAMECOUNT_OFFSET, SEEK_SET);
    fwrite(b, 1, 4, g_file);
    release();
}
