/*
 * Custom AlertDialog that shows a message and a single button whose only action is to close the
 * dialog, so callers learn of the outcome through a dismiss listener. The layout is inflated and
 * bound in onCreate, and a "dialogopen" sound is played each time the dialog is created.
 */
package com.garratec.abctest.CommonClass;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratec.abctest.GlobalApp;
import com.garratec.abctest.R;

/**
 * 句柄对话框，一个选择钮
 * 返回值用OnDismissListener监听
 */
public class DialogOne extends AlertDialog  {
    Context context;
    String showText,butText;

    public DialogOne(Context context,String showText) {
        super(context);
        this.context = context;
        this.showText = showText;
    }
    /**
     * A non-null butText replaces the button's label from the layout; the two-argument constructor
     * leaves it null.
     */
    public DialogOne(Context context,String showText,String butText){
        super(context);
        this.butText = butText;
        this.context = context;
        this.showText = showText;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this.context);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.dialog_single, null);
        // Setting content in onCreate replaces AlertDialog's own layout with dialog_single.
        this.setContentView(view);
        //设置默认消息
        TextView message = view.findViewById(R.id.dialog_message);
        message.setText(showText);
        Button btnCancel = view.findViewById(R.id.dialog_negetive_bt);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing fires any OnDismissListener the caller registered, which is how the
                // button press is reported.
                dismiss();
            }
        });
        if(butText!=null)
            btnCancel.setText(butText);
        GlobalApp.playsoundeffect("dialogopen");
    }
    public interface onMyDialogListener{
        void onClick(View v);
    }
}
