/* Stand-in for the camera device and its vendor library, simulated for this project. */
/*
 * A small C API for a simulated cooled colour camera (Bayer RG, ST4 port, 1280x960 sensor).
 * No USB traffic happens: a camera "exists" once the host's enumeration has been handed to
 * simcam_set_devices(), and opening it only needs a descriptor >= 0.
 *
 * Every function returns a simcam_result. The numbers are those the app's Java side uses for its
 * error codes, so the JNI layer passes them on unchanged. Control, image-type, exposure-state and
 * guide-direction numbers likewise match the app's constants.
 *
 * Thread-safe: each camera has its own mutex, which is never held while waiting for a frame or
 * while rendering one.
 */
#ifndef SIMCAM_H
#define SIMCAM_H

#ifdef __cplusplus
extern "C" {
#endif

#define SIMCAM_MAX_CAMERAS 8
#define SIMCAM_SENSOR_WIDTH 1280
#define SIMCAM_SENSOR_HEIGHT 960

typedef enum {
    SIMCAM_OK = 0,
    SIMCAM_E_BAD_INDEX = 1,       /* no camera at this enumeration index */
    SIMCAM_E_BAD_ID = 2,          /* no such camera id */
    SIMCAM_E_BAD_CONTROL = 3,     /* unknown or read-only control */
    SIMCAM_E_CLOSED = 4,          /* camera not open */
    SIMCAM_E_REMOVED = 5,         /* no usable USB descriptor */
    SIMCAM_E_BAD_SIZE = 8,        /* ROI size or bin not supported */
    SIMCAM_E_BAD_IMG_TYPE = 9,    /* image type not supported */
    SIMCAM_E_OUT_OF_BOUNDS = 10,  /* start position leaves the sensor */
    SIMCAM_E_TIMEOUT = 11,        /* no frame within the wait */
    SIMCAM_E_BAD_SEQUENCE = 12,   /* video not started / no finished exposure */
    SIMCAM_E_BUFFER_SMALL = 13,   /* buffer smaller than one frame */
    SIMCAM_E_VIDEO_ACTIVE = 14,   /* single exposure asked while video runs */
    SIMCAM_E_EXPOSING = 15,       /* video or exposure asked while an exposure runs */
    SIMCAM_E_GENERAL = 16         /* anything else (bad argument, no memory) */
} simcam_result;

/* Control types. Gaps (7, 18) are controls this camera does not have. */
typedef enum {
    SIMCAM_CTL_GAIN = 0,           /* 0..300, 0.1 dB steps: signal x 10^(gain/200) */
    SIMCAM_CTL_EXPOSURE = 1,       /* microseconds */
    SIMCAM_CTL_GAMMA = 2,          /* stored only; the app applies gamma itself */
    SIMCAM_CTL_WB_R = 3,           /* red pixels x WB_R/52 */
    SIMCAM_CTL_WB_B = 4,           /* blue pixels x WB_B/95 */
    SIMCAM_CTL_OFFSET = 5,         /* black level: offset/4 in 8-bit units */
    SIMCAM_CTL_BANDWIDTH = 6,      /* percent, stored only */
    SIMCAM_CTL_TEMPERATURE = 8,    /* read-only, tenths of a degree C */
    SIMCAM_CTL_FLIP = 9,           /* bit 1 horizontal, bit 2 vertical */
    SIMCAM_CTL_AUTO_MAX_GAIN = 10, /* upper gain limit for auto gain */
    SIMCAM_CTL_AUTO_MAX_EXP = 11,  /* upper exposure limit for auto exposure, ms */
    SIMCAM_CTL_AUTO_TARGET = 12,   /* mean brightness (8-bit) auto aims at */
    SIMCAM_CTL_HARDWARE_BIN = 13,  /* 1: bin sums pixels instead of averaging */
    SIMCAM_CTL_HIGH_SPEED = 14,    /* 1: readout twice as fast */
    SIMCAM_CTL_COOLER_POWER = 15,  /* read-only, percent */
    SIMCAM_CTL_TARGET_TEMP = 16,   /* degrees C */
    SIMCAM_CTL_COOLER_ON = 17      /* 0/1 */
} simcam_control;

enum { SIMCAM_IMG_RAW8 = 0, SIMCAM_IMG_RAW16 = 2, SIMCAM_IMG_END = -1 };
enum { SIMCAM_BAYER_RG = 0 };
enum { SIMCAM_EXP_IDLE = 0, SIMCAM_EXP_WORKING = 1, SIMCAM_EXP_DONE = 2, SIMCAM_EXP_FAILED = 3 };
enum { SIMCAM_GUIDE_NORTH = 0, SIMCAM_GUIDE_SOUTH = 1, SIMCAM_GUIDE_EAST = 2, SIMCAM_GUIDE_WEST = 3 };

/* Fixed facts about one camera. */
typedef struct {
    char name[64];
    int id;                 /* enumeration index */
    int product_id;         /* USB product id given at enumeration */
    int width, height;      /* sensor size in pixels */
    int is_color;
    int bayer;              /* SIMCAM_BAYER_RG */
    int bins[16];           /* supported bins, zero-terminated */
    int img_types[8];       /* supported image types, SIMCAM_IMG_END-terminated */
    double pixel_um;        /* pixel size in micrometres */
    int has_shutter, has_st4, has_cooler, usb3_host, usb3_camera;
    float e_per_adu;
} simcam_info;

/* Description of one control. */
typedef struct {
    char name[32];
    char description[64];
    long long min, max, def;
    int can_auto;
    int writable;
    int type;               /* simcam_control */
} simcam_control_info;

/* Enumeration. The host tells which cameras are plugged in (product ids, index = camera id).
 * A camera keeps its state while it stays at its index with the same product id. */
int simcam_set_devices(const int *product_ids, int count);
int simcam_count(void);
int simcam_get_info(int index, simcam_info *out);

/* Open with the USB descriptor the host obtained (any fd >= 0); init restores the defaults. */
int simcam_open(int id, int usb_fd);
int simcam_init(int id);
int simcam_close(int id);

/* Controls. */
int simcam_control_count(int id, int *count);
int simcam_control_info_at(int id, int index, simcam_control_info *out);
int simcam_control_info_of(int id, int type, simcam_control_info *out);
int simcam_get_control(int id, int type, long long *value, int *is_auto);
int simcam_set_control(int id, int type, long long value, int is_auto);

/* Region of interest: size and start in binned pixels. Setting the format centres it. */
int simcam_set_roi(int id, int width, int height, int bin, int img_type);
int simcam_get_roi(int id, int *width, int *height, int *bin, int *img_type);
int simcam_set_start(int id, int x, int y);
int simcam_get_start(int id, int *x, int *y);

/* Video: wait_ms < 0 waits without limit. */
int simcam_video_start(int id);
int simcam_video_stop(int id);
int simcam_video_frame(int id, unsigned char *buf, long long buf_size, int wait_ms);

/* Single exposure. */
int simcam_exposure_start(int id, int dark);
int simcam_exposure_status(int id, int *status);
int simcam_exposure_data(int id, unsigned char *buf, long long buf_size);

/* ST4 guide port: the mount moves the scene while a direction is on. */
int simcam_guide_on(int id, int direction);
int simcam_guide_off(int id, int direction);

#ifdef __cplusplus
}
#endif

#endif
