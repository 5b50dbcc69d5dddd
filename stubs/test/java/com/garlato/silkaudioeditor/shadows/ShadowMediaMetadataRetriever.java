/*
 * Stand-in for the platform's MediaMetadataRetriever under Robolectric: on a device the platform
 * reads the file; here the machine's ffprobe does. Registered for every run in
 * src/test/resources/robolectric.properties.
 */
package com.garlato.silkaudioeditor.shadows;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {
    /**
     * Only duration, sample rate and title get filled, so other keys give null here, though the
     * platform's retriever reports more.
     */
    private final Map<Integer, String> metadata = new HashMap<>();

    @Implementation
    protected void setDataSource(String path) throws IOException, InterruptedException {
        metadata.clear();
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "format=duration:format_tags=title:stream=sample_rate", "-of", "default=noprint_wrappers=1", path)
                .start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            int eq = line.indexOf('=');
            String key = line.substring(0, eq);
            String value = line.substring(eq + 1);
            if (key.equals("duration") && !value.equals("N/A")) {
                metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION,
                        String.valueOf(Math.round(Double.parseDouble(value) * 1000)));
            } else if (key.equals("sample_rate") && !value.equals("N/A")) {
                metadata.putIfAbsent(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE, value);
            } else if (key.equalsIgnoreCase("TAG:title")) {
                metadata.put(MediaMetadataRetriever.METADATA_KEY_TITLE, value);
            }
        }
        if (process.waitFor() != 0) {
            throw new IllegalArgumentException("cannot read " + path);
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        return metadata.get(keyCode);
    }

    /**
     * Empty here; the platform's release frees its resources.
     */
    @Implementation
    protected void release() {
    }
}
