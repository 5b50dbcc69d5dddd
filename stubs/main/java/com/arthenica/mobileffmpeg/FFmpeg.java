/*
 * Stand-in for mobile-ffmpeg's FFmpeg, which is Android native code and not served by a registry.
 * It runs the machine's ffmpeg with the same arguments and returns its exit code.
 */
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong executionIds = new AtomicLong();

    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            process.getOutputStream().close();
            return process.waitFor();
        } catch (IOException e) {
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Config.RETURN_CODE_CANCEL;
        }
    }

    /**
     * Runs execute on a worker thread and hands its return code to the callback on the main thread.
     */
    public static long executeAsync(final String[] arguments, final ExecuteCallback callback) {
        final long executionId = executionIds.incrementAndGet();
        new Thread() {
            public void run() {
                final int returnCode = execute(arguments);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        callback.apply(executionId, returnCode);
                    }
                });
            }
        }.start();
        return executionId;
    }
}
