/*
 * Sets up a screen with a sliding drawer menu and two buttons. One button opens Bookstore. The
 * other queues a Wi-Fi-only DownloadManager download of a zip into the app's external files
 * directory, then registers a one-shot receiver that unzips the file into internal storage when
 * that download completes. Drawer items only log which position was clicked.
 */
package com.garratec.abctest;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.garratec.abctest.WebService.WSHelper;

import java.io.File;

public class Test extends Activity {
	DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    String []Menu_name;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fullscreen);
		
		/* Sliding menu drawerLayout */
		mDrawerLayout=(DrawerLayout)findViewById(R.id.drawerlayout);
		mDrawerList=(ListView)findViewById(R.id.list_drawerLayout);
		
		Menu_name=getResources().getStringArray(R.array.menu_main);
		//using an external xml resource, for easily translation.
		mDrawerList.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_expandable_list_item_1,Menu_name));
		
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions 0 to 2 only write a debug log; any other position does nothing.
				switch (position) {
				case 0:
					Log.d("taylor", "menu00");
					break;
				case 1:
					Log.d("taylor", "menu11");
					break;
				case 2:
					Log.d("taylor", "menu22");
					break;	
				}
			}
			
		});

		//start the activity of "Bookstore"
		Button bt =(Button)findViewById(R.id.dummy_button);
		bt.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				Intent intent=new Intent(Test.this, Bookstore.class);
				// Bookstore receives "MainActivity" under the "parent" extra, not this class's
				// name.
				intent.putExtra("parent", "MainActivity");
				Test.this.startActivity(intent);
			}
		});
		
		//Downloading service
		Button bt2 =(Button)findViewById(R.id.download_button);
		bt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String bookname="ColorsPro.zip";
				// The path is built by string concatenation on the external files directory, which
				// is where setDestinationInExternalFilesDir with a null type writes, so file
				// points at the download target.
				String downloadfolder=getExternalFilesDir(null)+"/";
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://203.0.113.10/WebService/bookIcon/" + bookname));
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
				request.setTitle("download");
				request.setDescription("download book");
				request.setAllowedOverRoaming(false);
				request.setDestinationInExternalFilesDir(Test.this, null, bookname);
				final File file = new File( downloadfolder+bookname);
				
				// An old copy is deleted first, so the exists check in the receiver reflects this
				// download and not an earlier one.
				if (file.exists()) 
					file.delete();
				
				Common.getFileNameNoEx(bookname);
				DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				// The returned id is kept final so the receiver can ignore completion broadcasts
				// for other downloads.
				final long id = manager.enqueue(request);
				// unzip once this download has completed
				BroadcastReceiver done = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
						// Unregisters on the same application context used for registration, so
						// only the first matching completion is handled.
						getApplicationContext().unregisterReceiver(this);
				try{
				if(file.exists()){
					String targetfolder=getFilesDir().getAbsolutePath();
					File fileTargetFolder=new File(targetfolder);
					if(fileTargetFolder.exists()) fileTargetFolder.delete();
					
					WSHelper.unZip(file, targetfolder, true);
				}
				}catch(Exception e){
					Log.v("taylor","file error");
				}
					}
				};
				IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
				// The overload that takes a flag exists only from API 33, so older versions use
				// the two-argument form.
				if (Build.VERSION.SDK_INT >= 33) getApplicationContext().registerReceiver(done, filter, RECEIVER_EXPORTED);
				else getApplicationContext().registerReceiver(done, filter);
				
			}
		});
			
	}//onCreate function end
	
	/**
	 * Queues an image into the public Downloads folder under a fixed name. Media scanning and the
	 * completion notification are requested only on Honeycomb or later. The id from enqueue is not
	 * kept, so completion is not tracked.
	 */
	private void DownloadBook(){
		String url= "http://203.0.113.10/webservice/bookIcon/104.jpg";
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

		request.setDescription("Some descrition");
		request.setTitle("Some title");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    request.allowScanningByMediaScanner();
		    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "name-of-the-file.ext");

		// get download service and enqueue file
		DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		manager.enqueue(request);
		
		return ;	
	}
}
