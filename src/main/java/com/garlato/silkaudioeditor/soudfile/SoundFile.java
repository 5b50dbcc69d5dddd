/*
 * create runs FFmpeg synchronously to write a temporary 16-bit PCM WAV. readWav then walks that
 * file's RIFF chunks, taking channels and sample rate from "fmt " and counting the bytes of
 * "data". create then fills in the type and average bitrate, and the temporary file is deleted.
 * Only lengths and rates are kept; the samples are read and dropped. getNumFrames rounds the
 * sample count up to whole frames.
 */
package com.garlato.silkaudioeditor.soudfile;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A decoded audio file: FFmpeg turns it into 16-bit PCM in a temporary WAV, which is then read in
 * chunks. Its length is counted in frames of SAMPLES_PER_FRAME samples.
 */
public class SoundFile {
    private static final int SAMPLES_PER_FRAME = 1024;
    private static final int CHUNK_SIZE = 64 * 1024;

    private String filetype;
    private int sampleRate;
    private int channels;
    private long numSamples;
    private int avgBitrateKbps;

    public interface ProgressListener {
        /**
         * Returns false to stop the decoding.
         */
        boolean reportProgress(double fractionComplete);
    }

    /**
     * Returns null when the file cannot be decoded or the listener stops the decoding.
     */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        File wav = File.createTempFile("soundfile", ".wav");
        try {
            // pcm_s16le fixes two bytes per sample per channel, which readWav relies on when it
            // divides the data size by 2 × channels.
            int rc = FFmpeg.execute(new String[]{"-y", "-i", path, "-acodec", "pcm_s16le", wav.getPath()});
            if (rc != Config.RETURN_CODE_SUCCESS) {
                return null;
            }
            SoundFile soundFile = new SoundFile();
            if (!soundFile.readWav(wav, listener)) {
                return null;
            }
            // The type is the text after the last dot; a path with no dot yields the whole path,
            // since lastIndexOf gives -1 and substring starts at 0.
            soundFile.filetype = path.substring(path.lastIndexOf('.') + 1);
            // File bits over duration, in long arithmetic because length() is a long: 200000 bytes
            // of 441000 samples at 44100 Hz give 200000 × 8 × 44100 / 441000 / 1000 = 160 kbps.
            soundFile.avgBitrateKbps = (int) (new File(path).length() * 8 * soundFile.sampleRate
                    / soundFile.numSamples / 1000);
            return soundFile;
        } finally {
            // Deletes the temporary WAV on every exit, the null returns and thrown exceptions
            // included.
            wav.delete();
        }
    }

    /**
     * Reads the format and counts the samples of the data chunk. Returns false once the listener
     * answers false.
     */
    private boolean readWav(File wav, ProgressListener listener) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(wav)));
        try {
            in.skipBytes(12); // "RIFF", size, "WAVE"
            byte[] id = new byte[4];
            while (true) {
                in.readFully(id);
                // WAV sizes are little-endian while DataInputStream reads big-endian, so the bytes
                // are reversed; the mask keeps sizes above 2 GB positive as a long.
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    in.skipBytes(2); // audio format
                    channels = Short.reverseBytes(in.readShort());
                    sampleRate = Integer.reverseBytes(in.readInt());
                    // Format, channels and rate took 8 bytes, so the rest of the chunk is skipped
                    // and bits per sample is never read.
                    in.skipBytes((int) size - 8);
                } else if (chunk.equals("data")) {
                    byte[] buffer = new byte[CHUNK_SIZE];
                    long done = 0;
                    while (done < size) {
                        // Never asks for more than the bytes left in the chunk, so nothing past it
                        // is counted.
                        int read = in.read(buffer, 0, (int) Math.min(CHUNK_SIZE, size - done));
                        if (read < 0) {
                            // A file shorter than its declared size ends the loop early, and the
                            // count covers only what was read.
                            break;
                        }
                        done += read;
                        if (listener != null && !listener.reportProgress((double) done / size)) {
                            return false;
                        }
                    }
                    // For stereo, 88200 data bytes / (2 × 2) = 22050 samples, one second at 22050
                    // Hz.
                    numSamples = done / (2L * channels);
                    return true;
                } else {
                    // RIFF pads odd-sized chunks with one byte, so size & 1 adds it: a 7-byte
                    // chunk skips 8.
                    in.skipBytes((int) (size + (size & 1)));
                }
            }
        } finally {
            in.close();
        }
    }

    public String getFiletype() {
        return filetype;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getAvgBitrateKbps() {
        return avgBitrateKbps;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    public int getNumFrames() {
        // Rounds up: 2049 samples give (2049 + 1023) / 1024 = 3 frames.
        return (int) ((numSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME);
    }
}
