package com.garlato.silkaudioeditor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import com.garlato.silkaudioeditor.ui.AudioLoadActivity;
import com.garlato.silkaudioeditor.utils.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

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
