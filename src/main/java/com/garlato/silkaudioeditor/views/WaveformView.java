package com.garlato.silkaudioeditor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.garlato.silkaudioeditor.soudfile.SoundFile;

/**
 * Holds a decoded file and turns its length into pixels and seconds, at one frame per pixel.
 */
public class WaveformView extends View {
    private SoundFile soundFile;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
    }

    public boolean isInitialized() {
        return soundFile != null;
    }

    public int maxPos() {
        return soundFile.getNumFrames();
    }

    public double pixelsToSeconds(int pixels) {
        return (double) pixels * soundFile.getSamplesPerFrame() / soundFile.getSampleRate();
    }
}
