/* Stand-in for the camera device and its vendor library, simulated for this project. */
/*
 * A simulated cooled colour camera. Frames are rendered from the camera's state when they are
 * read; nothing is canned.
 *
 * Scene: a sky in sensor pixel coordinates (1280x960). A linear colour gradient fixed to the
 * sensor (blue-ish at the top, red-ish at the bottom), three coloured clouds, a bright white star
 * at the centre, a few coloured bright stars, faint field stars, a variable star and a star that
 * drifts slowly across the field. Scene values are 8-bit levels for a 10 ms exposure at gain 0.
 * The ST4 port moves everything but the gradient (the mount moves the sky): NORTH moves it up
 * (-y in the unflipped image), SOUTH down, EAST right (+x), WEST left, 5 sensor px per second.
 *
 * Pixel value (8-bit units) = scene x exposure/10ms x 10^(gain/200) x white balance
 *                             + dark current + offset/4, plus noise, clipped.
 * White balance: red pixels x WB_R/52, blue pixels x WB_B/95 (the defaults are neutral).
 * RAW8 stores round(value); RAW16 stores round(value x 256), little-endian, so the 8-bit value
 * sits in the upper byte and the noise fills the lower one.
 * Mosaic: RG (R at even row/even column, B at odd/odd) from the ROI's top-left, which is kept on
 * even sensor coordinates. Binning keeps the mosaic (each output pixel averages the bin x bin
 * sensor samples of its own colour; with hardware bin on it sums them). Flip mirrors the finished
 * mosaic, so the Bayer origin moves as on a real sensor (horizontal: GR, vertical: GB, both: BG).
 *
 * Timing: a video frame is ready every max(exposure, readout); readout is 1/60 s for a full
 * 1280x960 RAW8 frame, proportional to the frame's bytes, at least 2 ms, halved in high speed
 * mode. A reader gets the newest finished frame (frames it was too slow for are dropped).
 * Temperature starts at 20.0 C and moves 1 C/s toward the target while the cooler is on (the
 * cooler cannot heat above ambient), and back toward ambient when it is off.
 */
#define _POSIX_C_SOURCE 200809L
#include "ASICamera2.h"

#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

#define NCTL 18                 /* control types 0..17 */
#define AMBIENT_C 20.0          /* degrees C */
#define COOL_RATE 1.0           /* degrees C per second */
#define GUIDE_RATE 5.0          /* sensor pixels per second */
#define REF_EXPOSURE_US 10000.0 /* exposure at which scene values are taken as they are */
#define SKY_W 1600.0            /* the sky repeats with this period, so guiding never runs out */
#define SKY_H 1280.0
#define SKY_MARGIN 160.0

/* name, description, min, max, default, can_auto, writable, type */
static const simcam_control_info CONTROLS[] = {
    {"Gain", "Gain", 0, 300, 0, 1, 1, SIMCAM_CTL_GAIN},
    {"Exposure", "Exposure Time(us)", 32, 2000000000LL, 10000, 1, 1, SIMCAM_CTL_EXPOSURE},
    {"Gamma", "Gamma", 1, 100, 50, 0, 1, SIMCAM_CTL_GAMMA},
    {"WB_R", "White balance, red", 1, 99, 52, 1, 1, SIMCAM_CTL_WB_R},
    {"WB_B", "White balance, blue", 1, 99, 95, 1, 1, SIMCAM_CTL_WB_B},
    {"Offset", "Offset (black level)", 0, 100, 10, 0, 1, SIMCAM_CTL_OFFSET},
    {"Bandwidth", "USB bandwidth (percent)", 40, 100, 50, 1, 1, SIMCAM_CTL_BANDWIDTH},
    {"Temperature", "Sensor temperature (0.1 C)", -500, 1000, 200, 0, 0, SIMCAM_CTL_TEMPERATURE},
    {"Flip", "Flip: 1 horizontal, 2 vertical, 3 both", 0, 3, 0, 0, 1, SIMCAM_CTL_FLIP},
    {"Auto Max Gain", "Highest gain for auto gain", 0, 300, 150, 0, 1, SIMCAM_CTL_AUTO_MAX_GAIN},
    {"Auto Max Exposure", "Longest exposure for auto exposure (ms)", 1, 60000, 100, 0, 1,
     SIMCAM_CTL_AUTO_MAX_EXP},
    {"Auto Target Brightness", "Mean brightness auto aims at", 50, 160, 100, 0, 1,
     SIMCAM_CTL_AUTO_TARGET},
    {"Hardware Bin", "Binning sums pixels", 0, 1, 0, 0, 1, SIMCAM_CTL_HARDWARE_BIN},
    {"High Speed Mode", "Faster readout", 0, 1, 0, 0, 1, SIMCAM_CTL_HIGH_SPEED},
    {"Cooler Power", "Cooler power (percent)", 0, 100, 0, 0, 0, SIMCAM_CTL_COOLER_POWER},
    {"Target Temperature", "Cooler target temperature (C)", -40, 30, 0, 0, 1,
     SIMCAM_CTL_TARGET_TEMP},
    {"Cooler On", "Cooler on", 0, 1, 0, 0, 1, SIMCAM_CTL_COOLER_ON},
};
#define NUM_CONTROLS ((int)(sizeof(CONTROLS) / sizeof(CONTROLS[0])))

/* Everything a frame is rendered from, copied under the lock. */
typedef struct {
    int w, h, bin, type, sx, sy; /* ROI in binned pixels */
    int flip, hw_bin, dark;
    double exposure_us, gain, offset, wb_r, wb_b;
    double gx, gy;               /* mount shift, sensor pixels */
    double t;                    /* scene time, seconds */
    double temp_c;
    uint32_t seed;
} frame_params;

/* Measured on a rendered frame, for the auto controls. */
typedef struct {
    double mean;                 /* mean 8-bit level of all pixels */
    double sum[3];               /* per colour (R, G, B), unsaturated pixels, offset removed */
    long n[3];
} frame_stats;

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t cond;         /* signalled when video, ROI or exposure changes */
    int present, product_id;
    int open;
    long long val[NCTL];
    int autov[NCTL];
    int w, h, bin, type, sx, sy;
    int video;
    unsigned gen;                /* bumped on video start/stop, close, init */
    double last_frame;           /* time the last delivered video frame finished */
    uint32_t frames;
    int exp_state;
    double exp_end;
    frame_params exp_params;
    double temp_c, temp_t;
    int guide_on[4];
    double guide_since[4], guide_total[4];
} camera;

static camera cams[SIMCAM_MAX_CAMERAS];
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_once_t g_once = PTHREAD_ONCE_INIT;
static int g_count;
static double g_epoch;

/* ---------- scene ---------- */

typedef struct { double x, y, sigma, r, g, b; } object;

static const object CLOUDS[] = {
    {420, 360, 85, 55, 14, 10},  /* red emission cloud */
    {880, 610, 70, 12, 26, 60},  /* blue reflection cloud */
    {900, 220, 60, 8, 70, 20},   /* green cloud */
};
static const object BRIGHT_STARS[] = {
    {640, 480, 1.8, 700, 700, 650},  /* white, saturates at the defaults */
    {210, 150, 1.6, 320, 270, 170},  /* yellow */
    {1060, 170, 1.5, 140, 170, 300}, /* blue */
    {1150, 820, 1.5, 260, 140, 90},  /* orange */
    {520, 860, 1.4, 90, 95, 90},
    {760, 330, 1.3, 60, 60, 55},
};
#define NUM_FIELD_STARS 60
static object field_stars[NUM_FIELD_STARS];

static const object VARIABLE_STAR = {300, 700, 1.6, 250, 240, 220}; /* brightness x (1 +- 0.5), 4 s */
static const object MOVING_STAR = {100, 820, 1.6, 200, 190, 170};   /* drifts (+14, -6) px/s */

static double now_s(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void init_noise(void);

static void init_once(void)
{
    pthread_condattr_t ca;
    pthread_condattr_init(&ca);
    pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
    for (int i = 0; i < SIMCAM_MAX_CAMERAS; i++) {
        pthread_mutex_init(&cams[i].lock, NULL);
        pthread_cond_init(&cams[i].cond, &ca);
    }
    pthread_condattr_destroy(&ca);
    g_epoch = now_s();
    init_noise();

    /* faint field stars from a fixed pseudo-random sequence */
    uint32_t s = 12345;
    static const double tint[4][3] = {{1, 1, 1}, {1, 0.85, 0.6}, {0.7, 0.8, 1}, {1, 0.7, 0.5}};
    for (int i = 0; i < NUM_FIELD_STARS; i++) {
        s = s * 1664525u + 1013904223u; double a = (s >> 8) / 16777216.0;
        s = s * 1664525u + 1013904223u; double b = (s >> 8) / 16777216.0;
        s = s * 1664525u + 1013904223u; double c = (s >> 8) / 16777216.0;
        double amp = 12 + 140 * c * c * c;
        const double *t = tint[i % 4];
        object o = {a * SKY_W - SKY_MARGIN, b * SKY_H - SKY_MARGIN, 1.2 + 0.5 * c,
                    amp * t[0], amp * t[1], amp * t[2]};
        field_stars[i] = o;
    }
}

static inline int colour_at(int x, int y) /* 0 R, 1 G, 2 B for an RG mosaic */
{
    return (x & 1) + (y & 1) == 0 ? 0 : ((x & 1) && (y & 1)) ? 2 : 1;
}

/* Sky glow fixed to the sensor; linear, so its bin average is its value at the bin centre. */
static inline double background(int c, double x, double y)
{
    double u = x * (1.0 / SIMCAM_SENSOR_WIDTH), v = y * (1.0 / SIMCAM_SENSOR_HEIGHT);
    if (c == 0) return 8 + 8 * v;
    if (c == 1) return 10 + 4 * u;
    return 16 - 8 * v;
}

static double wrap(double v, double period)
{
    v = fmod(v + SKY_MARGIN, period);
    if (v < 0) v += period;
    return v - SKY_MARGIN;
}

/* Adds a round Gaussian (peak amp[c], sensor coordinates) to the ROI's signal plane. The bin
 * average of a separable function is the product of the row and column averages. */
static void add_gauss(float *sig, const frame_params *p, double cx, double cy, double sigma,
                      const double amp[3], double *gx, double *gy)
{
    int b = p->bin;
    double x0 = (double)p->sx * b, y0 = (double)p->sy * b;
    double reach = 3.5 * sigma + b; /* beyond 3.5 sigma a cloud is under 0.2 levels */
    int bx0 = (int)floor((cx - reach - x0) / b), bx1 = (int)ceil((cx + reach - x0) / b);
    int by0 = (int)floor((cy - reach - y0) / b), by1 = (int)ceil((cy + reach - y0) / b);
    if (bx0 < 0) bx0 = 0;
    if (by0 < 0) by0 = 0;
    if (bx1 > p->w - 1) bx1 = p->w - 1;
    if (by1 > p->h - 1) by1 = p->h - 1;
    if (bx0 > bx1 || by0 > by1) return;
    double k = 1.0 / (2 * sigma * sigma);
    for (int bx = bx0; bx <= bx1; bx++) {
        double s = 0;
        for (int i = 0; i < b; i++) {
            double d = x0 + (double)bx * b + i + 0.5 - cx;
            s += exp(-d * d * k);
        }
        gx[bx - bx0] = s / b;
    }
    for (int by = by0; by <= by1; by++) {
        double s = 0;
        for (int j = 0; j < b; j++) {
            double d = y0 + (double)by * b + j + 0.5 - cy;
            s += exp(-d * d * k);
        }
        gy[by - by0] = s / b;
    }
    for (int by = by0; by <= by1; by++) {
        float *row = sig + (size_t)by * p->w;
        for (int bx = bx0; bx <= bx1; bx++)
            row[bx] += (float)(amp[colour_at(bx, by)] * gx[bx - bx0] * gy[by - by0]);
    }
}

/* Draws a sky object where the mount has moved it, with its copies one sky period away so it
 * never pops in or out at the wrap. */
static void add_object(float *sig, const frame_params *p, double x, double y, const object *o,
                       double scale, double *gx, double *gy)
{
    double amp[3] = {o->r * scale, o->g * scale, o->b * scale};
    double cx = wrap(x + p->gx, SKY_W), cy = wrap(y + p->gy, SKY_H);
    for (int i = -1; i <= 1; i++)
        for (int j = -1; j <= 1; j++)
            add_gauss(sig, p, cx + i * SKY_W, cy + j * SKY_H, o->sigma, amp, gx, gy);
}

static inline uint32_t xorshift(uint32_t *s)
{
    uint32_t x = *s;
    x ^= x << 13;
    x ^= x >> 17;
    x ^= x << 5;
    return *s = x;
}

/* Normal noise with unit deviation, drawn once; each row of a frame reads it from a random
 * place. */
#define NOISE_LEN 8192
#define NTAB 2048 /* noise deviation table: signal levels 0..512 in quarters */
static float noise_table[NOISE_LEN];

static void init_noise(void)
{
    uint32_t s = 987654321u;
    for (int i = 0; i < NOISE_LEN; i += 2) {
        double u1 = (xorshift(&s) + 1.0) / 4294967297.0, u2 = xorshift(&s) / 4294967296.0;
        double r = sqrt(-2 * log(u1));
        noise_table[i] = (float)(r * cos(2 * M_PI * u2));
        noise_table[i + 1] = (float)(r * sin(2 * M_PI * u2));
    }
}

/* One pixel's level in 8-bit units: signal s plus offset and noise, clipped. sd[] holds the
 * noise deviation by signal in quarter levels. */
static inline double level(double s, double ped, const float *sd, double gf, float nz)
{
    int q4 = (int)(s * 4.0);
    double dev = q4 < NTAB ? sd[q4 < 0 ? 0 : q4] : sqrt(s * gf / 25.0);
    double v = s + ped + dev * nz;
    return v < 0 ? 0 : v > 255.996 ? 255.996 : v;
}

/* RAW8: the rounded level; RAW16: level x 256, little-endian. */
static inline void put_pixel(unsigned char *row, int x, double v, int raw16)
{
    if (raw16) {
        unsigned q = (unsigned)(v * 256.0 + 0.5); /* v <= 255.996, so q <= 65535 */
        row[2 * x] = (unsigned char)(q & 0xff);
        row[2 * x + 1] = (unsigned char)(q >> 8);
    } else {
        unsigned q = (unsigned)(v + 0.5);
        row[x] = (unsigned char)(q > 255 ? 255 : q);
    }
}

/* Renders one frame of p's ROI into out (frame_bytes long). */
static int render(const frame_params *p, unsigned char *out, frame_stats *st)
{
    int w = p->w, h = p->h, b = p->bin;
    float *sig = malloc((size_t)w * h * sizeof(float));
    double *tmp = malloc((size_t)(w + h) * sizeof(double));
    if (!sig || !tmp) {
        free(sig);
        free(tmp);
        return SIMCAM_E_GENERAL;
    }
    double x0 = (double)p->sx * b, y0 = (double)p->sy * b;

    for (int by = 0; by < h; by++)
        for (int bx = 0; bx < w; bx++)
            sig[(size_t)by * w + bx] = p->dark ? 0.0f
                : (float)background(colour_at(bx, by), x0 + (bx + 0.5) * b, y0 + (by + 0.5) * b);

    if (!p->dark) {
        double *gx = tmp, *gy = tmp + w;
        for (size_t i = 0; i < sizeof(CLOUDS) / sizeof(CLOUDS[0]); i++)
            add_object(sig, p, CLOUDS[i].x, CLOUDS[i].y, &CLOUDS[i], 1, gx, gy);
        for (size_t i = 0; i < sizeof(BRIGHT_STARS) / sizeof(BRIGHT_STARS[0]); i++)
            add_object(sig, p, BRIGHT_STARS[i].x, BRIGHT_STARS[i].y, &BRIGHT_STARS[i], 1, gx, gy);
        for (int i = 0; i < NUM_FIELD_STARS; i++)
            add_object(sig, p, field_stars[i].x, field_stars[i].y, &field_stars[i], 1, gx, gy);
        add_object(sig, p, VARIABLE_STAR.x, VARIABLE_STAR.y, &VARIABLE_STAR,
                   1 + 0.5 * sin(2 * M_PI * p->t / 4.0), gx, gy);
        add_object(sig, p, MOVING_STAR.x + 14 * p->t, MOVING_STAR.y - 6 * p->t, &MOVING_STAR, 1,
                   gx, gy);
    }

    double gf = pow(10.0, p->gain / 200.0);
    double binf = p->hw_bin ? (double)b * b : 1.0;
    double scale = p->exposure_us / REF_EXPOSURE_US * gf * binf;
    double k[3] = {scale * p->wb_r / 52.0, scale, scale * p->wb_b / 95.0};
    double ped = p->offset / 4.0;
    /* dark current: 0.5 levels per second at 20 C, doubling every 6 C */
    double dark = 0.5 * pow(2.0, (p->temp_c - 20.0) / 6.0) * (p->exposure_us / 1e6) * gf * binf;
    /* noise deviation by signal level (read noise, and shot noise at 25 electrons per level at
     * gain 0), tabulated in quarter levels */
    float sd[NTAB];
    for (int i = 0; i < NTAB; i++) sd[i] = (float)sqrt(0.1225 * gf * gf + (i / 4.0) * gf / 25.0);
    uint32_t rng = p->seed ? p->seed : 1;
    int raw16 = p->type == SIMCAM_IMG_RAW16, flip_h = p->flip & 1, flip_v = p->flip & 2;
    double total = 0, sum[3] = {0, 0, 0}; /* locals: out may alias anything */
    long cnt[3] = {0, 0, 0};

    for (int by = 0; by < h; by++) {
        const float *row = sig + (size_t)by * w;
        const float *nz = noise_table + xorshift(&rng) % (NOISE_LEN - SIMCAM_SENSOR_WIDTH);
        unsigned char *orow = out + (size_t)(flip_v ? h - 1 - by : by) * w * (raw16 ? 2 : 1);
        /* a row holds two colours: c0 at even columns, c1 at odd ones (w is even) */
        int c0 = colour_at(0, by), c1 = colour_at(1, by);
        double k0 = k[c0], k1 = k[c1], rt = 0, s0 = 0, s1 = 0;
        long n0 = 0, n1 = 0;
        for (int bx = 0; bx < w; bx += 2) {
            double v0 = level(row[bx] * k0 + dark, ped, sd, gf, nz[bx]);
            double v1 = level(row[bx + 1] * k1 + dark, ped, sd, gf, nz[bx + 1]);
            rt += v0 + v1;
            if (v0 < 250) { s0 += v0 - ped; n0++; }
            if (v1 < 250) { s1 += v1 - ped; n1++; }
            int ox0 = flip_h ? w - 1 - bx : bx, ox1 = flip_h ? w - 2 - bx : bx + 1;
            put_pixel(orow, ox0, v0, raw16);
            put_pixel(orow, ox1, v1, raw16);
        }
        total += rt;
        sum[c0] += s0;
        sum[c1] += s1;
        cnt[c0] += n0;
        cnt[c1] += n1;
    }
    st->mean = total / ((double)w * h);
    for (int c = 0; c < 3; c++) {
        st->sum[c] = sum[c];
        st->n[c] = cnt[c];
    }
    free(sig);
    free(tmp);
    return SIMCAM_OK;
}

/* ---------- camera state (all called with the camera locked) ---------- */

static int control_index(int type)
{
    for (int i = 0; i < NUM_CONTROLS; i++)
        if (CONTROLS[i].type == type) return i;
    return -1;
}

static void update_temp(camera *c, double now)
{
    double dt = now - c->temp_t;
    if (dt <= 0) return;
    double goal = AMBIENT_C;
    if (c->val[SIMCAM_CTL_COOLER_ON]) {
        goal = (double)c->val[SIMCAM_CTL_TARGET_TEMP];
        if (goal > AMBIENT_C) goal = AMBIENT_C;
    }
    double step = COOL_RATE * dt;
    if (c->temp_c > goal)
        c->temp_c = c->temp_c - step < goal ? goal : c->temp_c - step;
    else
        c->temp_c = c->temp_c + step > goal ? goal : c->temp_c + step;
    c->temp_t = now;
}

static long long cooler_power(const camera *c)
{
    if (!c->val[SIMCAM_CTL_COOLER_ON]) return 0;
    double goal = (double)c->val[SIMCAM_CTL_TARGET_TEMP];
    double p = 2 * (AMBIENT_C - c->temp_c) + 10 * (c->temp_c > goal ? c->temp_c - goal : 0);
    return p < 0 ? 0 : p > 100 ? 100 : llround(p);
}

static void guide_shift(const camera *c, double t, double *gx, double *gy)
{
    double tot[4];
    for (int d = 0; d < 4; d++) {
        tot[d] = c->guide_total[d];
        if (c->guide_on[d] && t > c->guide_since[d]) tot[d] += t - c->guide_since[d];
    }
    *gx = GUIDE_RATE * (tot[SIMCAM_GUIDE_EAST] - tot[SIMCAM_GUIDE_WEST]);
    *gy = GUIDE_RATE * (tot[SIMCAM_GUIDE_SOUTH] - tot[SIMCAM_GUIDE_NORTH]);
}

static void guide_all_off(camera *c, double now)
{
    for (int d = 0; d < 4; d++) {
        if (c->guide_on[d]) c->guide_total[d] += now - c->guide_since[d];
        c->guide_on[d] = 0;
    }
}

static long long simcam_frame_bytes(int width, int height, int img_type)
{
    return (long long)width * height * (img_type == SIMCAM_IMG_RAW16 ? 2 : 1);
}

static double readout_s(const camera *c)
{
    double r = (1.0 / 60.0) * simcam_frame_bytes(c->w, c->h, c->type)
               / ((double)SIMCAM_SENSOR_WIDTH * SIMCAM_SENSOR_HEIGHT);
    if (r < 0.002) r = 0.002;
    if (c->val[SIMCAM_CTL_HIGH_SPEED]) r *= 0.5;
    return r;
}

static double interval_s(const camera *c)
{
    double e = c->val[SIMCAM_CTL_EXPOSURE] / 1e6, r = readout_s(c);
    return e > r ? e : r;
}

/* Controls, ROI and modes back to their defaults; the temperature carries on. */
static void set_defaults(camera *c, double now)
{
    update_temp(c, now);
    for (int i = 0; i < NUM_CONTROLS; i++) {
        c->val[CONTROLS[i].type] = CONTROLS[i].def;
        c->autov[CONTROLS[i].type] = 0;
    }
    c->w = SIMCAM_SENSOR_WIDTH;
    c->h = SIMCAM_SENSOR_HEIGHT;
    c->bin = 1;
    c->type = SIMCAM_IMG_RAW8;
    c->sx = c->sy = 0;
    c->video = 0;
    c->exp_state = SIMCAM_EXP_IDLE;
    guide_all_off(c, now);
    c->gen++;
    pthread_cond_broadcast(&c->cond);
}

static void fill_params(camera *c, frame_params *p, double t)
{
    p->w = c->w;
    p->h = c->h;
    p->bin = c->bin;
    p->type = c->type;
    p->sx = c->sx;
    p->sy = c->sy;
    p->flip = (int)c->val[SIMCAM_CTL_FLIP];
    p->hw_bin = (int)c->val[SIMCAM_CTL_HARDWARE_BIN];
    p->dark = 0;
    p->exposure_us = (double)c->val[SIMCAM_CTL_EXPOSURE];
    p->gain = (double)c->val[SIMCAM_CTL_GAIN];
    p->offset = (double)c->val[SIMCAM_CTL_OFFSET];
    p->wb_r = (double)c->val[SIMCAM_CTL_WB_R];
    p->wb_b = (double)c->val[SIMCAM_CTL_WB_B];
    guide_shift(c, t, &p->gx, &p->gy);
    p->t = t - g_epoch;
    update_temp(c, now_s());
    p->temp_c = c->temp_c;
    c->frames++;
    p->seed = (c->frames * 2654435761u) ^ (uint32_t)(c - cams + 1) * 40503u;
}

static double clampd(double v, double lo, double hi)
{
    return v < lo ? lo : v > hi ? hi : v;
}

/* Auto exposure, gain and white balance, after each video frame. Exposure goes up before gain
 * and gain comes down before exposure, within the auto limits. */
static void apply_auto(camera *c, const frame_params *p, const frame_stats *st)
{
    int ae = c->autov[SIMCAM_CTL_EXPOSURE], ag = c->autov[SIMCAM_CTL_GAIN];
    if (ae || ag) {
        double ped = p->offset / 4.0;
        double cur = st->mean - ped, want = c->val[SIMCAM_CTL_AUTO_TARGET] - ped;
        if (cur < 0.5) cur = 0.5;
        if (want < 1) want = 1;
        double r = pow(clampd(want / cur, 0.125, 8.0), 0.6); /* damped step */
        if (fabs(log(r)) < 0.01) r = 1; /* close enough; the limits below still apply */
        double e = p->exposure_us, g = p->gain;
        double emin = (double)CONTROLS[control_index(SIMCAM_CTL_EXPOSURE)].min;
        double emax = c->val[SIMCAM_CTL_AUTO_MAX_EXP] * 1000.0;
        double gmax = (double)c->val[SIMCAM_CTL_AUTO_MAX_GAIN];
        if (r >= 1) {
            if (ae) {
                double ne = clampd(e * r, emin, emax);
                r *= e / ne;
                e = ne;
            }
            if (ag) g = clampd(g + 200 * log10(r), 0, gmax);
        } else {
            if (ag) {
                double ng = clampd(g + 200 * log10(r), 0, gmax);
                r /= pow(10.0, (ng - g) / 200.0);
                g = ng;
            }
            if (ae) e = clampd(e * r, emin, emax);
        }
        if (ae) c->val[SIMCAM_CTL_EXPOSURE] = llround(e);
        if (ag) c->val[SIMCAM_CTL_GAIN] = llround(g);
    }
    /* grey world: nudge red and blue so their means match green */
    if (st->n[0] && st->n[1] && st->n[2]) {
        double mr = st->sum[0] / st->n[0], mg = st->sum[1] / st->n[1], mb = st->sum[2] / st->n[2];
        if (c->autov[SIMCAM_CTL_WB_R] && mr > 0.5 && mg > 0.5)
            c->val[SIMCAM_CTL_WB_R] = llround(clampd(p->wb_r * sqrt(mg / mr), 1, 99));
        if (c->autov[SIMCAM_CTL_WB_B] && mb > 0.5 && mg > 0.5)
            c->val[SIMCAM_CTL_WB_B] = llround(clampd(p->wb_b * sqrt(mg / mb), 1, 99));
    }
}

/* Locks camera id; fails (unlocked) on a bad id or, if need_open, a closed camera. */
static int lock_cam(int id, camera **out, int need_open)
{
    if (id < 0 || id >= SIMCAM_MAX_CAMERAS) return SIMCAM_E_BAD_ID;
    pthread_once(&g_once, init_once);
    camera *c = &cams[id];
    pthread_mutex_lock(&c->lock);
    if (!c->present) {
        pthread_mutex_unlock(&c->lock);
        return SIMCAM_E_BAD_ID;
    }
    if (need_open && !c->open) {
        pthread_mutex_unlock(&c->lock);
        return SIMCAM_E_CLOSED;
    }
    *out = c;
    return SIMCAM_OK;
}

static void unlock_cam(camera *c)
{
    pthread_mutex_unlock(&c->lock);
}

/* ---------- enumeration, open, close ---------- */

int simcam_set_devices(const int *product_ids, int count)
{
    if (count < 0 || (count > 0 && !product_ids)) return SIMCAM_E_GENERAL;
    pthread_once(&g_once, init_once);
    int n = count < SIMCAM_MAX_CAMERAS ? count : SIMCAM_MAX_CAMERAS;
    double now = now_s();
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < SIMCAM_MAX_CAMERAS; i++) {
        camera *c = &cams[i];
        pthread_mutex_lock(&c->lock);
        if (i < n && (!c->present || c->product_id != product_ids[i])) {
            /* a new camera at this index */
            c->present = 1;
            c->product_id = product_ids[i];
            c->open = 0;
            c->frames = 0;
            c->temp_c = AMBIENT_C;
            c->temp_t = now;
            memset(c->guide_total, 0, sizeof(c->guide_total));
            set_defaults(c, now);
        } else if (i >= n && c->present) {
            /* unplugged */
            c->present = 0;
            c->open = 0;
            c->video = 0;
            c->gen++;
            pthread_cond_broadcast(&c->cond);
        }
        pthread_mutex_unlock(&c->lock);
    }
    g_count = n;
    pthread_mutex_unlock(&g_lock);
    return SIMCAM_OK;
}

int simcam_count(void)
{
    pthread_once(&g_once, init_once);
    pthread_mutex_lock(&g_lock);
    int n = g_count;
    pthread_mutex_unlock(&g_lock);
    return n;
}

int simcam_get_info(int index, simcam_info *out)
{
    camera *c;
    if (!out) return SIMCAM_E_GENERAL;
    if (lock_cam(index, &c, 0) != SIMCAM_OK) return SIMCAM_E_BAD_INDEX;
    memset(out, 0, sizeof(*out));
    strcpy(out->name, "Simulated Cooled Camera");
    out->id = index;
    out->product_id = c->product_id;
    unlock_cam(c);
    out->width = SIMCAM_SENSOR_WIDTH;
    out->height = SIMCAM_SENSOR_HEIGHT;
    out->is_color = 1;
    out->bayer = SIMCAM_BAYER_RG;
    for (int b = 1; b <= 4; b++) out->bins[b - 1] = b;
    out->img_types[0] = SIMCAM_IMG_RAW8;
    out->img_types[1] = SIMCAM_IMG_RAW16;
    for (int i = 2; i < 8; i++) out->img_types[i] = SIMCAM_IMG_END;
    out->pixel_um = 3.75;
    out->has_shutter = 0;
    out->has_st4 = 1;
    out->has_cooler = 1;
    out->usb3_host = 0;
    out->usb3_camera = 0;
    out->e_per_adu = 0.25f;
    return SIMCAM_OK;
}

int simcam_open(int id, int usb_fd)
{
    camera *c;
    int err = lock_cam(id, &c, 0);
    if (err) return err;
    if (usb_fd < 0) {
        unlock_cam(c);
        return SIMCAM_E_REMOVED;
    }
    if (!c->open) {
        set_defaults(c, now_s());
        c->open = 1;
    }
    unlock_cam(c);
    return SIMCAM_OK;
}

int simcam_init(int id)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    set_defaults(c, now_s());
    unlock_cam(c);
    return SIMCAM_OK;
}

int simcam_close(int id)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    double now = now_s();
    update_temp(c, now);
    c->val[SIMCAM_CTL_COOLER_ON] = 0;
    guide_all_off(c, now);
    c->open = 0;
    c->video = 0;
    c->exp_state = SIMCAM_EXP_IDLE;
    c->gen++;
    pthread_cond_broadcast(&c->cond);
    unlock_cam(c);
    return SIMCAM_OK;
}

/* ---------- controls ---------- */

int simcam_control_count(int id, int *count)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    unlock_cam(c);
    if (count) *count = NUM_CONTROLS;
    return SIMCAM_OK;
}

int simcam_control_info_at(int id, int index, simcam_control_info *out)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    unlock_cam(c);
    if (index < 0 || index >= NUM_CONTROLS || !out) return SIMCAM_E_BAD_CONTROL;
    *out = CONTROLS[index];
    return SIMCAM_OK;
}

int simcam_control_info_of(int id, int type, simcam_control_info *out)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    unlock_cam(c);
    int i = control_index(type);
    if (i < 0 || !out) return SIMCAM_E_BAD_CONTROL;
    *out = CONTROLS[i];
    return SIMCAM_OK;
}

int simcam_get_control(int id, int type, long long *value, int *is_auto)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    if (control_index(type) < 0) {
        unlock_cam(c);
        return SIMCAM_E_BAD_CONTROL;
    }
    update_temp(c, now_s());
    long long v;
    if (type == SIMCAM_CTL_TEMPERATURE)
        v = llround(c->temp_c * 10.0);
    else if (type == SIMCAM_CTL_COOLER_POWER)
        v = cooler_power(c);
    else
        v = c->val[type];
    if (value) *value = v;
    if (is_auto) *is_auto = c->autov[type];
    unlock_cam(c);
    return SIMCAM_OK;
}

int simcam_set_control(int id, int type, long long value, int is_auto)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    int i = control_index(type);
    if (i < 0 || !CONTROLS[i].writable) {
        unlock_cam(c);
        return SIMCAM_E_BAD_CONTROL;
    }
    update_temp(c, now_s()); /* integrate the old cooler state up to now */
    if (value < CONTROLS[i].min) value = CONTROLS[i].min;
    if (value > CONTROLS[i].max) value = CONTROLS[i].max;
    c->val[type] = value;
    c->autov[type] = CONTROLS[i].can_auto && is_auto;
    pthread_cond_broadcast(&c->cond); /* a waiting reader recomputes its frame time */
    unlock_cam(c);
    return SIMCAM_OK;
}

/* ---------- ROI ---------- */

int simcam_set_roi(int id, int width, int height, int bin, int img_type)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    if (bin < 1 || bin > 4 || width <= 0 || height <= 0 || width % 8 || height % 2
        || width * bin > SIMCAM_SENSOR_WIDTH || height * bin > SIMCAM_SENSOR_HEIGHT)
        err = SIMCAM_E_BAD_SIZE;
    else if (img_type != SIMCAM_IMG_RAW8 && img_type != SIMCAM_IMG_RAW16)
        err = SIMCAM_E_BAD_IMG_TYPE;
    else {
        c->w = width;
        c->h = height;
        c->bin = bin;
        c->type = img_type;
        /* centred, on even coordinates so the mosaic starts with R */
        c->sx = ((SIMCAM_SENSOR_WIDTH / bin - width) / 2) & ~1;
        c->sy = ((SIMCAM_SENSOR_HEIGHT / bin - height) / 2) & ~1;
        pthread_cond_broadcast(&c->cond);
    }
    unlock_cam(c);
    return err;
}

int simcam_get_roi(int id, int *width, int *height, int *bin, int *img_type)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    if (width) *width = c->w;
    if (height) *height = c->h;
    if (bin) *bin = c->bin;
    if (img_type) *img_type = c->type;
    unlock_cam(c);
    return SIMCAM_OK;
}

/* Start in binned pixels; rounded down to even so the mosaic keeps its RG origin. */
int simcam_set_start(int id, int x, int y)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    if (x < 0 || y < 0 || x + c->w > SIMCAM_SENSOR_WIDTH / c->bin
        || y + c->h > SIMCAM_SENSOR_HEIGHT / c->bin)
        err = SIMCAM_E_OUT_OF_BOUNDS;
    else {
        c->sx = x & ~1;
        c->sy = y & ~1;
    }
    unlock_cam(c);
    return err;
}

int simcam_get_start(int id, int *x, int *y)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    if (x) *x = c->sx;
    if (y) *y = c->sy;
    unlock_cam(c);
    return SIMCAM_OK;
}

/* ---------- video ---------- */

int simcam_video_start(int id)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    double now = now_s();
    if (c->exp_state == SIMCAM_EXP_WORKING && now < c->exp_end) {
        unlock_cam(c);
        return SIMCAM_E_EXPOSING;
    }
    if (!c->video) {
        c->video = 1;
        c->last_frame = now;
        c->gen++;
    }
    unlock_cam(c);
    return SIMCAM_OK;
}

int simcam_video_stop(int id)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    if (c->video) {
        c->video = 0;
        c->gen++;
        pthread_cond_broadcast(&c->cond); /* wake a waiting reader */
    }
    unlock_cam(c);
    return SIMCAM_OK;
}

static void wait_until(camera *c, double t)
{
    struct timespec ts;
    ts.tv_sec = (time_t)t;
    ts.tv_nsec = (long)((t - (double)ts.tv_sec) * 1e9);
    if (ts.tv_nsec >= 1000000000L) {
        ts.tv_sec++;
        ts.tv_nsec -= 1000000000L;
    }
    pthread_cond_timedwait(&c->cond, &c->lock, &ts); /* releases the lock while waiting */
}

int simcam_video_frame(int id, unsigned char *buf, long long buf_size, int wait_ms)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    if (!c->video) {
        unlock_cam(c);
        return SIMCAM_E_BAD_SEQUENCE;
    }
    if (simcam_frame_bytes(c->w, c->h, c->type) > buf_size) {
        unlock_cam(c);
        return SIMCAM_E_BUFFER_SMALL;
    }
    if (!buf) {
        unlock_cam(c);
        return SIMCAM_E_GENERAL;
    }
    unsigned gen = c->gen;
    double deadline = wait_ms < 0 ? INFINITY : now_s() + wait_ms / 1000.0;
    double frame_t;
    for (;;) {
        double now = now_s(), iv = interval_s(c);
        if (now >= c->last_frame + iv) {
            /* the newest finished frame; any older ones were missed */
            c->last_frame += floor((now - c->last_frame) / iv) * iv;
            frame_t = c->last_frame;
            break;
        }
        if (now >= deadline) {
            unlock_cam(c);
            return SIMCAM_E_TIMEOUT;
        }
        double next = c->last_frame + iv;
        wait_until(c, next < deadline ? next : deadline);
        if (!c->present || !c->open) {
            unlock_cam(c);
            return SIMCAM_E_CLOSED;
        }
        if (!c->video || c->gen != gen) {
            unlock_cam(c);
            return SIMCAM_E_BAD_SEQUENCE;
        }
    }
    if (simcam_frame_bytes(c->w, c->h, c->type) > buf_size) { /* ROI changed while waiting */
        unlock_cam(c);
        return SIMCAM_E_BUFFER_SMALL;
    }
    frame_params p;
    fill_params(c, &p, frame_t);
    unlock_cam(c);

    frame_stats st;
    err = render(&p, buf, &st);
    if (err) return err;

    pthread_mutex_lock(&c->lock);
    if (c->present && c->open) apply_auto(c, &p, &st);
    pthread_mutex_unlock(&c->lock);
    return SIMCAM_OK;
}

/* ---------- single exposure ---------- */

static void settle_exposure(camera *c, double now)
{
    if (c->exp_state == SIMCAM_EXP_WORKING && now >= c->exp_end) c->exp_state = SIMCAM_EXP_DONE;
}

int simcam_exposure_start(int id, int dark)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    double now = now_s();
    settle_exposure(c, now);
    if (c->video)
        err = SIMCAM_E_VIDEO_ACTIVE;
    else if (c->exp_state == SIMCAM_EXP_WORKING)
        err = SIMCAM_E_EXPOSING;
    else {
        double len = c->val[SIMCAM_CTL_EXPOSURE] / 1e6;
        c->exp_state = SIMCAM_EXP_WORKING;
        c->exp_end = now + len + readout_s(c);
        fill_params(c, &c->exp_params, now + len / 2); /* scene at mid-exposure */
        c->exp_params.dark = dark != 0; /* no shutter: a dark frame is as if the lens were capped */
    }
    unlock_cam(c);
    return err;
}

int simcam_exposure_status(int id, int *status)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    settle_exposure(c, now_s());
    if (status) *status = c->exp_state;
    unlock_cam(c);
    return SIMCAM_OK;
}

int simcam_exposure_data(int id, unsigned char *buf, long long buf_size)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    double now = now_s();
    settle_exposure(c, now);
    if (c->exp_state != SIMCAM_EXP_DONE) {
        unlock_cam(c);
        return SIMCAM_E_BAD_SEQUENCE;
    }
    frame_params p = c->exp_params;
    if (simcam_frame_bytes(p.w, p.h, p.type) > buf_size) err = SIMCAM_E_BUFFER_SMALL;
    else if (!buf) err = SIMCAM_E_GENERAL;
    /* guiding during the exposure counts up to its end */
    guide_shift(c, c->exp_end < now ? c->exp_end : now, &p.gx, &p.gy);
    unlock_cam(c);
    if (err) return err;
    frame_stats st;
    return render(&p, buf, &st);
}

/* ---------- ST4 ---------- */

int simcam_guide_on(int id, int direction)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    if (direction < 0 || direction > 3)
        err = SIMCAM_E_GENERAL;
    else if (!c->guide_on[direction]) {
        c->guide_on[direction] = 1;
        c->guide_since[direction] = now_s();
    }
    unlock_cam(c);
    return err;
}

int simcam_guide_off(int id, int direction)
{
    camera *c;
    int err = lock_cam(id, &c, 1);
    if (err) return err;
    if (direction < 0 || direction > 3)
        err = SIMCAM_E_GENERAL;
    else if (c->guide_on[direction]) {
        c->guide_total[direction] += now_s() - c->guide_since[direction];
        c->guide_on[direction] = 0;
    }
    unlock_cam(c);
    return err;
}
