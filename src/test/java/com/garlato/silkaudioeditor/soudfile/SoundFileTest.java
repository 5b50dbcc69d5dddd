/*
 * Checks that SoundFile.create gives null when its progress listener answers false and when the
 * file holds text, using a one-second tone made by the machine's ffmpeg.
 */
package com.garlato.silkaudioeditor.soudfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;

public class SoundFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a sine at 8000 samples per second as WAV; ffmpeg's merged output is discarded, and a
     * non-zero exit fails the test.
     */
    private File tone() throws Exception {
        File file = new File(folder.getRoot(), "tone.wav");
        Process process = new ProcessBuilder("ffmpeg", "-f", "lavfi", "-i", "sine=sample_rate=8000:duration=1",
                file.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, process.waitFor());
        return file;
    }

    @Test
    public void aListenerThatStopsGivesNull() throws Exception {
        assertNull(SoundFile.create(tone().getPath(), fractionComplete -> false));
    }

    @Test
    public void aFileThatIsNotAudioGivesNull() throws Exception {
        File text = folder.newFile("notes.mp3");
        FileOutputStream out = new FileOutputStream(text);
        out.write("not audio".getBytes("UTF-8"));
        out.close();
        // The listener always answers true here, so the null is expected from the text content
        // alone.
        assertNull(SoundFile.create(text.getPath(), fractionComplete -> true));
    }
}
