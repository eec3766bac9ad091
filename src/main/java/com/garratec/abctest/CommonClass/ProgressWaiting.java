package com.garratec.abctest.CommonClass;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.garratec.abctest.R;

/**
 * Waiting dialog shown while a screen loads its data; the screen dismisses it when done.
 */
public class ProgressWaiting extends Dialog {
    public ProgressWaiting(Context context) {
        super(context, R.style.progress);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
