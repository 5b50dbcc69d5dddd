/*
 * Drives AudioLoadActivity under Robolectric over a folder made in the app's external files
 * directory: the title names the folder shown, '.' and '..' lead the rows, tapping a folder opens
 * it, '.' reloads, '..' goes up, and tapping a file finishes with RESULT_OK and its absolute path
 * in the 'filename' extra.
 */
package com.garlato.silkaudioeditor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;

import com.garlato.silkaudioeditor.TestAudio;
import com.garlato.silkaudioeditor.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioLoadActivityTest {
    private File folder;
    private File sub;
    private AudioLoadActivity picker;

    @Before
    public void setUp() throws Exception {
        // The picker's starting folder, as the first assertion compares the title with this path;
        // sub.mkdirs below also creates it.
        folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Constants.EDITOR_FOLDER);
        sub = new File(folder, "sub");
        sub.mkdirs();
        // Empty files made in reverse order; the test expects the rows sorted by name, a.mp3
        // before b.wav.
        for (String name : new String[]{"b.wav", "a.mp3"}) {
            new FileOutputStream(new File(sub, name)).close();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioLoadActivity.class)
                .putExtra("intent", "convertor");
        // setup() takes the activity through create, start and resume, so the list is filled
        // before any test reads it.
        picker = Robolectric.buildActivity(AudioLoadActivity.class, intent).setup().get();
    }

    private List<String> rows() {
        ListAdapter adapter = picker.getListView().getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are cast to String, so the adapter is expected to hold names rather than File
            // objects.
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    private void tap(String name) {
        TestAudio.tap(picker, name);
    }

    @Test
    public void opensASubfolderAndReturnsTheTappedFile() {
        assertEquals(folder.getAbsolutePath(), picker.getTitle().toString());
        assertEquals(Arrays.asList(".", "..", "sub"), rows());

        tap("sub");
        assertEquals(sub.getAbsolutePath(), picker.getTitle().toString());
        assertEquals(Arrays.asList(".", "..", "a.mp3", "b.wav"), rows());

        tap("b.wav");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new File(sub, "b.wav").getAbsolutePath(),
                shadowOf(picker).getResultIntent().getStringExtra("filename"));
    }

    @Test
    public void dotsReloadAndGoUp() {
        tap("sub");
        tap(".");
        assertEquals(sub.getAbsolutePath(), picker.getTitle().toString());
        tap("..");
        assertEquals(folder.getAbsolutePath(), picker.getTitle().toString());
        assertEquals(Arrays.asList(".", "..", "sub"), rows());
    }
}
