/*
 * Robolectric tests of the mix screen. Tones of 1 s and 2 s are mixed into one mixed_ file as long
 * as the longer input, which is then played. Destroying the activity must remove the temp_ files
 * but keep a picked mp3. Shared TestAudio cases cover clearing, swapping and retrying after a
 * failed conversion. The controller is kept so a test can run the later lifecycle steps.
 */
package com.garlato.silkaudioeditor;

import static com.garlato.silkaudioeditor.TestAudio.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MixActivityTest {
    private ActivityController<MixActivity> controller;
    private MixActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MixActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void mixesTwoFilesAsLongAsTheLongerOne() throws Exception {
        // The title tag set here must show as the row's name in place of the file name.
        File first = TestAudio.tone("short.wav", 1, 22050, "-metadata", "title=Bells");
        File second = TestAudio.tone("long.mp3", 2, 22050);
        TestAudio.load(activity, R.id.load_first, R.id.first_info, first);
        TestAudio.load(activity, R.id.load_second, R.id.second_info, second);
        assertEquals("Bells", text(activity, R.id.txt_first));

        TestAudio.accept(activity);
        File[] mixed = TestAudio.editorFolder().listFiles((folder, name) -> name.matches("mixed_\\d+\\.mp3"));
        // Exactly one file matches, so the mix wrote a single result.
        assertEquals(1, mixed.length);
        assertEquals(2.0, TestAudio.seconds(text(activity, R.id.result_info)), 0.15);
        TestAudio.playTwice(activity, mixed[0]);

        // Pausing, stopping and destroying the activity must delete every temp_ file while the
        // picked mp3 stays.
        controller.pause().stop().destroy();
        assertEquals(0, TestAudio.editorFolder().list((folder, name) -> name.startsWith("temp_")).length);
        assertTrue(second.exists());
    }

    @Test
    public void clearingAnMp3LoadedAfterAConvertedFileKeepsIt() throws Exception {
        TestAudio.clearAnMp3AfterAConvertedFile(activity);
    }

    @Test
    public void aRowClearedAfterASwapMixesTheFileLoadedThere() throws Exception {
        // The rows end up holding the 3 s and the 1 s file, and a mix lasts as long as the longer,
        // so 3 s.
        assertEquals(3.0, TestAudio.swapClearReloadAndAccept(activity), 0.15);
    }

    @Test
    public void acceptMixesAgainWhenTheResultCouldNotBeConverted() throws Exception {
        TestAudio.acceptAfterAFailedConversion(activity);
    }

    @Test
    public void acceptWithNothingLoadedAsksForTheFiles() {
        activity.findViewById(R.id.accept).performClick();
        assertEquals(activity.getString(R.string.files_not_loaded), ShadowToast.getTextOfLatestToast());
    }
}
