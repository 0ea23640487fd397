package com.ixvivio.smartcontroller.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Storage volumes of the device and the space on them.
 */
public class StorageUtils {

    public static class Volume {
        private String path;
        private boolean removable;
        private boolean emulated;
        private String state;

        Volume(String path, boolean removable, boolean emulated, String state) {
            this.path = path;
            this.removable = removable;
            this.emulated = emulated;
            this.state = state;
        }

        public String getPath() {
            return path;
        }

        public boolean isRemovable() {
            return removable;
        }

        public boolean isEmulated() {
            return emulated;
        }

        public String getState() {
            return state;
        }
    }

    /**
     * One entry per volume that holds an app files folder; the path is the volume's root, the
     * part before "/Android/data/".
     */
    public static ArrayList<Volume> getVolume(Context context) {
        ArrayList<Volume> volumes = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null) {
                String path = dir.getAbsolutePath();
                int end = path.indexOf("/Android/data/");
                volumes.add(new Volume(end > 0 ? path.substring(0, end) : path,
                        Environment.isExternalStorageRemovable(dir), Environment.isExternalStorageEmulated(dir),
                        Environment.getExternalStorageState(dir)));
            }
        }
        return volumes;
    }

    public static long getTotalSize(String path) {
        return path == null ? 0 : new File(path).getTotalSpace();
    }

    public static long getAvailableSize(String path) {
        return path == null ? 0 : new File(path).getUsableSpace();
    }

    /**
     * Bytes in the largest unit that keeps the number at 1 or more, e.g. 1536 gives "1.50KB".
     */
    public static String fmtSpace(long space) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = space;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.2f%s", value, units[unit]);
    }
}
