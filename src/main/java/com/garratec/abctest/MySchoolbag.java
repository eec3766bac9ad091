/*
 * Lists locally stored books and handles their open and delete buttons through the
 * ListItemClickHelp callback that MySchoolbag_Adapter calls. Opening a book writes the chosen book
 * and the currently open one into the "ABCSetings" preferences, then either broadcasts
 * "RestartMainActivity" or starts MainActivity anew, depending on the "parent" extra read at
 * creation. Deleting asks for confirmation, removes the book's database row and folder, and
 * relaunches this activity so a new adapter reloads the list from the database.
 */
package com.garratec.abctest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garratec.abctest.CommonClass.DialogTwo;
import com.garratec.abctest.CommonClass.ProgressWaiting;
import com.garratec.abctest.WebService.BookMould;

import java.util.List;

public class MySchoolbag extends Activity implements ListItemClickHelp{
	private MySchoolbag_Adapter mySchoolbag_adapter = null;
	private ListView listView = null;
	/**
	 * Replaced in onCreate by the "parent" extra; the value "MainActivity" selects the broadcast
	 * path in onClick, any other value starts MainActivity directly.
	 */
	private String parent = "Loading";
	/**
	 * Holds the delete confirmation so a second tap while it is showing does not open another
	 * dialog.
	 */
	Dialog dialogComm = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_schoolbag);
		Intent intent = getIntent();
		parent = intent.getStringExtra("parent");
		listView = (ListView) findViewById(R.id.myschoolbag_list);
		// This activity is passed as the callback, so the row buttons end up in onClick below.
		mySchoolbag_adapter = new MySchoolbag_Adapter(this,this);
		listView.setAdapter(mySchoolbag_adapter);
		Button button = (Button) this.findViewById(R.id.title_close_btn);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GlobalApp.playsoundeffect("didi");
				MySchoolbag.this.finish();
			}
		});
		TextView  title_text=(TextView)this.findViewById(R.id.title_text);
		title_text.setText(getString(R.string.schoolBag));

		// Shared waiting indicator, shown just before this screen hands over to MainActivity.
		GlobalApp.globalWaiting = new ProgressWaiting(this);
	}
	@Override
	public void onClick(View item, View widget, int position, List<BookMould> dataList,int which) {
		GlobalApp.playsoundeffect("didi");
		// which is the layout id of the pressed button, as passed by the adapter.
		if (which == R.id.myschoolbag_list_openButton) {
			SharedPreferences sharedPreferences = this.getSharedPreferences("ABCSetings",Context.MODE_PRIVATE);// 配置写入本地
			SharedPreferences.Editor editor = sharedPreferences.edit();
			String book = dataList.get(position).file;
			int readstart = dataList.get(position).readstart;
			int pagestart = dataList.get(position).pagestart;
			if (parent.equals("MainActivity")) {
				// Choosing the book that is already open only shows a centered toast and leaves
				// the preferences unchanged.
				if (GlobalApp.bookdefault.equals(book)) {
					LayoutInflater inflater = this.getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast,null);
					Toast toast = new Toast(this.getApplicationContext());
					toast.setView(layout);
					TextView textView = (TextView) layout.findViewById(R.id.toast_message);
					textView.setText(R.string.bookIsOpened);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					GlobalApp.globalWaiting.show();
					// For readstart 10 and pagestart 0 this gives 9; with pagestart 3 it gives 10
					// - 3 - 1 = 6.
					int savePosition = readstart-1;
					if (pagestart > 0) {
						savePosition = readstart - pagestart-1;
					}
					// The "save..." keys describe the book to open next, while the "previous..."
					// keys below record the book currently open according to GlobalApp.
					editor.putString("savebookFile", book);
					editor.putInt("savebookReadStart", readstart);
					
					editor.putInt("savepageStart", pagestart);
					editor.putInt("savepagePosition", savePosition);
					editor.putString("saveBookName",dataList.get(position).name);
					editor.putString("savebookPress",dataList.get(position).press);
					String booktype1 = "试用";
					// While GlobalApp.currentBookProperty is null the fixed label is stored
					// instead of the chosen book's type; booktype2 likewise falls back to it
					// instead of the first entry's type.
					if(GlobalApp.currentBookProperty != null)
						booktype1 = dataList.get(position).btype;
					editor.putString("saveBookType",booktype1);
					
					editor.putString("previousBookFile",  GlobalApp.bookdefault);
					editor.putInt("previousPagePosition", GlobalApp.pagePositionDefault);
				    editor.putInt("previousBookReadStart", GlobalApp.bookReadStart);
					editor.putInt("previousPageStart", GlobalApp.pageStart);
					String booktype2 = "试用";
					if(GlobalApp.currentBookProperty != null)
						booktype2 = GlobalApp.currentBookProperty.get(0).btype;
					editor.putString("previousBookType",  booktype2);
					// commit writes synchronously, so the values are stored before the broadcast
					// goes out.
					editor.commit();//提交数据到本地文件
					Intent intent = new Intent("RestartMainActivity");
					sendBroadcast(intent);
					this.finish();
				}
			} else {
				GlobalApp.globalWaiting.show();
				// Unlike the branch above, without a pagestart the position is readstart itself,
				// so readstart 10 gives 10 rather than 9; with pagestart above 0 both branches
				// agree.
				int savePosition = readstart;
				if (pagestart > 0) {
					savePosition = readstart - pagestart-1;
				}
				editor.putString("savebookFile", book);
				editor.putInt("savebookReadStart", readstart);
				editor.putInt("savepageStart", pagestart);
				editor.putInt("savepagePosition", savePosition);
				editor.putString("saveBookName",dataList.get(position).name);
				editor.putString("savebookPress",dataList.get(position).press);
				String booktype1 = "试用";
				if(GlobalApp.currentBookProperty != null)
					booktype1 = dataList.get(position).btype;
				editor.putString("saveBookType",booktype1);
				
				editor.putString("previousBookFile",  GlobalApp.bookdefault);
				editor.putInt("previousPagePosition", GlobalApp.pagePositionDefault);
			    editor.putInt("previousBookReadStart", GlobalApp.bookReadStart);
				editor.putInt("previousPageStart", GlobalApp.pageStart);
				String booktype2 = "试用";
				if(GlobalApp.currentBookProperty != null)
					booktype2 = GlobalApp.currentBookProperty.get(0).btype;
				editor.putString("previousBookType",  booktype2);
				editor.commit();//提交数据到本地文件
				Intent intent = new Intent(this, MainActivity.class);
				// Passes the caller's parent value on to MainActivity.
				intent.putExtra("parent", parent);
				this.startActivity(intent);
				finish();
			}
		} else if (which == R.id.myschoolbag_list_deleteButton){
			if (dialogComm != null && dialogComm.isShowing())
				return;
			// The listener captures dataList and position, and only the positive button triggers
			// deletebook.
			dialogComm = new DialogTwo(this,getString(R.string.bookDelete)+ dataList.get(position).press+" "+ dataList.get(position).name+" "+ dataList.get(position).btype+"\n删除后可在云书店重新下载",
					new DialogTwo.onMyDialogListener() {
				public void onClick(View view) {
					if (view.getId() == R.id.dialog_positive_bt) {
						deletebook(dataList.get(position).file);
					}
				}
			});
			dialogComm.show();
		} 
	}
	@Override
	protected void onStart() {
		GlobalApp.playsoundeffect("uiopen");
		super.onStart();
	}

	/**
	 * Removes the book's row from "localbooks"; only when a row was deleted does it remove the
	 * book's folder, show the deleted message and play the sound.
	 */
	private void deletebook(String file) {
		SQLiteDatabase sqlitedb = SQLiteDatabase.openDatabase(GlobalApp.systemDefaultPath+GlobalApp.databasePath+"ABClite", null, SQLiteDatabase.OPEN_READWRITE);
		int rccount = sqlitedb.delete("localbooks", "file=?", new String[] {file});
		if(rccount > 0){
			boolean issuccess = Common.deleteFolderFile(GlobalApp.localPath+file, true);// 删除文件夹下所有文件
			if(issuccess){
				SharedPreferences sharedPreferences = this.getSharedPreferences("ABCSetings",Context.MODE_PRIVATE);
				String 	savebookFile = sharedPreferences.getString("savebookFile", "DRYiLinEnG103101S.abc");
				// If the deleted book was the one saved for reopening, the saved file falls back
				// to the built-in default name and the page position to
				// GlobalApp.pagePositionDefault.
				if(savebookFile.equals(file)){
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("savebookFile", "DRYiLinEnG103101S.abc");
					editor.putInt("savepagePosition", GlobalApp.pagePositionDefault);
					editor.commit();//提交数据到本地文件
				}
			}
			GlobalApp.makeshow(this,getString(R.string.deleted));
			GlobalApp.playsoundeffect("delete");
		}
		sqlitedb.close();
        // Relaunching with the same intent keeps the parent extra and builds a fresh adapter that
        // re-queries the database; this happens even when no row was deleted.
        Intent myintent = getIntent();
        finish();
        startActivity(myintent);//启动新的界面入口，重新使用
	}
}
