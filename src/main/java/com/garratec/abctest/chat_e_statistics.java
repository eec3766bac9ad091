/*
 * A custom AlertDialog that shows one text and two buttons. Either button first calls the optional
 * listener and then dismisses the dialog. Three constructors cover text with a label, text with a
 * listener, and both. When positiveText is null, the first button keeps its label from the layout.
 */
package com.garratec.abctest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class chat_e_statistics extends AlertDialog implements View.OnClickListener{
    Context context;
    String showText,positiveText;
    /**
     * Optional. Without it, both buttons only dismiss the dialog.
     */
    onchat_e_statisticsListener mlistener;

    public chat_e_statistics(Context context,String showText,String positiveText) {
        super(context);
        this.context = context;
        this.showText = showText;
        this.positiveText = positiveText;

    }

    public chat_e_statistics(Context context, String showText, onchat_e_statisticsListener listener) {
        super(context);
        this.context = context;
        this.showText = showText;
        mlistener = listener;
    }

    public chat_e_statistics(
            Context context,
            String showText,
            String positiveText,
            onchat_e_statisticsListener listener) {
        super(context);
        this.context = context;
        this.showText = showText;
        this.positiveText = positiveText;
        mlistener = listener;

    }
    /**
     * The views exist only after setContentView, so text and listeners are set after it. The
     * dialog-open sound plays each time the dialog is created.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_e_statistics);
        TextView tv_text = (TextView)findViewById(R.id.chat_e_statistics_context);
        tv_text.setText(showText);
        Button firstBt = (Button) findViewById(R.id.chat_e_statistics_firstBt);
        // Null when the listener-only constructor was used, leaving the layout's label.
        if (positiveText != null) {firstBt.setText(positiveText);}
        firstBt.setOnClickListener(this);
        Button secondBt = (Button) findViewById(R.id.chat_e_statistics_secondBt);
        secondBt.setOnClickListener(this);

        GlobalApp.playsoundeffect("dialogopen");
    }

    public interface onchat_e_statisticsListener{void onClick(View view);}

    /**
     * Both buttons share this path. A listener tells them apart by the view passed in.
     */
    @Override
    public void onClick(View v) {
        if (this.mlistener != null) {
            this.mlistener.onClick(v);
        }
        this.dismiss();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {super.setOnDismissListener(listener);}
}
