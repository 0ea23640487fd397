// Native side of com.ixvivio.smartcontroller.Entity.ImageTool: debayer with gamma and histogram,
// resize, JPEG saving, and the YUV 4:2:0 conversion, date stamp and rotation used for MP4 and
// the screen live stream. Built on OpenCV.
#include <jni.h>
#include <string.h>
#include <math.h>
#include <time.h>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/imgcodecs.hpp>

#define JNIFN(name) Java_com_ixvivio_smartcontroller_Entity_ImageTool_##name

// Gamma slider value, 1..100; 50 leaves the image unchanged.
static volatile int g_gamma = 50;

// Frame geometry remembered by tonv12init for tonv12, addText, addText90 and rotate90.
static int g_width = 0, g_height = 0, g_channels = 1, g_layout = 0;  // layout 0 NV12, 1 I420

// Holds a Java byte[] pinned for the lifetime of the object (no other JNI calls may run
// meanwhile, so lengths are checked before pinning).
struct Pinned {
    JNIEnv *env;
    jbyteArray arr;
    unsigned char *ptr;
    Pinned(JNIEnv *e, jbyteArray a) : env(e), arr(a), ptr(NULL) {
        if (a != NULL) ptr = (unsigned char *) e->GetPrimitiveArrayCritical(a, NULL);
    }
    ~Pinned() {
        if (ptr != NULL) env->ReleasePrimitiveArrayCritical(arr, ptr, 0);
    }
};

// Lookup table for the gamma value: out = 255 * (in/255)^e, e = 3^((50 - gamma) / 50),
// so 50 gives e = 1, 100 gives e = 1/3 (brighter) and 1 gives e ~ 2.9 (darker).
static void build_gamma_lut(unsigned char lut[256]) {
    int g = g_gamma;
    if (g < 1) g = 1;
    if (g > 100) g = 100;
    if (g == 50) {
        for (int i = 0; i < 256; i++) lut[i] = (unsigned char) i;
        return;
    }
    double e = pow(3.0, (50 - g) / 50.0);
    for (int i = 0; i < 256; i++) {
        double v = 255.0 * pow(i / 255.0, e) + 0.5;
        lut[i] = (unsigned char) (v > 255 ? 255 : v);
    }
}

// Draws the histogram of img (1 or 3 channels, BGR order) into a 256x256 RGBA buffer.
static void draw_histogram(const cv::Mat &img, unsigned char *rgba) {
    int ch = img.channels();
    std::vector<unsigned int> hist(256 * ch, 0);
    for (int y = 0; y < img.rows; y++) {
        const unsigned char *p = img.ptr<unsigned char>(y);
        for (int x = 0; x < img.cols * ch; x += ch)
            for (int c = 0; c < ch; c++) hist[c * 256 + p[x + c]]++;
    }
    unsigned int maxv = 1;
    for (size_t i = 0; i < hist.size(); i++)
        if (hist[i] > maxv) maxv = hist[i];

    // Dark translucent background; colour values are premultiplied, so keep them <= alpha.
    cv::Mat canvas(256, 256, CV_8UC4, rgba);
    canvas.setTo(cv::Scalar(16, 16, 16, 160));
    // Byte order is R,G,B,A. Channels of the BGR image: 0 blue, 1 green, 2 red.
    const cv::Scalar colours[3] = {cv::Scalar(64, 128, 255, 255), cv::Scalar(0, 255, 0, 255),
                                   cv::Scalar(255, 0, 0, 255)};
    for (int c = 0; c < ch; c++) {
        cv::Scalar colour = (ch == 1) ? cv::Scalar(255, 255, 255, 255) : colours[c];
        cv::Point pts[256];
        for (int i = 0; i < 256; i++) {
            int h = (int) ((unsigned long long) hist[c * 256 + i] * 255 / maxv);
            pts[i] = cv::Point(i, 255 - h);
        }
        const cv::Point *line = pts;
        int n = 256;
        cv::polylines(canvas, &line, &n, 1, false, colour, 1, cv::LINE_8);
    }
}

extern "C" {

JNIEXPORT void JNICALL JNIFN(setGamma)(JNIEnv *, jclass, jint gamma) {
    g_gamma = gamma;
}

JNIEXPORT jint JNICALL JNIFN(getGamma)(JNIEnv *, jclass) {
    return g_gamma;
}

// Raw frame (type 0 RAW8, 2 RAW16 little-endian) to 8-bit BGR (Bayer code 0..3) or gray (-1),
// gamma applied; with flag 1 also the histogram image into temp.
JNIEXPORT void JNICALL JNIFN(debayer)(JNIEnv *env, jclass, jbyteArray input, jbyteArray output,
                                      jbyteArray temp, jint width, jint height, jint type,
                                      jint bayer, jint flag) {
    if (input == NULL || output == NULL || width <= 0 || height <= 0) return;
    if (type != 0 && type != 2) return;
    if (bayer < -1 || bayer > 3) return;
    size_t pixels = (size_t) width * height;
    size_t inBytes = pixels * (type == 2 ? 2 : 1);
    size_t outBytes = pixels * (bayer < 0 ? 1 : 3);
    if ((size_t) env->GetArrayLength(input) < inBytes) return;
    if ((size_t) env->GetArrayLength(output) < outBytes) return;
    bool hist = flag == 1 && temp != NULL && env->GetArrayLength(temp) >= 256 * 256 * 4;

    unsigned char lut[256];
    build_gamma_lut(lut);

    Pinned in(env, input), out(env, output);
    Pinned tmp(env, hist ? temp : NULL);
    if (in.ptr == NULL || out.ptr == NULL) return;

    // 8-bit mosaic (or gray) image: RAW16 keeps the high byte of each little-endian pair.
    cv::Mat raw8;
    if (type == 2) {
        raw8.create(height, width, CV_8UC1);
        unsigned char *d = raw8.data;
        const unsigned char *s = in.ptr + 1;
        for (size_t i = 0; i < pixels; i++) d[i] = s[2 * i];
    } else {
        raw8 = cv::Mat(height, width, CV_8UC1, in.ptr);
    }

    cv::Mat result;
    cv::Mat lutMat(1, 256, CV_8UC1, lut);
    if (bayer < 0) {
        result = cv::Mat(height, width, CV_8UC1, out.ptr);
        cv::LUT(raw8, lutMat, result);
    } else {
        // OpenCV names a Bayer pattern after the 2x2 cell starting at (1,1), so R at (0,0)
        // (our RG) is its BayerBG.
        static const int codes[4] = {cv::COLOR_BayerBG2BGR, cv::COLOR_BayerRG2BGR,
                                     cv::COLOR_BayerGB2BGR, cv::COLOR_BayerGR2BGR};
        result = cv::Mat(height, width, CV_8UC3, out.ptr);
        cv::cvtColor(raw8, result, codes[bayer]);  // fills the preallocated output in place
        cv::LUT(result, lutMat, result);
    }

    if (hist && tmp.ptr != NULL) draw_histogram(result, tmp.ptr);
}

// Returns a new byte[] of outWidth*outHeight*channel (8-bit, 1 or 3 channels).
JNIEXPORT jbyteArray JNICALL JNIFN(resize)(JNIEnv *env, jclass, jbyteArray input, jint inWidth,
                                           jint inHeight, jint outWidth, jint outHeight,
                                           jint colorBit, jint channel) {
    if (input == NULL || inWidth <= 0 || inHeight <= 0 || outWidth <= 0 || outHeight <= 0)
        return NULL;
    if (colorBit != 8 || (channel != 1 && channel != 3)) return NULL;
    if ((size_t) env->GetArrayLength(input) < (size_t) inWidth * inHeight * channel) return NULL;
    jbyteArray result = env->NewByteArray(outWidth * outHeight * channel);
    if (result == NULL) return NULL;
    {
        Pinned in(env, input), out(env, result);
        if (in.ptr == NULL || out.ptr == NULL) return NULL;
        int cvType = channel == 3 ? CV_8UC3 : CV_8UC1;
        cv::Mat src(inHeight, inWidth, cvType, in.ptr);
        cv::Mat dst(outHeight, outWidth, cvType, out.ptr);
        bool shrink = outWidth <= inWidth && outHeight <= inHeight;
        cv::resize(src, dst, dst.size(), 0, 0, shrink ? cv::INTER_AREA : cv::INTER_LINEAR);
    }
    return result;
}

// Writes 8-bit BGR (type 3) or gray (type 1) data in the format of the path's extension.
// Returns 0 when written, -1 otherwise.
JNIEXPORT jint JNICALL JNIFN(saveImage)(JNIEnv *env, jclass, jbyteArray data, jstring path,
                                        jint width, jint height, jint depth, jint type) {
    if (data == NULL || path == NULL || width <= 0 || height <= 0) return -1;
    if (depth != 8 || (type != 1 && type != 3)) return -1;
    if ((size_t) env->GetArrayLength(data) < (size_t) width * height * type) return -1;
    const char *p = env->GetStringUTFChars(path, NULL);
    if (p == NULL) return -1;
    std::string file(p);
    env->ReleaseStringUTFChars(path, p);

    // Copy out of the Java array so that no JNI pin is held during encoding.
    cv::Mat img(height, width, type == 3 ? CV_8UC3 : CV_8UC1);
    env->GetByteArrayRegion(data, 0, (jsize) img.total() * type, (jbyte *) img.data);
    bool ok = false;
    try {
        ok = cv::imwrite(file, img);
    } catch (const cv::Exception &) {
        ok = false;  // e.g. unknown extension
    }
    return ok ? 0 : -1;
}

// Remembers the frame size and channel count; rotate selects 0 = NV12, 1 = I420 output.
JNIEXPORT jboolean JNICALL JNIFN(tonv12init)(JNIEnv *, jclass, jint imgWidth, jint imgHeight,
                                             jint imgDepth, jint channels, jint rotate) {
    (void) imgDepth;
    if (imgWidth <= 0 || imgHeight <= 0) return JNI_FALSE;
    g_width = imgWidth;
    g_height = imgHeight;
    g_channels = channels;
    g_layout = rotate == 1 ? 1 : 0;
    return JNI_TRUE;
}

// BT.601 limited-range RGB to YUV, 16-bit fixed point (scale 65536/255), rounded; the offsets
// keep the sums positive before the shift.
static inline unsigned char rgb_y(int r, int g, int b) {
    return (unsigned char) ((16829 * r + 33039 * g + 6416 * b + (16 << 16) + 32768) >> 16);
}
static inline unsigned char rgb_u(int r, int g, int b) {
    return (unsigned char) ((-9713 * r - 19071 * g + 28784 * b + (128 << 16) + 32768) >> 16);
}
static inline unsigned char rgb_v(int r, int g, int b) {
    return (unsigned char) ((28784 * r - 24103 * g - 4681 * b + (128 << 16) + 32768) >> 16);
}

// One frame of the tonv12init size, gray (1), BGR (3) or RGBA (4), to YUV 4:2:0 in dst.
JNIEXPORT void JNICALL JNIFN(tonv12)(JNIEnv *env, jclass, jbyteArray src, jbyteArray dst,
                                     jint bpp, jint channels) {
    (void) bpp;
    int w = g_width, h = g_height, layout = g_layout;
    if (src == NULL || dst == NULL || w <= 0 || h <= 0) return;
    if (channels != 1 && channels != 3 && channels != 4) return;
    int cw = w / 2, chh = h / 2;
    size_t ySize = (size_t) w * h, cSize = (size_t) cw * chh;
    if ((size_t) env->GetArrayLength(src) < ySize * channels) return;
    if ((size_t) env->GetArrayLength(dst) < ySize + 2 * cSize) return;

    Pinned s(env, src), d(env, dst);
    if (s.ptr == NULL || d.ptr == NULL) return;
    // Offsets of R, G and B inside a pixel.
    int ri = channels == 4 ? 0 : 2, gi = 1, bi = channels == 4 ? 2 : 0;
    unsigned char *yp = d.ptr;
    unsigned char *up = d.ptr + ySize;
    unsigned char *vp = layout == 1 ? up + cSize : up + 1;
    int cstep = layout == 1 ? 1 : 2;

    if (channels == 1) {
        for (size_t i = 0; i < ySize; i++) yp[i] = rgb_y(s.ptr[i], s.ptr[i], s.ptr[i]);
        for (size_t i = 0; i < cSize; i++) {
            up[i * cstep] = 128;
            vp[i * cstep] = 128;
        }
        return;
    }
    for (int y = 0; y < h; y++) {
        const unsigned char *row = s.ptr + (size_t) y * w * channels;
        for (int x = 0; x < w; x++) {
            const unsigned char *px = row + x * channels;
            yp[(size_t) y * w + x] = rgb_y(px[ri], px[gi], px[bi]);
        }
    }
    // Chroma from the average colour of each 2x2 block.
    for (int y = 0; y < chh; y++) {
        const unsigned char *r0 = s.ptr + (size_t) (2 * y) * w * channels;
        const unsigned char *r1 = r0 + (size_t) w * channels;
        for (int x = 0; x < cw; x++) {
            const unsigned char *a = r0 + 2 * x * channels, *b = a + channels;
            const unsigned char *c = r1 + 2 * x * channels, *e = c + channels;
            int r = (a[ri] + b[ri] + c[ri] + e[ri] + 2) >> 2;
            int g = (a[gi] + b[gi] + c[gi] + e[gi] + 2) >> 2;
            int bl = (a[bi] + b[bi] + c[bi] + e[bi] + 2) >> 2;
            size_t i = ((size_t) y * cw + x) * cstep;
            up[i] = rgb_u(r, g, bl);
            vp[i] = rgb_v(r, g, bl);
        }
    }
}

// Current local time as "yyyy-MM-dd HH:mm:ss".
static std::string now_text() {
    time_t t = time(NULL);
    struct tm lt;
    localtime_r(&t, &lt);
    char buf[32];
    strftime(buf, sizeof buf, "%Y-%m-%d %H:%M:%S", &lt);
    return std::string(buf);
}

// The date-time stamp for the tonv12init frame: its text, a font about 1/30 of the frame's
// short side high, and the text's size, baseline and margin.
struct Stamp {
    std::string text;
    double scale;
    int thick, base, margin;
    cv::Size size;

    Stamp() : text(now_text()) {
        scale = (g_width < g_height ? g_width : g_height) / 900.0;
        if (scale < 0.35) scale = 0.35;
        thick = (int) (scale * 2 + 0.5);
        if (thick < 1) thick = 1;
        size = cv::getTextSize(text, cv::FONT_HERSHEY_SIMPLEX, scale, thick + 2, &base);
        margin = size.height / 2 + 2;
    }
};

// Draws text with a dark outline at baseline origin org.
static void put_outlined(cv::Mat &img, const std::string &text, cv::Point org, double scale,
                         int thick) {
    cv::putText(img, text, org, cv::FONT_HERSHEY_SIMPLEX, scale, cv::Scalar(0, 0, 0, 255),
                thick + 2, cv::LINE_AA);
    cv::putText(img, text, org, cv::FONT_HERSHEY_SIMPLEX, scale,
                cv::Scalar(255, 255, 255, 255), thick, cv::LINE_AA);
}

// True when bytes holds a whole frame of the tonv12init size.
static bool frame_ok(JNIEnv *env, jbyteArray bytes) {
    if (bytes == NULL || g_width <= 0 || g_height <= 0) return false;
    if (g_channels != 1 && g_channels != 3 && g_channels != 4) return false;
    return (size_t) env->GetArrayLength(bytes) >= (size_t) g_width * g_height * g_channels;
}

// Date-time in the bottom-left corner, in place. The two int arguments are not used.
JNIEXPORT void JNICALL JNIFN(addText)(JNIEnv *env, jclass, jbyteArray bytes, jint, jint) {
    if (!frame_ok(env, bytes)) return;
    Stamp st;
    Pinned p(env, bytes);
    if (p.ptr == NULL) return;
    cv::Mat img(g_height, g_width, CV_8UC(g_channels), p.ptr);
    put_outlined(img, st.text, cv::Point(st.margin, g_height - st.margin - st.base), st.scale, st.thick);
}

// Same text rotated 90 degrees counter-clockwise along the left edge, reading bottom-to-top.
JNIEXPORT void JNICALL JNIFN(addText90)(JNIEnv *env, jclass, jbyteArray bytes, jint, jint) {
    if (!frame_ok(env, bytes)) return;
    Stamp st;
    int w = g_width, h = g_height;
    // Strip at the bottom of the left edge, as wide as the text is high.
    int stripW = st.size.height + st.base + 2 * st.margin, stripH = st.size.width + 2 * st.margin;
    if (stripW > w) stripW = w;
    if (stripH > h) stripH = h;
    Pinned p(env, bytes);
    if (p.ptr == NULL) return;
    cv::Mat img(h, w, CV_8UC(g_channels), p.ptr);
    cv::Mat strip = img(cv::Rect(0, h - stripH, stripW, stripH));
    // Turn the strip clockwise (its left edge goes to the top), write, and turn it back.
    cv::Mat turned;
    cv::rotate(strip, turned, cv::ROTATE_90_CLOCKWISE);
    put_outlined(turned, st.text, cv::Point(st.margin, st.margin + st.size.height), st.scale, st.thick);
    cv::Mat back;
    cv::rotate(turned, back, cv::ROTATE_90_COUNTERCLOCKWISE);
    back.copyTo(strip);
}

// Rotates the frame of the tonv12init size by 90 degrees clockwise into dst (h wide, w high).
JNIEXPORT void JNICALL JNIFN(rotate90)(JNIEnv *env, jclass, jbyteArray srcBytes,
                                       jbyteArray dstBytes, jint bmpBits) {
    int w = g_width, h = g_height, ch = bmpBits;
    if (srcBytes == NULL || dstBytes == NULL || w <= 0 || h <= 0) return;
    if (ch != 1 && ch != 3 && ch != 4) return;
    size_t n = (size_t) w * h * ch;
    if ((size_t) env->GetArrayLength(srcBytes) < n || (size_t) env->GetArrayLength(dstBytes) < n)
        return;
    if (env->IsSameObject(srcBytes, dstBytes)) return;
    Pinned s(env, srcBytes), d(env, dstBytes);
    if (s.ptr == NULL || d.ptr == NULL) return;
    cv::Mat src(h, w, CV_8UC(ch), s.ptr);
    cv::Mat dst(w, h, CV_8UC(ch), d.ptr);
    cv::rotate(src, dst, cv::ROTATE_90_CLOCKWISE);
}

}  // extern "C"
