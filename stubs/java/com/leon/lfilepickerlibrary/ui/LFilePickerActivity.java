// Stand-in for the LFilePicker library's picker screen: lists every file under the given path
// (subfolders included, newest first, filtered by extension when a filter is given) and opens
// or shares the tapped file. The UI is built in code.
package com.leon.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.leon.lfilepickerlibrary.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LFilePickerActivity extends Activity {

    public static final String EXTRA_MODE = "lfilepicker.mode";
    public static final String EXTRA_TITLE = "lfilepicker.title";
    public static final String EXTRA_PATH = "lfilepicker.path";
    public static final String EXTRA_PORTRAIT = "lfilepicker.portrait";
    public static final String EXTRA_NOT_FOUND = "lfilepicker.notFound";
    public static final String EXTRA_FILE_FILTER = "lfilepicker.fileFilter";

    private static final int MODE_SHARE = 1;

    private int mode;
    private File root;
    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mode = intent.getIntExtra(EXTRA_MODE, 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String path = intent.getStringExtra(EXTRA_PATH);
        String notFoundText = intent.getStringExtra(EXTRA_NOT_FOUND);
        String[] filter = intent.getStringArrayExtra(EXTRA_FILE_FILTER);
        if (intent.getBooleanExtra(EXTRA_PORTRAIT, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        root = path == null ? null : new File(path);
        collectFiles(root, filter, files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        int padding = dp(12);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        TextView titleView = new TextView(this);
        titleView.setText(title != null ? title : "");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTextColor(Color.BLACK);
        titleView.setPadding(padding, padding, padding, padding);
        layout.addView(titleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ListView listView = new ListView(this);
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(displayName(file));
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setTextColor(Color.BLACK);
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only opens or shares the file, and this screen never calls setResult. The
                // caller's onActivityResult therefore gets RESULT_CANCELED with no data, unlike
                // the library, which returns the chosen file paths as its result.
                onFileClick(files.get(position));
            }
        });
        layout.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        TextView emptyView = new TextView(this);
        emptyView.setText(notFoundText != null ? notFoundText : "");
        emptyView.setTextColor(Color.GRAY);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(padding, padding, padding, padding);
        layout.addView(emptyView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        listView.setEmptyView(emptyView);

        setContentView(layout);
    }

    private void onFileClick(File file) {
        String mimeType = mimeTypeOf(file);
        try {
            if (mode == MODE_SHARE) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType(mimeType);
                send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                startActivity(Intent.createChooser(send, file.getName()));
            } else {
                Utils.startActionFile(this, file, mimeType);
            }
        } catch (RuntimeException e) {
            // No app for the type, or the system refused the file Uri.
            Toast.makeText(this, "Cannot open " + file.getName(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every subfolder is walked and its files are shown in one flat list. The library instead
     * lists one folder at a time, with its subfolders as entries the user taps to open.
     */
    private static void collectFiles(File dir, String[] filter, List<File> out) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collectFiles(child, filter, out);
            } else if (matches(child, filter)) {
                out.add(child);
            }
        }
    }

    private static boolean matches(File file, String[] filter) {
        if (filter == null || filter.length == 0) {
            return true;
        }
        String extension = extensionOf(file);
        for (String wanted : filter) {
            // Entries are compared with the bare extension, so an entry written with a leading dot
            // (".txt", as the library's filters are usually given) matches nothing in this stub.
            if (wanted != null && wanted.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    private static String extensionOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String mimeTypeOf(File file) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionOf(file));
        return type != null ? type : "*/*";
    }

    /** The path below the picked folder, e.g. "240101/IMG_1.jpg". */
    private String displayName(File file) {
        String rootPath = root.getAbsolutePath();
        String filePath = file.getAbsolutePath();
        if (filePath.startsWith(rootPath + File.separator)) {
            return filePath.substring(rootPath.length() + 1);
        }
        return file.getName();
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
