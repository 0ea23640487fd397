/* Native side of com.ixvivio.smartcontroller.Entity.FITWriter: writes one raw frame (RAW8 or
 * RAW16) as a FITS file with a single primary HDU. One file at a time, kept in static state. */
#define _DEFAULT_SOURCE /* clock_gettime, gmtime_r with strict -std */
#define _FILE_OFFSET_BITS 64
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define JNIFN(name) Java_com_ixvivio_smartcontroller_Entity_FITWriter_##name
#define BLOCK 2880
#define CARD 80

static FILE *g_file = NULL;
static long long g_frameBytes = 0; /* bytes of the data unit (one frame) */
static long long g_written = 0;    /* data bytes written so far */
static int g_bitpix = 8;

static char g_header[BLOCK * 2]; /* two blocks are plenty for the cards below */
static int g_cards = 0;

/* Appends one 80-column card, padded with spaces. */
static void card(const char *text) {
    if ((g_cards + 1) * CARD > (int) sizeof g_header) return;
    char *c = g_header + g_cards * CARD;
    size_t n = strlen(text);
    if (n > CARD) n = CARD;
    memset(c, ' ', CARD);
    memcpy(c, text, n);
    g_cards++;
}

/* Keyword with a value already formatted (right-justified to column 30 for numbers). */
static void card_value(const char *key, const char *value, const char *comment) {
    char line[CARD * 2];
    snprintf(line, sizeof line, "%-8.8s= %20s / %s", key, value, comment);
    card(line);
}

static void card_int(const char *key, long long v, const char *comment) {
    char buf[32];
    snprintf(buf, sizeof buf, "%lld", v);
    card_value(key, buf, comment);
}

/* Real value; FITS needs a decimal point or an exponent (upper-case E). */
static void card_real(const char *key, double v, const char *comment) {
    char buf[40];
    snprintf(buf, sizeof buf, "%.10G", v);
    if (!strchr(buf, '.') && !strchr(buf, 'E')) strcat(buf, ".0");
    card_value(key, buf, comment);
}

/* String value: quoted from column 11, inner quotes doubled, at least 8 characters. */
static void card_string(const char *key, const char *s, const char *comment) {
    char q[72];
    int n = 0;
    q[n++] = '\'';
    for (; *s && n < 67; s++) {
        if (*s == '\'') {
            if (n > 65) break;
            q[n++] = '\'';
        }
        q[n++] = *s;
    }
    while (n < 9) q[n++] = ' ';
    q[n++] = '\'';
    q[n] = 0;
    char line[CARD * 2];
    snprintf(line, sizeof line, "%-8.8s= %-20s / %s", key, q, comment);
    card(line);
}

/* Parses a whole number string (surrounding spaces allowed); returns 0 if it is not one. */
static int parse_double(const char *s, double *out) {
    char *end;
    if (s == NULL) return 0;
    double v = strtod(s, &end);
    if (end == s) return 0;
    while (*end == ' ') end++;
    if (*end) return 0;
    *out = v;
    return 1;
}

/* Copies a Java string into buf (empty when null). */
static void get_string(JNIEnv *env, jstring js, char *buf, size_t size) {
    buf[0] = 0;
    if (js == NULL) return;
    const char *s = (*env)->GetStringUTFChars(env, js, NULL);
    if (s == NULL) return;
    snprintf(buf, size, "%s", s);
    (*env)->ReleaseStringUTFChars(env, js, s);
}

/* Writes n zero bytes. */
static void write_zeros(long long n) {
    static const char zeros[BLOCK];
    while (n > 0) {
        size_t k = n > BLOCK ? BLOCK : (size_t) n;
        fwrite(zeros, 1, k, g_file);
        n -= k;
    }
}

/* Completes the data unit (missing frame data as zeros, then padding to 2880) and closes. */
static void finish(void) {
    if (g_file == NULL) return;
    long long total = g_frameBytes;
    if (g_written < total) write_zeros(total - g_written);
    if (total % BLOCK) write_zeros(BLOCK - total % BLOCK);
    fclose(g_file);
    g_file = NULL;
}

/* Arguments as the app passes them: imgDepth = image type (0 RAW8, 2 RAW16), imgBayer = Bayer
 * code (-1 mono, 0 RG, 1 BG, 2 GR, 3 GB); the strings are the quoted camera name, sensor
 * temperature (C), exposure (us), gain and bin. */
JNIEXPORT void JNICALL JNIFN(init)(JNIEnv *env, jclass cls, jstring filepath, jint imgWidth,
                                   jint imgHeight, jint imgDepth, jint imgBayer, jstring object,
                                   jstring telescop, jstring instrument, jstring observer,
                                   jstring notes) {
    (void) cls;
    finish();
    if (filepath == NULL || imgWidth <= 0 || imgHeight <= 0) return;
    if (imgDepth != 0 && imgDepth != 2) return;

    char path[4096], name[256], temp[64], expo[64], gain[64], bin[64];
    get_string(env, filepath, path, sizeof path);
    get_string(env, object, name, sizeof name);
    get_string(env, telescop, temp, sizeof temp);
    get_string(env, instrument, expo, sizeof expo);
    get_string(env, observer, gain, sizeof gain);
    get_string(env, notes, bin, sizeof bin);

    g_file = fopen(path, "wb");
    if (g_file == NULL) return;
    g_bitpix = imgDepth == 2 ? 16 : 8;
    g_frameBytes = (long long) imgWidth * imgHeight * (g_bitpix / 8);
    g_written = 0;

    g_cards = 0;
    card_value("SIMPLE", "T", "file conforms to FITS standard");
    card_int("BITPIX", g_bitpix, "bits per data value");
    card_int("NAXIS", 2, "number of data axes");
    card_int("NAXIS1", imgWidth, "image width");
    card_int("NAXIS2", imgHeight, "image height");
    if (g_bitpix == 16) {
        card_int("BZERO", 32768, "offset of unsigned 16-bit data");
        card_int("BSCALE", 1, "data scale");
    }
    card_string("ROWORDER", "TOP-DOWN", "first row is the top of the image");

    /* The camera name arrives already in single quotes: strip them and quote it properly. */
    size_t len = strlen(name);
    char *nm = name;
    if (len >= 2 && name[0] == '\'' && name[len - 1] == '\'') {
        name[len - 1] = 0;
        nm = name + 1;
    }
    card_string("INSTRUME", nm, "camera");

    double v;
    if (parse_double(temp, &v)) card_real("CCD-TEMP", v, "sensor temperature (C)");
    if (parse_double(expo, &v) && v >= 0) {
        card_real("EXPTIME", v / 1e6, "exposure time (s)");
        card_real("EXPOINUS", v, "exposure time (us)");
    }
    if (parse_double(gain, &v) && v >= 0) card_int("GAIN", (long long) v, "sensor gain");
    if (parse_double(bin, &v) && v >= 1) {
        card_int("XBINNING", (long long) v, "binning factor in width");
        card_int("YBINNING", (long long) v, "binning factor in height");
    }
    static const char *patterns[4] = {"RGGB", "BGGR", "GRBG", "GBRG"};
    if (imgBayer >= 0 && imgBayer <= 3) card_string("BAYERPAT", patterns[imgBayer], "Bayer pattern");

    /* Observation start in UTC, with milliseconds. */
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    struct tm utc;
    gmtime_r(&ts.tv_sec, &utc);
    char date[64];
    snprintf(date, sizeof date, "%04d-%02d-%02dT%02d:%02d:%02d.%03d", utc.tm_year + 1900,
             utc.tm_mon + 1, utc.tm_mday, utc.tm_hour, utc.tm_min, utc.tm_sec,
             (int) (ts.tv_nsec / 1000000));
    card_string("DATE-OBS", date, "UTC start of exposure");
    card("END");

    /* Header padded with spaces to whole blocks. */
    int bytes = g_cards * CARD;
    int padded = (bytes + BLOCK - 1) / BLOCK * BLOCK;
    memset(g_header + bytes, ' ', padded - bytes);
    fwrite(g_header, 1, padded, g_file);
}

/* Writes the one frame: RAW8 as is, RAW16 little-endian to big-endian minus 32768. */
JNIEXPORT void JNICALL JNIFN(writeframe)(JNIEnv *env, jclass cls, jbyteArray bytes) {
    (void) cls;
    if (g_file == NULL || bytes == NULL || g_written >= g_frameBytes) return;
    long long n = (*env)->GetArrayLength(env, bytes);
    if (n > g_frameBytes) n = g_frameBytes;
    if (g_bitpix == 16) n &= ~1LL;
    unsigned char buf[65536];
    for (long long pos = 0; pos < n;) {
        jsize k = (jsize) (n - pos > (long long) sizeof buf ? (long long) sizeof buf : n - pos);
        (*env)->GetByteArrayRegion(env, bytes, (jsize) pos, k, (jbyte *) buf);
        if (g_bitpix == 16) {
            for (jsize i = 0; i < k; i += 2) {
                unsigned char lo = buf[i], hi = buf[i + 1];
                buf[i] = hi ^ 0x80; /* value - 32768, big-endian */
                buf[i + 1] = lo;
            }
        }
        fwrite(buf, 1, k, g_file);
        pos += k;
    }
    if (n < g_frameBytes) write_zeros(g_frameBytes - n); /* short input: rest as zeros */
    g_written = g_frameBytes;
}

/* Pads the data unit to a multiple of 2880 bytes and closes the file. */
JNIEXPORT void JNICALL JNIFN(writetrailer)(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    finish();
}
