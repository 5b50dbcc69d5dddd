package com.garlato.silkaudioeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.Spinner;
import android.widget.TextView;


import com.garlato.silkaudioeditor.ui.AudioLoadActivity;
import com.garlato.silkaudioeditor.utils.Constants;
import com.garlato.silkaudioeditor.views.ProgressDialogSpinner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Makes audio with the machine's ffmpeg and drives the picker as the screens start it.
 */
public final class TestAudio {

    private TestAudio() {
    }

    /**
     * The folder where the screens write; each screen makes it when it starts.
     */
    static File editorFolder() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Constants.EDITOR_FOLDER);
    }

    /**
     * A 440 Hz tone of the given length in the editor folder; options go before the output name.
     */
    static File tone(String name, double seconds, int sampleRate, String... options) throws Exception {
        File file = new File(editorFolder(), name);
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-f", "lavfi", "-i",
                "sine=frequency=440:sample_rate=" + sampleRate + ":duration=" + seconds));
        command.addAll(Arrays.asList(options));
        command.add(file.getPath());
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, process.waitFor());
        return file;
    }

    /**
     * Starts the picker that the screen asked for, lets it act, and hands its result back.
     */
    static void pick(Activity screen, PickerAction action) {
        ShadowActivity shadow = shadowOf(screen);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        AudioLoadActivity picker = Robolectric.buildActivity(AudioLoadActivity.class, request).setup().get();
        action.run(picker);
        shadow.receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static void pick(Activity screen, File file) {
        pick(screen, picker -> tap(picker, file.getName()));
    }

    /**
     * Presses a screen's load button, picks the file and waits until its row shows the file's info.
     */
    static void load(Activity screen, int button, int info, File file) throws InterruptedException {
        screen.findViewById(button).performClick();
        pick(screen, file);
        waitUntil(() -> !text(screen, info).isEmpty());
    }

    /**
     * Presses accept and runs the screen's one-second delay: the spinner stays up while FFmpeg works
     * off the main thread, until the result row fills in.
     */
    static void accept(Activity screen) throws InterruptedException {
        screen.findViewById(R.id.accept).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSpinnerShows();
        waitUntil(() -> !text(screen, R.id.result_info).isEmpty());
    }

    static void assertSpinnerShows() {
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialogSpinner && spinner.isShowing());
    }

    /**
     * Plays the result twice: the first player is released once the second plays.
     */
    static void playTwice(Activity screen, File result) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(result.getPath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        screen.findViewById(R.id.accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer first = ReflectionHelpers.getField(screen, "mediaPlayer");
        screen.findViewById(R.id.accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(((MediaController.MediaPlayerControl) screen).isPlaying());
    }

    /**
     * Loads a wav in the first row and clears it, then does the same with an mp3: the picked mp3 is
     * not taken for a converted copy and stays on disk.
     */
    static void clearAnMp3AfterAConvertedFile(Activity screen) throws Exception {
        load(screen, R.id.load_first, R.id.first_info, tone("two.wav", 1, 16000));
        screen.findViewById(R.id.load_first).performClick();
        File mp3 = tone("one.mp3", 1, 22050);
        load(screen, R.id.load_first, R.id.first_info, mp3);
        assertTrue(text(screen, R.id.first_info), text(screen, R.id.first_info).startsWith("mp3, "));
        screen.findViewById(R.id.load_first).performClick();
        assertTrue(mp3.exists());
    }

    /**
     * Loads a 1 s and a 2 s file, swaps the rows, clears the first row and loads a 3 s file there,
     * then runs the screen's job; returns the result's seconds.
     */
    static double swapClearReloadAndAccept(Activity screen) throws Exception {
        load(screen, R.id.load_first, R.id.first_info, tone("one.mp3", 1, 22050));
        load(screen, R.id.load_second, R.id.second_info, tone("two.wav", 2, 22050));
        screen.findViewById(R.id.change_dir).performClick();
        screen.findViewById(R.id.load_first).performClick();
        load(screen, R.id.load_first, R.id.first_info, tone("three.mp3", 3, 22050));
        screen.findViewById(R.id.accept).performClick();
        waitUntil(() -> !text(screen, R.id.result_info).isEmpty());
        return seconds(text(screen, R.id.result_info));
    }

    /**
     * Runs the screen's job into amr, which ffmpeg cannot encode at these sample rates, then presses
     * accept again: with no result to play, it starts the job again.
     */
    static void acceptAfterAFailedConversion(Activity screen) throws Exception {
        load(screen, R.id.load_first, R.id.first_info, tone("one.mp3", 1, 22050));
        load(screen, R.id.load_second, R.id.second_info, tone("two.mp3", 1, 22050));
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.accept).performClick();
        String notConverted = screen.getString(R.string.not_converted);
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(notConverted));
        screen.findViewById(R.id.accept).performClick();
        assertSpinnerShows();
    }

    interface PickerAction {
        void run(AudioLoadActivity picker);
    }

    /**
     * Taps the picker's row that shows the name.
     */
    public static void tap(AudioLoadActivity picker, String name) {
        ListView list = picker.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position).equals(name)) {
                list.performItemClick(adapter.getView(position, null, list), position, position);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Runs the main looper, its clock included, until the condition holds; loader threads work
     * meanwhile.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    static String text(Activity activity, int id) {
        CharSequence text = ((TextView) activity.findViewById(id)).getText();
        return text == null ? "" : text.toString();
    }

    /**
     * The seconds at the end of an info line such as "mp3, 22050 Hz, 64 kbps, 3.05 sec".
     */
    static double seconds(String info) {
        String[] parts = info.split(", ");
        return Double.parseDouble(parts[parts.length - 1].replace(" sec", ""));
    }
}
