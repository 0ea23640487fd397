/*
 * Static helpers that turn dp and screen shares into pixels and pick an encoder colour format. The
 * percent helpers use the application context's display metrics, not a context passed in.
 */
package com.ixvivio.smartcontroller.utils;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.DisplayMetrics;

import com.ixvivio.smartcontroller.MyApplication;

public class Utils {
    public static int Dp2Px(Context context, int dp) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel; for
        // example, 3 dp at density 1.5 gives 4.5 + 0.5, which is 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A share of the screen height in pixels, e.g. 0.5f of 1080 gives 540.
     */
    public static int percentHeightPx(float percent) {
        DisplayMetrics metrics = MyApplication.getContext().getResources().getDisplayMetrics();
        return (int) (metrics.heightPixels * percent);
    }

    public static int percentWidthPx(float percent) {
        DisplayMetrics metrics = MyApplication.getContext().getResources().getDisplayMetrics();
        // The cast truncates, so 0.333f of 1920 gives 639 rather than 639.36.
        return (int) (metrics.widthPixels * percent);
    }

    /**
     * The input colour format of the first encoder for mime that takes planar (19) or
     * semi-planar (21) YUV 4:2:0; 21 when none says so.
     */
    public static int checkColorFormat(String mime) {
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                // Codecs are checked in list order and the mime match ignores case, so the first
                // matching encoder with either format decides the result.
                if (type.equalsIgnoreCase(mime)) {
                    for (int format : info.getCapabilitiesForType(type).colorFormats) {
                        if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                                || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                            return format;
                        }
                    }
                }
            }
        }
        // Also returned when no encoder supports mime at all.
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }
}
