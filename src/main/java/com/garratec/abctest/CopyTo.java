/*
 * Activity that builds a package file in the zipbook folder under GlobalApp.ExternalPath. The user
 * types a name or picks one through a content picker. The name must be 17 characters and external
 * storage must be mounted. The existing .abc and .db targets are deleted, then the file with that
 * name and the .db file are copied into the .abc target. Any exception appears as a toast.
 */
package com.garratec.abctest;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garratec.abctest.FileUtil.FileUtil;

import java.io.File;

public class CopyTo extends Activity {
   EditText editText;
	@Override
	protected  void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_copy_to);

		// The screen is forced to landscape only when it is currently portrait.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
		Button button_close=(Button)findViewById(R.id.title_close_btn);
		button_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CopyTo.this.finish();
			}
		});
		TextView title_text=(TextView)findViewById(R.id.title_text);
		title_text.setText("资源打包");
		Button selectbutton=(Button)findViewById(R.id.bookdir_SelectBT);
		Button button=(Button)findViewById(R.id.bookdir_bt);
		editText=(EditText)findViewById(R.id.bookdir);
		selectbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Starts a picker at the external storage root with request code 1100;
				// onActivityResult fills the name field.
				File file = new File(Environment.getExternalStorageDirectory().getPath());
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setDataAndType(Uri.fromFile(file), "vnd.android.cursor.dir/*");
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(i, 1100);
			}
		});
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// A name not exactly 17 characters long, or unmounted storage, makes the tap
					// do nothing.
					if(editText.getText().length()==17 && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				    	String filename=editText.getText().toString();
						String filepath=GlobalApp.ExternalPath+"zipbook/";
						String resfile=filepath+filename;
						String toABCfile=filepath+filename+".abc";
						String datafile=filepath+filename+".db";
						File file1= new File(toABCfile);
						File file2= new File(datafile);
						// The old targets are removed before copying. The resource file is copied
						// first, then the data file, both into the same .abc path.
						file1.delete();file2.delete();
						FileUtil.copyFileToOne(resfile, toABCfile,CopyTo.this);
						FileUtil.copyFileToOne(datafile, toABCfile,CopyTo.this);
					    // The non-short-circuit & checks both files before a success toast is
					    // shown.
					    if (file1.exists()&file2.exists()){
							Toast toast=Toast.makeText(CopyTo.this, "copy to is success", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, -190);
							toast.show();
					    }
					}
					} catch (Exception e) {
					Toast toast=Toast.makeText(CopyTo.this, "文件压缩出错" + e.getMessage(), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, -190);
					toast.show();
				}
			}
		});
	}
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the field unchanged.
		if (resultCode == RESULT_OK){
			Uri uri = data.getData();
			// The result is used for any request code. The picked folder's name replaces the
			// name, and the 17-character check then applies to it.
			editText.setText(new File(uri.getPath()).getName());}}
		}
