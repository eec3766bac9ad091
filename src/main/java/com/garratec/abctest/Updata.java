/*
 * Runs the app's version-update screen. On creation, one worker thread fetches the update records
 * through WSHelper and another fetches two images. Each posts a message to a main-thread Handler
 * that fills the views. Handler_updata uses only the first record in updatas: it shows the
 * installed version beside the offered one and wires the check button to open the record's site. A
 * manual path goes showUpdateDialog, then downFile, which streams the APK into the cache dir, then
 * downloadhandler, down and update, which launches the installer. down_updateApp instead queues a
 * DownloadManager request whose id myBroadcastReceiver matches. The fields updatas, bit and pBar
 * are shared between the workers and the handlers, and each handler reads them only after the
 * worker that set them has posted its message.
 */
package com.garratec.abctest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garratec.abctest.FileUtil.FileUtil;
import com.garratec.abctest.WebService.DataMould;
import com.garratec.abctest.WebService.WSHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class Updata extends Activity {
    WSHelper wsHelper = new WSHelper();
    /**
     * Stays null until the fetch thread assigns it. Every reader takes element 0, so the list must
     * be non-empty once message 1 is sent.
     */
    List<DataMould.updata> updatas = null;
    /**
     * Filled by noticeThread under the keys "notice" and "download_mcode", which noticehandler
     * reads back.
     */
    HashMap<String,Bitmap> bit = null;
    ImageView notice,download_mcode;
    /**
     * Created in downFile. On failure downloadhandler dismisses it; on success down cancels it.
     */
    ProgressDialog pBar = null;
    /**
     * Name prefix taken from the first record and put in front of every version string shown.
     */
    String sysname;
    /**
     * Reacts only to what == 1, which noticeThread sends after both bitmaps are in the map.
     */
    private Handler noticehandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                notice.setImageBitmap(bit.get("notice"));
                download_mcode.setImageBitmap(bit.get("download_mcode"));
            }
            super.handleMessage(msg);
        }};

    /**
     * what == 0 means getAPIVersionUpdate threw. Any other value means updatas holds the fetched
     * records.
     */
    private Handler Handler_updata = new Handler(){
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                GlobalApp.makeshow(Updata.this, getString(R.string.noneNetwork));
            } else {
                sysname = updatas.get(0).name;

                TextView text_version = (TextView) findViewById(R.id.currentVersion);
                PackageInfo packageInfo = Common.getPackageInfo(Updata.this);
                // Installed version comes from the package info. For example, name "ABC" and
                // versionName "2.0" give "ABC2.0".
                text_version.setText(sysname + packageInfo.versionName);

                TextView updateversion = (TextView) findViewById(R.id.updataVersion);
                // With name "ABC", version "2.1" and size "12M", this shows "ABC2.1 <12M>".
                updateversion.setText(sysname + updatas.get(0).version + " <" + updatas.get(0).size + ">");

                TextView view = (TextView) findViewById(R.id.prompt);

                TextView versionNametext = (TextView) findViewById(R.id.versionName);
                versionNametext.setText(sysname + updatas.get(0).version + "  " + updatas.get(0).versionName);
                TextView minSysReq = (TextView) findViewById(R.id.minSysReq);
                minSysReq.setText(updatas.get(0).minSysReq);

                TextView record = (TextView) findViewById(R.id.record);
                record.setText(updatas.get(0).record);

                //检查更新
                Button bt_check = (Button) findViewById(R.id.bt_check);
                bt_check.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // The same site field is also the download URL in downFile and
                            // down_updateApp.
                            String website = updatas.get(0).site;

                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri content_url = Uri.parse(website);
                            intent.setData(content_url);
                            startActivity(intent);

                        } catch (Exception e) {
                            // No browser takes the site: the app's own page for it opens once it answers.
                            new goUpdate_web().execute(GlobalApp.updataHttp);
                        }
                    }
                });
            }
        };
    };
//    手动升级更新APP
    final String downloadFileName = "abcUpdate2.apk";
    /**
     * flag 1 from downFile's thread means the APK was fully written and closed. Any other value
     * dismisses the progress bar and shows the error toast.
     */
    private Handler downloadhandler =  new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                down();
            } else {
                pBar.dismiss();
                GlobalApp.makeshow(Updata.this,"updata error");
            }
        };
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updata);
        notice = (ImageView) findViewById(R.id.updata_notice);
        download_mcode = (ImageView) findViewById(R.id.download_mcode);

        TextView title_text = (TextView)findViewById(R.id.title_text);
        title_text.setText(R.string.versionUpdate);
// 更新日志
        Thread thread = new Thread() {
            public void run() {
                try {
                    // A blocking web call, kept off the main thread. Any exception becomes message
                    // 0.
                    updatas = wsHelper.getAPIVersionUpdate("versionUpdate");

                    // Sent only after updatas is assigned, so the handler never sees the null
                    // initial value.
                    Handler_updata.sendEmptyMessage(1);
                } catch (Exception e) {
                    Handler_updata.sendEmptyMessage(0);
                }
            }

        };
        thread.start();

        Button title_close = (Button) findViewById(R.id.title_close_btn);
        title_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Builds a fresh map on each run and fetches both images before posting, so the handler
        // sets both views together.
        Thread noticeThread = new Thread(){@Override
            public void run() {bit = new HashMap<>();

            Bitmap bitmap_notice = WSHelper
                 .getHttpBitmap("http://203.0.113.10/WebService/bookIcon/update_notice.jpg");
            Bitmap bitmap_download = WSHelper
                .getHttpBitmap("http://203.0.113.10/WebService/bookIcon/Download_mcode.jpg");

            bit.put("notice", bitmap_notice);
            bit.put("download_mcode", bitmap_download);

            // obtainMessage(1, bit) already sets obj. The handler reads the field bit rather than
            // msg.obj.
            Message msg = noticehandler.obtainMessage(1, bit);
            msg.obj = bit;
            noticehandler.sendMessage(msg);
            super.run();
            }
        };noticeThread.start();

    }
    protected void onStart() {
        super.onStart();
        // Plays the sound on every start, including a return from the browser or the installer.
        GlobalApp.playsoundeffect("uiopen");
    }

    //    升级版本提示框*******
    private void showUpdateDialog() {
        // The dialog cannot be cancelled by Back. The positive button starts downFile only when
        // external storage reports MEDIA_MOUNTED, and the negative button does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(Updata.this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle("请升级APP至版本"+updatas.get(0).version);
        builder.setMessage(updatas.get(0).memo);
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                       if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                try {
                    downFile();

                } catch (Exception e) {GlobalApp.makeshow(Updata.this,"课本未能成功能请检查网络状况或稍后再试");}

                } else {GlobalApp.makeshow(Updata.this,"SD卡不可用，请先插入SD卡");
                   }
                    }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {}});
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Compares versions as doubles. A server "2.1" against an installed "2.0" gives 2.1 > 2.0, so
     * it returns true. Both strings must parse as numbers; "1.2.3" throws NumberFormatException.
     */
    private boolean isNeedUpdate() {
        double verjson = Double.parseDouble(updatas.get(0).version);
        if (!(verjson <= getVersion())) {return true;}
        return false;
    }

    /**
     * Returns 0 when the package lookup fails, so any positive server version then counts as
     * newer.
     */
    private double getVersion() {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            return Double.parseDouble(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return  0;
        }

    }

    /**
     * Downloads only over Wi-Fi and not while roaming, saving to ABC.apk in the app's external
     * Downloads dir. The enqueue id is stored in GlobalApp so myBroadcastReceiver can recognise
     * the finished download and start the install.
     */
    private void down_updateApp(){
        //创建下载任务
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updatas.get(0).site));
        //指定下载路径和下载文件名
        //设置下载中通知栏提示仅仅是下载中添加通知，下载完成后删除通知。
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        request.setTitle(updatas.get(0).name + updatas.get(0).version);

        request.setAllowedOverRoaming(false);
        request.setDestinationInExternalFilesDir(Updata.this, Environment.DIRECTORY_DOWNLOADS , "ABC.apk");

        DownloadManager downloadManager= (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        GlobalApp.downLoad_updateApp = downloadManager.enqueue(request);
    }

    /**
     * Shows a horizontal progress dialog, then a worker thread streams the site URL into the cache
     * dir and reports the result to downloadhandler as message what = flag.
     */
    public void downFile () {

        pBar = new ProgressDialog(this,R.style.progress);
        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pBar.setTitle("正在更新");

        pBar.setProgress(0);
        pBar.show();

        Thread find = new Thread() {

            // Stays 0 unless the output file was written and closed, so every failure path reports
            // 0.
            int flag = 0;
            public void run() {
                try {
                    URL url = new URL(updatas.get(0).site);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(8000);
                    InputStream in = null;
                    try {
                        if(conn.getResponseCode() == 200) {
                            // The progress maximum is the byte count from Content-Length, matching
                            // the byte totals passed to setProgress.
                            pBar.setMax(conn.getContentLength());
                            in = conn.getInputStream();
                        } else {interrupt(); throw new Exception("login error");}
                    } catch (Exception e) {GlobalApp.makeshow(Updata.this,"未能获取下载地址");}

                    FileOutputStream out = null;
                    // in stays null when the response is not 200 or the inner try failed. out then
                    // stays null and flag stays 0.
                    if(in!=null) {
                        int len;
                        int process = 0;
                        byte[] buffer = new byte[1024];
                        // Opened with append false, so each download overwrites the previous
                        // abcUpdate2.apk.
                        File file = new File(Updata.this.getCacheDir().getAbsolutePath(), downloadFileName);
                        out = new FileOutputStream(file, false);
                        while((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            // A running byte total. Reads of 1024, 1024 and 500 bytes give
                            // progress 1024, 2048, then 2548.
                            process += len;
                            pBar.setProgress(process);
                        }

                    }if(out!=null){
                        in.close();
                        out.flush();
                        out.close();
                        flag = 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    pBar.dismiss();
                    interrupt();
                }
                // Sent on every path, including after the catch, so downloadhandler always
                // receives a result.
                Message msg = downloadhandler.obtainMessage(flag);
                downloadhandler.sendMessage(msg);
            }
        };find.start();
    }

    /**
     * Posts onto Handler_updata's main-thread looper, where the dialog is closed before the
     * installer starts.
     */
    private void down() {
        Handler_updata.post(new Runnable() {
            public void run() {
                pBar.cancel();
                update();
            }
        });

    }

    private void update() {
        // Must name the same file downFile wrote: cache dir plus downloadFileName.
        String filePath = this.getCacheDir().getAbsolutePath()+"/"+downloadFileName;
        // Sets mode 644 (owner read-write, others read) on the cached APK before its file URI is
        // handed to the installer activity.
        FileUtil.chmod("644", filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Probes a URL with a 3-second connect timeout. It returns the URL on HTTP 200 and "NO"
     * otherwise; any exception also leaves "NO".
     */
    class goUpdate_web extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {String res_output = "NO";
            try {
                URL url = new URL(params[0]);
                HttpURLConnection url_connection = (HttpURLConnection) url.openConnection();
                url_connection.setConnectTimeout(3000);
                url_connection.connect();
                if (url_connection.getResponseCode() == 200) {res_output = params[0];}else{ res_output = "NO";}
            } catch (Exception e) {}return res_output;
        }
        @Override
        protected void onPostExecute(String s) {
            // Activity_UpdateWeb is started without the probed URL; the result only decides
            // whether it opens.
            if (s.equals("NO")) {
                GlobalApp.makeshow(Updata.this, getString(R.string.noneNetwork));
            } else {
                Intent intent = new Intent(Updata.this, Activity_UpdateWeb.class);
                startActivity(intent);
            }
        }
    }

}
