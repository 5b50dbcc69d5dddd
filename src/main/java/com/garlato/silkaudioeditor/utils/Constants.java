/*
 * Holds the shared preference names and the editor folder name, which begins with a path
 * separator.
 */
package com.garlato.silkaudioeditor.utils;

public class Constants {

    // Preferences
    public static final String PREFS_ADSOFF = "silkaudioeditor_adsoff";
    public static final String PREFS_NAME = "silkaudioeditor_prefs";

    public static final String EDITOR_FOLDER = "/SilkAudio Editor";
}
