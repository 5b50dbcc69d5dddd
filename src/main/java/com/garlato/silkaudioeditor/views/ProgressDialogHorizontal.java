/*
 * Shows a dialog with no window title, holding a title line, a message and a horizontal progress
 * bar. The setters only store title and message; onCreate copies them into the views, and Dialog
 * runs it when the dialog is first shown. They must therefore be set before that, and later
 * changes to them are not displayed. Progress differs: a value set early is applied in onCreate,
 * and once progressBar exists, setProgress also moves the bar directly.
 */
package com.garlato.silkaudioeditor.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garlato.silkaudioeditor.R;

public class ProgressDialogHorizontal extends Dialog {
    private String message;
    private String title;
    private int progress;
    /**
     * Null until onCreate runs. setProgress checks this to know whether the view exists yet.
     */
    private ProgressBar progressBar;

    public ProgressDialogHorizontal(@NonNull Context context) {
        super(context);
    }

    public ProgressDialogHorizontal(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public ProgressDialogHorizontal(
            @NonNull Context context,
            boolean cancelable,
            @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window features requested after
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progressdialog_horizontal);

        TextView txtTitle = findViewById(R.id.txt_title);
        TextView txtMessage = findViewById(R.id.txt_message);
        progressBar = findViewById(R.id.progress_bar);
        // Applies any progress value set before the dialog was first shown.
        progressBar.setProgress(progress);
        txtTitle.setText(getTitleText());
        txtMessage.setText(getMessageText());
    }

    public String getTitleText() {
        return this.title;
    }

    public String getMessageText() {
        return this.message;
    }

    public void setTitleText(String texttitle) {
        this.title = texttitle;
    }

    public void setMessageText(String textmessage) {
        this.message = textmessage;
    }

    /**
     * Moves the shown bar too once the dialog is built; ProgressBar takes this from any thread.
     */
    public void setProgress(int value) {
        this.progress = value;
        if (progressBar != null) {
            progressBar.setProgress(value);
        }
    }

    public int getProgress() {
        return progress;
    }
}
