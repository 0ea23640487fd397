/* Native side of com.ixvivio.smartcontroller.Entity.AVIWriter: records 8-bit frames into an
 * uncompressed AVI (RIFF 'AVI ', one video stream of 8-bit palettised DIBs with a grayscale
 * palette, 'idx1' index). One recording at a time, kept in static state. */
#define _DEFAULT_SOURCE /* clock_gettime, gmtime_r with strict -std */
#define _FILE_OFFSET_BITS 64
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define JNIFN(name) Java_com_ixvivio_smartcontroller_Entity_AVIWriter_##name

/* Layout of the headers written before the frames. */
#define AVIH_SIZE 56
#define STRH_SIZE 56
#define STRF_SIZE (40 + 256 * 4)                /* BITMAPINFOHEADER + palette */
#define STRL_END (12 + 12 + 8 + AVIH_SIZE + 12 + 8 + STRH_SIZE + 8 + STRF_SIZE)
#define HEADER_SIZE (STRL_END + 12)             /* ... + 'LIST' size 'movi' */
#define AVIF_HASINDEX 0x10
#define AVIIF_KEYFRAME 0x10

static FILE *g_file = NULL;
static int g_width = 0, g_height = 0;
static uint32_t g_stride = 0;     /* DIB row size, padded to 4 bytes */
static uint32_t g_frameSize = 0;  /* g_stride * g_height */
static uint32_t g_frames = 0;
static unsigned char *g_buf = NULL; /* one frame in DIB order */
static struct timespec g_start;

static unsigned char *put16(unsigned char *p, uint16_t v) {
    p[0] = (unsigned char) v;
    p[1] = (unsigned char) (v >> 8);
    return p + 2;
}

static unsigned char *put32(unsigned char *p, uint32_t v) {
    for (int i = 0; i < 4; i++) p[i] = (unsigned char) (v >> (8 * i));
    return p + 4;
}

static unsigned char *fourcc(unsigned char *p, const char *cc) {
    memcpy(p, cc, 4);
    return p + 4;
}

/* Writes all headers at the start of the file for the given frame count and rate. */
static void write_header(uint32_t frames, uint32_t rate, uint32_t scale) {
    unsigned char h[HEADER_SIZE];
    unsigned char *p = h;
    uint32_t moviSize = 4 + frames * (8 + g_frameSize);
    uint32_t fileSize = HEADER_SIZE + frames * (8 + g_frameSize) + (frames ? 8 + 16 * frames : 0);
    uint32_t usPerFrame = (uint32_t) ((1000000.0 * scale) / rate + 0.5);

    p = fourcc(p, "RIFF");
    p = put32(p, fileSize - 8);
    p = fourcc(p, "AVI ");
    p = fourcc(p, "LIST");
    p = put32(p, STRL_END - 20);
    p = fourcc(p, "hdrl");

    p = fourcc(p, "avih");
    p = put32(p, AVIH_SIZE);
    p = put32(p, usPerFrame);                                        /* dwMicroSecPerFrame */
    p = put32(p, (uint32_t) ((double) g_frameSize * rate / scale)); /* dwMaxBytesPerSec */
    p = put32(p, 0);                                                 /* dwPaddingGranularity */
    p = put32(p, AVIF_HASINDEX);                                     /* dwFlags */
    p = put32(p, frames);                                            /* dwTotalFrames */
    p = put32(p, 0);                                                 /* dwInitialFrames */
    p = put32(p, 1);                                                 /* dwStreams */
    p = put32(p, g_frameSize);                                       /* dwSuggestedBufferSize */
    p = put32(p, g_width);
    p = put32(p, g_height);
    memset(p, 0, 16);                                                /* dwReserved[4] */
    p += 16;

    p = fourcc(p, "LIST");
    p = put32(p, STRL_END - (12 + 12 + 8 + AVIH_SIZE) - 8);
    p = fourcc(p, "strl");

    p = fourcc(p, "strh");
    p = put32(p, STRH_SIZE);
    p = fourcc(p, "vids");      /* fccType */
    p = put32(p, 0);            /* fccHandler: uncompressed */
    p = put32(p, 0);            /* dwFlags */
    p = put16(p, 0);            /* wPriority */
    p = put16(p, 0);            /* wLanguage */
    p = put32(p, 0);            /* dwInitialFrames */
    p = put32(p, scale);        /* dwScale */
    p = put32(p, rate);         /* dwRate: frames per second = rate / scale */
    p = put32(p, 0);            /* dwStart */
    p = put32(p, frames);       /* dwLength */
    p = put32(p, g_frameSize);  /* dwSuggestedBufferSize */
    p = put32(p, 0xFFFFFFFFu);  /* dwQuality: default */
    p = put32(p, 0);            /* dwSampleSize */
    p = put16(p, 0);            /* rcFrame */
    p = put16(p, 0);
    p = put16(p, (uint16_t) g_width);
    p = put16(p, (uint16_t) g_height);

    p = fourcc(p, "strf");
    p = put32(p, STRF_SIZE);
    p = put32(p, 40);           /* biSize */
    p = put32(p, g_width);      /* biWidth */
    p = put32(p, g_height);     /* biHeight > 0: rows bottom-up */
    p = put16(p, 1);            /* biPlanes */
    p = put16(p, 8);            /* biBitCount */
    p = put32(p, 0);            /* biCompression: BI_RGB */
    p = put32(p, g_frameSize);  /* biSizeImage */
    p = put32(p, 0);            /* biXPelsPerMeter */
    p = put32(p, 0);            /* biYPelsPerMeter */
    p = put32(p, 256);          /* biClrUsed */
    p = put32(p, 0);            /* biClrImportant */
    for (int i = 0; i < 256; i++) { /* grayscale palette, RGBQUAD = B,G,R,0 */
        *p++ = (unsigned char) i;
        *p++ = (unsigned char) i;
        *p++ = (unsigned char) i;
        *p++ = 0;
    }

    p = fourcc(p, "LIST");
    p = put32(p, moviSize);
    p = fourcc(p, "movi");

    fseek(g_file, 0, SEEK_SET);
    fwrite(h, 1, sizeof h, g_file);
}

static void release(void) {
    if (g_file != NULL) fclose(g_file);
    g_file = NULL;
    free(g_buf);
    g_buf = NULL;
    g_frames = 0;
}

/* imgType 0 = RAW8, the only type recorded as AVI. */
JNIEXPORT void JNICALL JNIFN(init)(JNIEnv *env, jclass cls, jstring filename, jint imgWidth,
                                   jint imgHeight, jint imgType) {
    (void) cls;
    release(); /* an unfinished recording is dropped as it is */
    if (filename == NULL || imgWidth <= 0 || imgHeight <= 0 || imgType != 0) return;
    if (imgWidth > 65535 || imgHeight > 65535) return;
    g_width = imgWidth;
    g_height = imgHeight;
    g_stride = ((uint32_t) imgWidth + 3) & ~3u;
    if ((uint64_t) g_stride * imgHeight > 0x7FFFFFFF) return;
    g_frameSize = g_stride * imgHeight;
    g_buf = calloc(1, g_frameSize);
    if (g_buf == NULL) return;

    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    if (path == NULL) return;
    g_file = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (g_file == NULL) return;
    write_header(0, 1, 1); /* placeholder, rewritten at the end */
    clock_gettime(CLOCK_MONOTONIC, &g_start);
}

/* Appends one 8-bit frame of width*height bytes, top row first, as a '00db' chunk. */
JNIEXPORT void JNICALL JNIFN(writeframe)(JNIEnv *env, jclass cls, jbyteArray bytes) {
    (void) cls;
    if (g_file == NULL || g_buf == NULL || bytes == NULL) return;
    /* Stop taking frames before the file would pass the 32-bit RIFF size. */
    uint64_t after = (uint64_t) HEADER_SIZE + (uint64_t) (g_frames + 1) * (8 + g_frameSize + 16) + 8;
    if (after > 0xFFFFFFFFull) return;

    jsize len = (*env)->GetArrayLength(env, bytes);
    for (int y = 0; y < g_height; y++) {
        unsigned char *row = g_buf + (size_t) (g_height - 1 - y) * g_stride; /* bottom-up */
        long long off = (long long) y * g_width;
        jsize n = 0;
        if (off < len) n = (jsize) (len - off < g_width ? len - off : g_width);
        if (n > 0) (*env)->GetByteArrayRegion(env, bytes, (jsize) off, n, (jbyte *) row);
        memset(row + n, 0, g_stride - n); /* padding, or missing input */
    }
    unsigned char head[8];
    memcpy(head, "00db", 4);
    put32(head + 4, g_frameSize);
    fwrite(head, 1, 8, g_file);
    fwrite(g_buf, 1, g_frameSize, g_file);
    g_frames++;
}

/* Writes the index, then the headers with the frame count and the measured frame rate. */
JNIEXPORT void JNICALL JNIFN(writetrailer)(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    if (g_file == NULL) return;
    if (g_frames > 0) {
        unsigned char e[16];
        memcpy(e, "idx1", 4);
        put32(e + 4, 16 * g_frames);
        fwrite(e, 1, 8, g_file);
        for (uint32_t i = 0; i < g_frames; i++) {
            memcpy(e, "00db", 4);
            put32(e + 4, AVIIF_KEYFRAME);
            put32(e + 8, 4 + i * (8 + g_frameSize)); /* offset from the 'movi' fourcc */
            put32(e + 12, g_frameSize);
            fwrite(e, 1, 16, g_file);
        }
    }
    /* Frame rate from the wall-clock time since init, at least 1 fps, in 1/1000 steps. */
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    double secs = (now.tv_sec - g_start.tv_sec) + (now.tv_nsec - g_start.tv_nsec) / 1e9;
    double fps = secs > 0 ? g_frames / secs : 1;
    if (fps < 1) fps = 1;
    if (fps > 1000) fps = 1000;
    write_header(g_frames, (uint32_t) (fps * 1000 + 0.5), 1000);
    release();
}
