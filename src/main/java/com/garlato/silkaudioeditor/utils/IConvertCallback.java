package com.garlato.silkaudioeditor.utils;

import java.io.File;

public interface IConvertCallback {
    // callback for Convert method
    void onSuccess(File convertedFile);

    void onFailure(Exception error);
}
