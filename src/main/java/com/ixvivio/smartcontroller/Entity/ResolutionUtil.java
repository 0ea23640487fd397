/*
 * Collects the device's camcorder profiles that fit within max_w x max_h and use the MPEG-4
 * container, checked from the largest named quality down to QCIF. QUALITY_HIGH and QUALITY_LOW are
 * then appended when their size differs from the current first or last entry and they pass the
 * same filters. If no named quality fits, QUALITY_HIGH is added with no size or format check, so
 * the list is empty only when the device lacks HIGH as well.
 */
package com.ixvivio.smartcontroller.Entity;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class ResolutionUtil {
    public static List<CamcorderProfile> getSupportResolution(int max_w, int max_h) {
        List<CamcorderProfile> ret = new ArrayList<CamcorderProfile>();
        // The 2160P constant is available only from API 21, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P)) {
                CamcorderProfile p = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);
                // Both dimensions must fit, so with a 1920x1200 limit a 1920x1080 profile passes
                // and a 3840x2160 one does not.
                if ((p.videoFrameWidth <= max_w) && (p.videoFrameHeight <= max_h))
                    if (p.fileFormat == MediaRecorder.OutputFormat.MPEG_4)
                        ret.add(p);
            }
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
            CamcorderProfile p = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
            if ((p.videoFrameWidth <= max_w) && (p.videoFrameHeight <= max_h))
                if (p.fileFormat == MediaRecorder.OutputFormat.MPEG_4)
                    ret.add(p);
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            CamcorderProfile p = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            if ((p.videoFrameWidth <= max_w) && (p.videoFrameHeight <= max_h))
                if (p.fileFormat == MediaRecorder.OutputFormat.MPEG_4)
                    ret.add(p);
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            CamcorderProfile p = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            if ((p.videoFrameWidth <= max_w) && (p.videoFrameHeight <= max_h))
                if (p.fileFormat == MediaRecorder.OutputFormat.MPEG_4)
                    ret.add(p);
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF)) {
            CamcorderProfile p = CamcorderProfile.get(CamcorderProfile.QUALITY_CIF);
            if ((p.videoFrameWidth <= max_w) && (p.videoFrameHeight <= max_h))
                if (p.fileFormat == MediaRecorder.OutputFormat.MPEG_4)
                    ret.add(p);
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QVGA)) {
            CamcorderProfile p = CamcorderProfile.get(CamcorderProfile.QUALITY_QVGA);
            if ((p.videoFrameWidth <= max_w) && (p.videoFrameHeight <= max_h))
                if (p.fileFormat == MediaRecorder.OutputFormat.MPEG_4)
                    ret.add(p);
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QCIF)) {
            CamcorderProfile p = CamcorderProfile.get(CamcorderProfile.QUALITY_QCIF);
            if ((p.videoFrameWidth <= max_w) && (p.videoFrameHeight <= max_h)) {
                if (p.fileFormat == MediaRecorder.OutputFormat.MPEG_4)
                    ret.add(p);
            }
        }
        // HIGH is compared with the first, largest entry; if it is appended, it goes to the end,
        // so the list is then no longer ordered by size.
        if (ret.size() > 0) {
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
                CamcorderProfile p = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                CamcorderProfile q = ret.get(0);
                if ((p.videoFrameWidth != q.videoFrameWidth) || (p.videoFrameHeight != q.videoFrameHeight)) {
                    if ((p.videoFrameWidth <= max_w) && (p.videoFrameHeight <= max_h))
                        if (p.fileFormat == MediaRecorder.OutputFormat.MPEG_4)
                            ret.add(p);
                }
            }
        } else {
            // Fallback that keeps the result non-empty, taking HIGH whatever its size or
            // container.
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
                CamcorderProfile p = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                ret.add(p);
            }
        }
        if (ret.size() > 0) {
            // LOW is compared with the last entry, which may be the HIGH profile just appended.
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW)) {
                CamcorderProfile p = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
                CamcorderProfile q = ret.get(ret.size() - 1);
                if ((p.videoFrameWidth != q.videoFrameWidth) || (p.videoFrameHeight != q.videoFrameHeight)) {
                    if ((p.videoFrameWidth <= max_w) && (p.videoFrameHeight <= max_h))
                        if (p.fileFormat == MediaRecorder.OutputFormat.MPEG_4)
                            ret.add(p);
                }
            }
        }
        return ret;
    }
}
