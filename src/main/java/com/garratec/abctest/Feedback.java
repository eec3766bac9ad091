/*
 * Feedback form screen. It forces landscape, wires a close button, and on submit checks that the
 * message has more than two non-blank characters. A valid submit starts a worker thread. The
 * worker packs the three text fields with the current book, page, app version and device into a
 * ContentValues and posts it through WSHelper.postWebApi, while the UI thread at once shows a
 * confirmation dialog. The worker reports back through a Handler made on the UI thread, which
 * shows a thank-you or failure toast.
 */
package com.garratec.abctest;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garratec.abctest.CommonClass.DialogTwo;
import com.garratec.abctest.WebService.WSHelper;

public class Feedback extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		// A value of 1 is Configuration.ORIENTATION_PORTRAIT, so only a portrait start is switched
		// to landscape.
		if (getResources().getConfiguration().orientation==1) { //强制横屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		Button closeButton=(Button)findViewById(R.id.title_close_btn);
		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GlobalApp.playsoundeffect("didi");
				Feedback.this.finish();
			}
		});
		
		TextView title_text=(TextView)findViewById(R.id.title_text);
		title_text.setText(getString(R.string.help_feedback));
		
		final EditText editText_context=(EditText)findViewById(R.id.feedback_context);
		final EditText editText_contact=(EditText)findViewById(R.id.feedback_contact);
		final EditText editText_person=(EditText)findViewById(R.id.feedback_person);
		
		
		// Created on the UI thread, so handleMessage runs there and may show toasts; what 1 means
		// the post succeeded, any other value means it failed.
		final Handler submit_handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==1){
					GlobalApp.makeshow(Feedback.this, "感谢您的反馈\n如需未能及时处理可拨打客服电话");
				}else{
					GlobalApp.makeshow(Feedback.this, "提交失败 可拨打客服电话反应问题");
				}
			}
		};
		
		Button submit=(Button)findViewById(R.id.feedback_submit);
		submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Trimmed length must exceed 2: "ab" or blank input gets the empty-content toast,
				// while " abc " is sent.
				if(editText_context.getText().toString().trim().length()>2){
					
					new Thread(){
						@Override
						public void run() {
							super.run();
							
							ContentValues setPayItems = new ContentValues();
							setPayItems.put("type","Customer");
							// The fields are read on the worker thread when it runs, and single
							// quotes become spaces, e.g. O'Neil is sent as O Neil.
							setPayItems.put("person",editText_person.getText().toString().replaceAll("'", " "));
							setPayItems.put("contact",editText_contact.getText().toString().replaceAll("'", " "));
							setPayItems.put("context",editText_context.getText().toString().replaceAll("'", " "));
							setPayItems.put("book", GlobalApp.bookdefault);
							setPayItems.put("page", GlobalApp.pagePositionDefault);
							setPayItems.put("app_version", GlobalApp.app_version);
							setPayItems.put("model", GlobalApp.serial + "-" + GlobalApp.model);
							
							// A return above 0 sends 1, and zero or below sends 0.
							submit_handler.sendEmptyMessage(WSHelper.postWebApi("Feedback", setPayItems) > 0 ? 1 : 0);
							
						}
					}.start();
					// The dialog is shown without waiting for the worker, so it appears whether or
					// not the post succeeds; the later toast gives the real result.
					String string="您的问题已提交 感谢您的反馈\n如需尽快处理可拨打客服电话";
					String butstring="返回";
					String cansolText="关闭";
					GlobalApp.DialogTwo=new DialogTwo(Feedback.this, string, butstring, cansolText, new DialogTwo.onMyDialogListener() {
						
						@Override
						public void onClick(View view) {
							switch (view.getId()) {
							case R.id.dialog_positive_bt:
								Feedback.this.finish();
								break;

							default:
								break;
							}
							
						}
					});
					GlobalApp.DialogTwo.show();
					
					
				}else{
					GlobalApp.makeshow(Feedback.this, "反馈内容不能为空");
				}
			}
		});
		GlobalApp.playsoundeffect("dialogopen");
	
	}

}
