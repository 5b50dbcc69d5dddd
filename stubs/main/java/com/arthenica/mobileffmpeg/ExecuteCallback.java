/*
 * Stand-in for mobile-ffmpeg's ExecuteCallback: FFmpeg.executeAsync hands it the return code.
 */
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
