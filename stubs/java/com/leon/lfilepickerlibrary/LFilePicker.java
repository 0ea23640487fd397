// Stand-in for the LFilePicker library: a builder that opens the picker screen
// (ui.LFilePickerActivity) with its settings as extras.
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

public class LFilePicker {

    private Activity activity;
    private int requestCode;
    private int mode;
    private String title;
    private String path;
    private boolean portrait;
    private String notFoundText;
    private String[] fileFilter;

    public LFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** 0 opens the tapped file, 1 shares it. */
    public LFilePicker withMode(int mode) {
        this.mode = mode;
        return this;
    }

    public LFilePicker withTitle(String title) {
        this.title = title;
        return this;
    }

    public LFilePicker withPath(String path) {
        this.path = path;
        return this;
    }

    public LFilePicker isPortrait(boolean portrait) {
        this.portrait = portrait;
        return this;
    }

    /** Accepted for the caller; the picker built in code draws no icons. */
    public LFilePicker withIconStyle(int iconStyle) {
        return this;
    }

    /** Accepted for the caller; the picker built in code has no back icon (Back closes it). */
    public LFilePicker withBackIcon(int backIcon) {
        return this;
    }

    /** Text shown when no file is listed. */
    public LFilePicker withNotFoundBooks(String notFoundText) {
        this.notFoundText = notFoundText;
        return this;
    }

    /** Extensions without the dot, e.g. {"txt"}; no filter lists every file. */
    public LFilePicker withFileFilter(String[] fileFilter) {
        this.fileFilter = fileFilter;
        return this;
    }

    public void start() {
        if (activity == null) {
            throw new IllegalStateException("LFilePicker needs withActivity before start");
        }
        Intent intent = new Intent(activity, LFilePickerActivity.class);
        intent.putExtra(LFilePickerActivity.EXTRA_MODE, mode);
        intent.putExtra(LFilePickerActivity.EXTRA_TITLE, title);
        intent.putExtra(LFilePickerActivity.EXTRA_PATH, path);
        intent.putExtra(LFilePickerActivity.EXTRA_PORTRAIT, portrait);
        intent.putExtra(LFilePickerActivity.EXTRA_NOT_FOUND, notFoundText);
        intent.putExtra(LFilePickerActivity.EXTRA_FILE_FILTER, fileFilter);
        activity.startActivityForResult(intent, requestCode);
    }
}
