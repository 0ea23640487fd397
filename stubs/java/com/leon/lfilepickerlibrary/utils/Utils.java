// Stand-in for the LFilePicker library's Utils: opens a file with the app the system picks for
// its type.
package com.leon.lfilepickerlibrary.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class Utils {

    /**
     * Starts ACTION_VIEW on the file with the given MIME type. ActivityNotFoundException reaches
     * the caller when no app handles the type.
     */
    public static void startActionFile(Context context, File file, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
