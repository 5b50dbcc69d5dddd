/*
 * Robolectric tests of the convert screen. Each test loads files through the picker as the screen
 * launches it. The tests check the info text, the converted result, and its playing, sharing and
 * deletion, along with the loading dialog. They also check the toasts for no file, a too-small
 * file and a cancelled pick. Tones come from the machine's ffmpeg through TestAudio, so the info
 * lines reflect a real encode.
 */
package com.garlato.silkaudioeditor;

import static com.garlato.silkaudioeditor.TestAudio.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;

import com.garlato.silkaudioeditor.views.ProgressDialogHorizontal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ConverterActivityTest {
    private ConverterActivity activity;

    @Before
    public void setUp() {
        // setup takes the activity through create, start and resume, so its views and listeners
        // exist before any click.
        activity = Robolectric.buildActivity(ConverterActivity.class).setup().get();
    }

    @Test
    public void convertsAWavToMp3ThenPlaysSharesAndDeletesIt() throws Exception {
        File wav = TestAudio.tone("tone.wav", 2, 22050);
        activity.findViewById(R.id.load_first).performClick();
        TestAudio.pick(activity, wav);
        // The info line joins type, size in whole kilobytes (integer division of the byte length),
        // sample rate and whole seconds.
        assertEquals("wav, " + wav.length() / 1024 + " kb, 22050 Hz, 2 sec", text(activity, R.id.first_info));

        TestAudio.accept(activity);
        // txt_result shows the result's name without its extension, so ".mp3" is appended to find
        // it in the editor folder.
        File mp3 = new File(TestAudio.editorFolder(), text(activity, R.id.txt_result) + ".mp3");
        assertTrue(mp3.getName(), mp3.getName().matches("converted_\\d+\\.mp3") && mp3.exists());
        assertEquals("mp3, " + mp3.length() / 1024 + " kb, 22050 Hz, 2 sec", text(activity, R.id.result_info));

        TestAudio.playTwice(activity, mp3);

        activity.findViewById(R.id.share).performClick();
        // Share starts a chooser that carries the real send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be a content URI under the app's provider authority ending in the file
        // name, not a file path.
        assertTrue(uri.toString(), uri.toString().startsWith("content://com.garlato.silkaudioeditor.provider/")
                && uri.toString().endsWith(mp3.getName()));

        activity.findViewById(R.id.delete).performClick();
        assertFalse(mp3.exists());
        // After deletion the result row goes back to the not_converted text.
        assertEquals(activity.getString(R.string.not_converted), text(activity, R.id.txt_result));
        assertEquals(activity.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileWithoutADurationLoads() throws Exception {
        // The extra options go to ffmpeg before the output name; the screen must still load the
        // result and show 0 sec as its length.
        File flac = TestAudio.tone("stream.flac", 1, 22050, "-seekable", "0");
        activity.findViewById(R.id.load_first).performClick();
        TestAudio.pick(activity, flac);
        assertEquals("flac, " + flac.length() / 1024 + " kb, 22050 Hz, 0 sec", text(activity, R.id.first_info));
    }

    @Test
    public void theLoadingDialogShowsTheProgressItIsGiven() {
        ProgressDialogHorizontal dialog = new ProgressDialogHorizontal(activity);
        dialog.show();
        dialog.setProgress(40);
        // setProgress must reach the progress_bar inside the dialog's layout.
        assertEquals(40, ((ProgressBar) dialog.findViewById(R.id.progress_bar)).getProgress());
    }

    @Test
    public void acceptWithNothingLoadedAsksForAFile() {
        activity.findViewById(R.id.accept).performClick();
        assertEquals(activity.getString(R.string.files_not_loaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileUnderOneKilobyteIsRejected() throws Exception {
        File small = new File(TestAudio.editorFolder(), "small.wav");
        FileOutputStream out = new FileOutputStream(small);
        // 1000 bytes, just under 1024, must be rejected with not_correct and leave the info row
        // empty.
        out.write(new byte[1000]);
        out.close();
        activity.findViewById(R.id.load_first).performClick();
        TestAudio.pick(activity, small);
        assertEquals(activity.getString(R.string.not_correct), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.first_info));
    }

    @Test
    public void aCancelledPickerLoadsNothing() {
        activity.findViewById(R.id.load_first).performClick();
        // The picker's cancel button returns no file, which the screen reports as file_not_loaded.
        TestAudio.pick(activity, picker -> picker.findViewById(R.id.btn_cancel).performClick());
        assertEquals(activity.getString(R.string.file_not_loaded), ShadowToast.getTextOfLatestToast());
    }
}
