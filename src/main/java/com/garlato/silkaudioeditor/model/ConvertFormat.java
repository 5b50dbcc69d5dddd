/*
 * Lists the ten output formats, one constant per file type.
 */
package com.garlato.silkaudioeditor.model;

public enum ConvertFormat {
    THREE_GP, AAC, AMR, M4A, MP3, MP4, OGG, WAV, WMA, FLAC
}
