package com.garlato.silkaudioeditor;

import android.app.Application;

import com.garlato.silkaudioeditor.model.MyPreferences;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // MyPreferences takes no Context in its calls, so it gets the application's here.
        MyPreferences.init(this);
    }
}
