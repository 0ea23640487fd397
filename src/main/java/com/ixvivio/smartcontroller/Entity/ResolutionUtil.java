package com.ixvivio.smartcontroller.Entity;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class ResolutionUtil {
    /**
     * Collects MP4 CamcorderProfiles within max_w x max_h, from largest quality level down. Order
     * matters: the first entry is checked against HIGH and the last against LOW.
     */
    public static List<CamcorderProfile> getSupportResolution(int max_w, int max_h) {
        List<CamcorderProfile> ret = new ArrayList<CamcorderProfile>();
        // The 2160P level exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (CamcorderProfile.hasProfile(8)) {
                CamcorderProfile p = CamcorderProfile.get(8);
                if ((p.videoFrameWidth <= max_w) && (p.videoFrameHeight <= max_h))
                    if (p.fileFormat == MediaRecorder.OutputFormat.MPEG_4)
                        ret.add(p);
            }
        }
        if (CamcorderProfile.hasProfile(6)) {
            CamcorderProfile p = CamcorderProfile.get(6);
            if ((p.videoFrameWidth <= max_w) && (p.videoFrameHeight <= max_h))
                if (p.fileFormat == MediaRecorder.OutputFormat.MPEG_4)
                    ret.add(p);
        }
        if (CamcorderProfile.hasProfile(5)) {
            CamcorderProfile p = CamcorderProfile.get(5);
            if ((p.videoFrameWidth <= max_w) && (p.videoFrameHeight <= max_h))
                if (p.fileFormat == MediaRecorder.OutputFormat.MPEG_4)
                    ret.add(p);
        }
        if (CamcorderProfile.hasProfile(4)) {
            CamcorderProfile p = CamcorderProfile.get(4);
            if ((p.videoFrameWidth <= max_w) && (p.videoFrameHeight <= max_h))
                if (p.fileFormat == MediaRecorder.OutputFormat.MPEG_4)
                    ret.add(p);
        }
        if (CamcorderProfile.hasProfile(3)) {
            CamcorderProfile p = CamcorderProfile.get(3);
            if ((p.videoFrameWidth <= max_w) && (p.videoFrameHeight <= max_h))
                if (p.fileFormat == MediaRecorder.OutputFormat.MPEG_4)
                    ret.add(p);
        }
        if (CamcorderProfile.hasProfile(7)) {
            CamcorderProfile p = CamcorderProfile.get(7);
            if ((p.videoFrameWidth <= max_w) && (p.videoFrameHeight <= max_h))
                if (p.fileFormat == MediaRecorder.OutputFormat.MPEG_4)
                    ret.add(p);
        }
        if (CamcorderProfile.hasProfile(2)) {
            CamcorderProfile p = CamcorderProfile.get(2);
            if ((p.videoFrameWidth <= max_w) && (p.videoFrameHeight <= max_h)) {
                if (p.fileFormat == MediaRecorder.OutputFormat.MPEG_4)
                    ret.add(p);
            }
        }
        // HIGH is added only if its size differs from the largest kept entry, which avoids a
        // duplicate size.
        if (ret.size() > 0) {
            if (CamcorderProfile.hasProfile(1)) {
                CamcorderProfile p = CamcorderProfile.get(1);
                CamcorderProfile q = ret.get(0);
                if ((p.videoFrameWidth != q.videoFrameWidth) || (p.videoFrameHeight != q.videoFrameHeight)) {
                    if ((p.videoFrameWidth <= max_w) && (p.videoFrameHeight <= max_h))
                        if (p.fileFormat == MediaRecorder.OutputFormat.MPEG_4)
                            ret.add(p);
                }
            }
        } else {
            // With no match, HIGH is added without size or format checks, so it may exceed the
            // limits.
            if (CamcorderProfile.hasProfile(1)) {
                CamcorderProfile p = CamcorderProfile.get(1);
                ret.add(p);
            }
        }
        // LOW is compared with the smallest kept entry. The result can still be empty.
        if (ret.size() > 0) {
            if (CamcorderProfile.hasProfile(0)) {
                CamcorderProfile p = CamcorderProfile.get(0);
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
