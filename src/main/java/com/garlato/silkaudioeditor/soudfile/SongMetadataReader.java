package com.garlato.silkaudioeditor.soudfile;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * Reads a file's title tag. A file with none is titled by its name without the extension.
 */
public class SongMetadataReader {
    public String mTitle;

    public SongMetadataReader(Activity activity, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        mTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        try {
            retriever.release();
        } catch (IOException e) {
        }
        if (mTitle == null || mTitle.isEmpty()) {
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            mTitle = dot > 0 ? name.substring(0, dot) : name;
        }
    }
}
