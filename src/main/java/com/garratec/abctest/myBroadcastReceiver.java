/*
 * Handles the DownloadManager completion broadcast. For each finished id it first resets matching
 * rows in the localbooks table. It then toasts and plays a sound if the id matches
 * GlobalApp.DownLoadIDforBook, and starts the package installer if the id matches
 * GlobalApp.downLoad_updateApp, which Updata.down_updateApp sets. DownloadQuery reads a finished
 * download's local name and URI into a map.
 */
package com.garratec.abctest;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class myBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if( intent.getAction().equals( DownloadManager.ACTION_DOWNLOAD_COMPLETE) ){
            // Defaults to -2 when the broadcast carries no id extra.
            long downLoadId = intent.getLongExtra( DownloadManager.EXTRA_DOWNLOAD_ID, -2);
            // Runs for every completed download, before either id check.
            updateStatus(context, downLoadId);

            if (GlobalApp.DownLoadIDforBook == downLoadId) {
                GlobalApp.makeshow(context,"下载完成");
                GlobalApp.playsoundeffect("done");
            }

            if (GlobalApp.downLoad_updateApp == downLoadId) {
                updateApp(context,downLoadId);
            }
        }

    }

    /**
     * Opens the downloaded file's content URI with the APK MIME type in a new task. On failure it
     * removes the download entry. The finally block resets the stored id to -1 in both cases, so a
     * stored id triggers at most one install attempt.
     */
    private void updateApp(Context context,long DownLoadId) {
        DownloadManager dManager= (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
        try {
            Uri fileUri = dManager.getUriForDownloadedFile(DownLoadId);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            context.startActivity(intent);

        } catch (Exception e) {
            GlobalApp.makeshow(context, "安装失败！");
            e.printStackTrace();
            dManager.remove(DownLoadId);
        }finally {
            GlobalApp.downLoad_updateApp = -1;
        }

    }

    /**
     * The database path is built by joining three GlobalApp strings. Rows whose tagID equals the
     * finished download id get tagID 0, and any failure shows a toast instead of throwing.
     */
    private void updateStatus(Context context, long tagID){
        try{
            String dbpath = GlobalApp.systemDefaultPath + GlobalApp.databasePath
                    + GlobalApp.databasename;
            SQLiteDatabase sqlitedb = SQLiteDatabase
                    .openDatabase(dbpath, null, SQLiteDatabase.OPEN_READWRITE);
            String sqlstr = "update localbooks set tagID=0 where tagID="+tagID;
            sqlitedb.execSQL(sqlstr);
            sqlitedb.close();
        }catch(Exception e){
            GlobalApp.makeshow(context,"添加课本失败");
        }
    }

    /**
     * Returns an empty map when no row matches the id. Otherwise it holds "name" and "uri" from
     * the first row. The cursor is closed in both cases.
     */
    private Map<String,String> DownloadQuery(Context context,long DownLoadId){
        Map<String,String> resMap = new HashMap<>();

        DownloadManager dManager= (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
        DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
        myDownloadQuery.setFilterById(DownLoadId);
        Cursor myDownload = dManager.query(myDownloadQuery);

        if(myDownload.moveToFirst()){
            int fileNameIdx = myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
            int fileUriIdx = myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            String fileName = myDownload.getString(fileNameIdx);
            String fileUri = myDownload.getString(fileUriIdx);

            resMap.put("name",fileName);
            resMap.put("uri",fileUri);

        }
        myDownload.close();
        return resMap;
    }

}
