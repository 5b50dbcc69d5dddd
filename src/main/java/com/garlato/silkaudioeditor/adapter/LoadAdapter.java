package com.garlato.silkaudioeditor.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.garlato.silkaudioeditor.R;

/**
 * One row per name. ArrayAdapter hands each row's explorer_tv the array's own String, which the
 * picker compares with "." and ".." by reference.
 */
public class LoadAdapter extends ArrayAdapter<String> {

    public LoadAdapter(Context context, String[] names, String dirPath) {
        super(context, R.layout.explorer_item, R.id.explorer_tv, names);
    }
}
