/*
 * Shows a short message in a toast built from a custom layout, placed near the bottom centre of
 * the screen.
 */
package com.garratec.abctest.CommonClass;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garratec.abctest.R;

public class myToast {
    public static void makeshow(Activity activity, String message, int show_length) {
        //        使用自定义布局的toast-------------------------------------
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.toast, null);
        TextView title = (TextView) view.findViewById(R.id.toast_message);
        title.setText(message);
        Toast toast = new Toast(activity);
        // Centred horizontally and raised 70 pixels above the bottom edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 70);
        // Expects Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        toast.setDuration(show_length);
        toast.setView(view);
        toast.show();
    }
}
