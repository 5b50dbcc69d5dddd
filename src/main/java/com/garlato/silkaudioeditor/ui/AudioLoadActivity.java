/*
 * Lets the user browse folders starting from the editor folder, and returns a chosen file path or
 * folder path to the activity that started it. onCreate picks the starting folder and wires item
 * clicks, but only when the intent carries extras. showDir is the one place that moves curDir: it
 * lists the folder through getList and filterFiles, sorts the names and hands them to LoadAdapter.
 * A chosen file comes back under FILENAME and a folder under DIRECTORY, both with RESULT_OK. The
 * toolbar, the cancel button and the back key close the screen without setting a result.
 */
package com.garlato.silkaudioeditor.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garlato.silkaudioeditor.R;
import com.garlato.silkaudioeditor.adapter.LoadAdapter;
import com.garlato.silkaudioeditor.utils.Constants;
import com.garlato.silkaudioeditor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class AudioLoadActivity extends ListActivity {
    public static final String FILENAME = "filename";
    public static final String DIRECTORY = "directory";
    String filename;
    String directory;
    String intentType;
    public String parentDir;
    public String curDir;
    /**
     * Gate for directoryIntent. onPause and onStop reset it to zero, so any count is lost once the
     * screen leaves the foreground.
     */
    private int counterFiles = 0;
    Context context = null;
    /**
     * When true, getList keeps only subfolders, so files are hidden from the list.
     */
    public boolean FOLDER_SELECTION = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.explorer_list_view);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setTitle(getString(R.string.open_file));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        FloatingActionButton btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ListView lv = getListView();
        lv.setTextFilterEnabled(true);

        context = this;
        File editorFolder;
        // From Android 10 on, the folder lives in the app-specific external files directory. Older
        // versions put it under the shared external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            editorFolder = new File(getExternalFilesDir(null), Constants.EDITOR_FOLDER);
        } else {
            editorFolder = new File(Environment.getExternalStorageDirectory(), Constants.EDITOR_FOLDER);
        }
        curDir = editorFolder.getAbsolutePath();
        parentDir = curDir;

        Bundle extra = getIntent().getExtras();
        // Without extras no click listener is set, so the list only shows the folder and taps do
        // nothing.
        if (extra != null) {
            intentType = extra.getString("intent");

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Get on which item clicked by the user
                    String itemfilename = (String) ((TextView) view.findViewById(R.id.explorer_tv))
                            .getText();
                    // Names other than the two navigation entries from getList are resolved
                    // against curDir. The "." entry reloads the current folder, and any other
                    // entry climbs one level.
                    if (itemfilename != "." && itemfilename != "..") {
                        File file = new File(curDir + "/" + itemfilename);
                        // A subfolder is opened in place rather than returned to the caller.
                        if (file.isDirectory()) {
                            showDir(file.getAbsolutePath());
                        } else {
                            filename = file.getAbsolutePath();
                            if (!filename.endsWith("") && !filename.endsWith("")
                                    && !filename.endsWith("") && !filename.endsWith(".flac")
                                    && !filename.endsWith("") && !filename.endsWith("")
                                    && !filename.endsWith("") && !filename.endsWith(".ogg")
                                    && !filename.endsWith(".wav") && !filename.endsWith("")) {
                                Utils.showToast(
                                        AudioLoadActivity.this, getString(R.string.wrong_format) + "");
                            } else {
                                fileIntent();
                            }
                        }
                    } else if (itemfilename == ".") {
                        File sel = new File(curDir);
                        showDir(sel.getAbsolutePath());
                    } else {
                        // At the filesystem root there is no parent, so a toast is shown and the
                        // listing stays as it is.
                        if (new File(curDir).getParentFile() != null) {
                            showDir(new File(curDir).getParent());
                        } else {
                            Utils.showToast(
                                    AudioLoadActivity.this, getString(R.string.last_folder));
                        }
                    }
                }
            });
        }
        showDir(curDir);
    }

    /**
     * Returns the absolute path held in filename with RESULT_OK and closes the screen. filename
     * must be set first, as the click handler does.
     */
    public void fileIntent() {
        Intent intent = new Intent();
        intent.putExtra(FILENAME, filename);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void directoryIntent() {
        // A folder is returned only when counterFiles is above zero. Otherwise the user gets a
        // toast and the screen stays open.
        if (counterFiles > 0) {
            directory = curDir;
            Intent intent = new Intent();
            intent.putExtra(DIRECTORY, directory);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Utils.showToast(this, getString(R.string.no_match_files));
        }
    }

    /**
     * Builds the names to show for dirPath: the "." and ".." entries, then the folder's entries,
     * filtered to subfolders when FOLDER_SELECTION is set. For a folder holding a.wav and Music
     * the result is [".", "..", "a.wav", "Music"]. A plain file or an unreadable path gives just
     * the two navigation entries, since File.list returns null there.
     */
    public String[] getList(String dirPath) {
        String[] strpath = new String[0];
        File f = new File(dirPath);
        if (f.isDirectory()) {
            if (f.list() != null) {
                strpath = f.list();
            }
        }
        // filterFiles resolves names against curDir, not dirPath. These match only because showDir
        // sets curDir before calling this.
        if (FOLDER_SELECTION)
            strpath = filterFiles(strpath);
        String[] strdir = new String[strpath.length + 2];
        strdir[0] = ".";
        strdir[1] = "..";
        System.arraycopy(strpath, 0, strdir, 2, strpath.length);
        return strdir;
    }

    /**
     * Keeps the names that are folders inside curDir, in input order. An empty input gives an
     * empty array.
     */
    public String[] filterFiles(String[] filepath) {
        List<String> directories = new ArrayList<String>();
        for (String str : filepath) {
            if (new File(curDir + "/" + str).isDirectory()) {
                directories.add(str);
            }
        }
        return directories.toArray(new String[] {});
    }

    public void showDir(String str) {
        // Set first so that filterFiles and the click handler resolve names against the folder now
        // shown.
        curDir = str;
        File filepath = new File(str);
        setTitle(filepath.getAbsolutePath());
        String[] strdir = getList(filepath.getAbsolutePath());
        // String.compareTo orders by character code. Uppercase names therefore come before
        // lowercase ones ("Zed" before "abc"), and "." and ".." come before names starting with
        // letters or digits.
        Arrays.sort(strdir, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        LoadAdapter adapter = new LoadAdapter(this, strdir, filepath.getAbsolutePath());
        setListAdapter(adapter);
    }

    // Pause Check
    @Override
    public void onPause() {
        super.onPause();
        counterFiles = 0;
    }

    // Destroy Check
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Back Button Press
    @Override
    public void onBackPressed() {
        // Closes without setting a result, so the caller gets RESULT_CANCELED, the same as with
        // the toolbar and the cancel button.
        finish();
    }

    // Stop Check
    @Override
    protected void onStop() {
        super.onStop();
        counterFiles = 0;
    }
}
