/*
 * Custom AlertDialog with a message, a positive button and a negative button. The constructors
 * fill any mix of message, button labels and an onMyDialogListener, and labels left null keep the
 * layout's text. The positive button calls the listener, if one was given, and then dismisses. The
 * negative button only dismisses, so a dismiss listener fires for both buttons, but
 * onMyDialogListener only for the positive one.
 */
package com.garratec.abctest.CommonClass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garratec.abctest.GlobalApp;
import com.garratec.abctest.R;

/**
 * 句柄对话框，两个选择钮
 * 返回值用OnDismissListener监听
 */
public class DialogTwo extends AlertDialog implements View.OnClickListener{
    Context context;
    private String showText,positiveText,negativeText;
    private onMyDialogListener mlistener;

    public DialogTwo(Context context, String showText,String _positiveText) {
        super(context);
        this.context = context;
        this.showText = showText;
        this.positiveText = _positiveText;
    }
    public DialogTwo(Context context, String showText,onMyDialogListener listener) {
        super(context);
        this.context = context;
        this.showText = showText;
        this.mlistener = listener;
    }
    /**
     * The label and listener may be given together; negativeText stays null, so the cancel button
     * keeps its layout label.
     */
    public DialogTwo(Context context, String showText, String positive, onMyDialogListener listener){
        super(context);
        this.context = context;
        this.showText = showText;
        this.positiveText = positive;
        this.mlistener = listener;
    }
    public DialogTwo(Context context, String showText, String positive, String negative, onMyDialogListener listener){
        super(context);
        this.context = context;
        this.showText = showText;
        this.positiveText = positive;
        this.negativeText = negative;
        this.mlistener = listener;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_two);
        TextView message = this.findViewById(R.id.dialog_message);
        message.setText(showText);

        Button btnOK = this.findViewById(R.id.dialog_positive_bt);
        if(positiveText!=null)
            btnOK.setText(positiveText);
        // The dialog itself handles the positive button through its onClick below.
        btnOK.setOnClickListener(this);

        Button btnCancel = this.findViewById(R.id.dialog_negetive_bt);
        if(negativeText!=null)
            btnCancel.setText(negativeText);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        GlobalApp.playsoundeffect("dialogopen");
    }
    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    @Override
    public void onClick(View v) {
        // The listener runs before dismiss and receives the positive button as v; without a
        // listener the button just closes the dialog.
        if(mlistener!=null)
            mlistener.onClick(v);
        dismiss();
    }

    public interface onMyDialogListener{
        void onClick(View v);
    }
}
