/*
 * Robolectric tests of the merge screen, driven through TestAudio. Two tones are loaded into the
 * two rows, then merged and checked for name, length, format, playing, and order after a swap.
 * Shared TestAudio cases cover clearing a row, reloading after a swap and retrying after a failed
 * conversion. One test measures the merged file's loudness with the machine's ffmpeg volumedetect
 * filter.
 */
package com.garlato.silkaudioeditor;

import static com.garlato.silkaudioeditor.TestAudio.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MergeActivityTest {
    private MergeActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MergeActivity.class).setup().get();
    }

    private void loadBoth() throws Exception {
        File mp3 = TestAudio.tone("one.mp3", 1, 22050);
        File wav = TestAudio.tone("two.wav", 2, 16000);
        // The first row gets an mp3 and the second a wav at another rate, so only the second shows
        // a converted copy.
        TestAudio.load(activity, R.id.load_first, R.id.first_info, mp3);
        TestAudio.load(activity, R.id.load_second, R.id.second_info, wav);
    }

    @Test
    public void mergesAnMp3AndAWavIntoOneFileAsLongAsBoth() throws Exception {
        loadBoth();
        assertEquals("one", text(activity, R.id.txt_first));
        // The mp3's line starts with its plain type, while the wav's line reads "converted - mp3"
        // and keeps its own 16000 Hz.
        assertTrue(text(activity, R.id.first_info), text(activity, R.id.first_info).startsWith("mp3, 22050 Hz, "));
        assertTrue(text(activity, R.id.second_info),
                text(activity, R.id.second_info).startsWith("converted - mp3, 16000 Hz, "));

        TestAudio.accept(activity);
        assertTrue(text(activity, R.id.txt_result).matches("merged_\\d+"));
        // 1 s plus 2 s must give about 3 s, within 0.15 s.
        assertEquals(3.0, TestAudio.seconds(text(activity, R.id.result_info)), 0.15);
        TestAudio.playTwice(activity, new File(TestAudio.editorFolder(), text(activity, R.id.txt_result) + ".mp3"));
    }

    @Test
    public void clearingAnMp3LoadedAfterAConvertedFileKeepsIt() throws Exception {
        TestAudio.clearAnMp3AfterAConvertedFile(activity);
    }

    @Test
    public void aRowClearedAfterASwapMergesTheFileLoadedThere() throws Exception {
        // After the swap the first row holds the 2 s file; clearing it and loading 3 s there
        // leaves 3 s and 1 s, which merge to 4 s.
        assertEquals(4.0, TestAudio.swapClearReloadAndAccept(activity), 0.15);
    }

    @Test
    public void acceptMergesAgainWhenTheResultCouldNotBeConverted() throws Exception {
        TestAudio.acceptAfterAFailedConversion(activity);
    }

    @Test
    public void mergesIntoTheChosenFormat() throws Exception {
        loadBoth();
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(8);
        // Idling the main looper delivers the spinner's selection callback before accept is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.accept).performClick();
        TestAudio.waitUntil(() -> !text(activity, R.id.result_info).isEmpty());
        String result = text(activity, R.id.txt_result);
        // The chosen format decides the extension: the result must exist as a .wav and its info
        // line must start with "wav, ".
        assertTrue(result, new File(TestAudio.editorFolder(), result + ".wav").exists());
        assertTrue(text(activity, R.id.result_info).startsWith("wav, "));
    }

    @Test
    public void unloadingASwappedRowDeletesOnlyTheTemporaryMp3OfTheFileItShows() throws Exception {
        loadBoth();
        // change_dir swaps the rows, so each name moves to the other row.
        activity.findViewById(R.id.change_dir).performClick();
        assertEquals("two", text(activity, R.id.txt_first));
        assertEquals("one", text(activity, R.id.txt_second));

        activity.findViewById(R.id.load_first).performClick();
        // Clearing the first row, which now shows the wav, must delete its temporary converted
        // copy (names starting temp_) but keep the picked one.mp3 shown in the other row.
        assertEquals(0, TestAudio.editorFolder().list((folder, name) -> name.startsWith("temp_")).length);
        assertTrue(new File(TestAudio.editorFolder(), "one.mp3").exists());
    }

    @Test
    public void mergesSwappedRowsInTheOrderTheyShow() throws Exception {
        TestAudio.load(activity, R.id.load_first, R.id.first_info, TestAudio.tone("tone.mp3", 1.5, 22050));
        // volume=0 makes the second file silent, so the two parts of the result can be told apart
        // by loudness.
        TestAudio.load(activity, R.id.load_second, R.id.second_info,
                TestAudio.tone("silence.ogg", 2.5, 22050, "-af", "volume=0"));
        activity.findViewById(R.id.change_dir).performClick();

        activity.findViewById(R.id.accept).performClick();
        TestAudio.waitUntil(() -> !text(activity, R.id.result_info).isEmpty());
        File merged = new File(TestAudio.editorFolder(), text(activity, R.id.txt_result) + ".mp3");
        // After the swap the silent file comes first: its first second must be below -60 dB, and
        // the last second, from the tone, above -40 dB.
        assertTrue(meanVolume(merged, "-ss", "0") < -60);
        assertTrue(meanVolume(merged, "-sseof", "-1") > -40);
    }

    /**
     * The mean volume in dB of one second of the file, from where the seek options point.
     */
    private static double meanVolume(File file, String seek, String position) throws Exception {
        // The seek options come before -i, so they seek the input; -t 1 keeps one second, and the
        // null muxer drops the output while volumedetect's report goes to stderr, merged into
        // stdout here.
        Process process = new ProcessBuilder("ffmpeg", seek, position, "-t", "1", "-i", file.getPath(),
                "-af", "volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // waitFor runs after the whole output is read, so a full pipe cannot hold ffmpeg up.
        assertEquals(0, process.waitFor());
        Matcher matcher = Pattern.compile("mean_volume: (\\S+) dB").matcher(output);
        assertTrue(output, matcher.find());
        return Double.parseDouble(matcher.group(1));
    }

    @Test
    public void acceptWithOneFileLoadedAsksForBoth() throws Exception {
        File mp3 = TestAudio.tone("one.mp3", 1, 22050);
        // Only one row is filled, so accept must refuse with files_not_loaded.
        TestAudio.load(activity, R.id.load_first, R.id.first_info, mp3);
        activity.findViewById(R.id.accept).performClick();
        assertEquals(activity.getString(R.string.files_not_loaded), ShadowToast.getTextOfLatestToast());
    }
}
