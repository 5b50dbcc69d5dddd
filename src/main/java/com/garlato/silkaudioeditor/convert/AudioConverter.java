/*
 * Converts one file to another through the FFmpegAndroid library. The builder methods collect the
 * source, the target and a callback, then convert loads the library's binary and, once that load
 * succeeds, execute runs the command. Every path ends in a callback call: a failed load, a thrown
 * exception or a failed command reports onFailure, and a finished command reports onSuccess with
 * the result file. setFile, setResultFile and setCallback must all be called before convert, since
 * both handlers use them.
 */
package com.garlato.silkaudioeditor.convert;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.garlato.silkaudioeditor.utils.IConvertCallback;

import java.io.File;
import java.io.IOException;

/**
 * Converts a file on Android 9 and below through FFmpegAndroid. The result's extension decides its
 * format, as on the Android 10+ path.
 */
public class AudioConverter {
    private final Context context;
    private File file;
    private File resultFile;
    private IConvertCallback callback;

    private AudioConverter(Context context) {
        this.context = context;
    }

    public static AudioConverter with(Context context) {
        return new AudioConverter(context);
    }

    public AudioConverter setFile(File file) {
        this.file = file;
        return this;
    }

    public AudioConverter setResultFile(File resultFile) {
        this.resultFile = resultFile;
        return this;
    }

    public AudioConverter setCallback(IConvertCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Loads the binary first; the command runs once it is in place.
     */
    public void convert() {
        // FFmpeg.getInstance gives the library's shared instance for this context.
        final FFmpeg ffmpeg = FFmpeg.getInstance(context);
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onSuccess() {
                    execute(ffmpeg);
                }

                @Override
                public void onFailure() {
                    // The load handler gives no cause, so the failure is wrapped in an IOException
                    // with a fixed message.
                    callback.onFailure(new IOException("FFmpeg binary not loaded"));
                }
            });
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    private void execute(FFmpeg ffmpeg) {
        // -y lets ffmpeg overwrite a result file that already exists instead of stopping to ask.
        String[] command = new String[]{"-y", "-i", file.getPath(), resultFile.getPath()};
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    callback.onSuccess(resultFile);
                }

                @Override
                public void onFailure(String message) {
                    // The handler's message becomes the exception's text, so the caller can show
                    // it.
                    callback.onFailure(new IOException(message));
                }
            });
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }
}
