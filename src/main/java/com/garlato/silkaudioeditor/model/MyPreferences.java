package com.garlato.silkaudioeditor.model;

import android.content.Context;

import com.garlato.silkaudioeditor.utils.Constants;

public class MyPreferences {
    private static Context context;

    /**
     * Called once from the Application, before any screen reads a preference.
     */
    public static void init(Context appContext) {
        context = appContext;
    }

    /**
     * True only once the ads-off purchase has been recorded; nothing in the app records it.
     */
    public static boolean isAdsOff() {
        return context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(Constants.PREFS_ADSOFF, false);
    }
}
