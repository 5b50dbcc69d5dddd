package com.garlato.silkaudioeditor.utils;

public interface ILoadCallback {
    // callback for Load method
    void onSuccess();

    void onFailure(Exception error);
}
