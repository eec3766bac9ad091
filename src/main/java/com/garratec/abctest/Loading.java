/*
 * Landscape activity whose tiles open the app's other screens, dialogs and the bubble game.
 * onCreate stores screen metrics, sets up the payment SDK, restores saved settings into GlobalApp
 * statics, loads sound effects and, when online, uploads queued Feedback rows on a background
 * thread. The game tile runs startPopGame: it opens the current book stream, copies its page
 * database to a temp file and fills GlobalApp.PageCoordinate, then offers a dialog that starts
 * PopGame for a result. Result 111 opens the pay popup; choosing a channel posts an order through
 * go_payment and then a payment request, and a successful payment makes getNetBook mark the local
 * book as paid. Most state passes through GlobalApp statics, so order matters: bookInit must run
 * before getBookStream reads bookdefault and localPath. Two back presses within a second run
 * abcexit, which saves settings and ends the process.
 */
package com.garratec.abctest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.beecloud.BCPay;
import cn.beecloud.BeeCloud;
import cn.beecloud.async.BCCallback;
import cn.beecloud.async.BCResult;
import cn.beecloud.entity.BCPayResult;
import cn.beecloud.entity.BCReqParams;

import com.garratec.abctest.CommonClass.Density;
import com.garratec.abctest.CommonClass.DialogOne;
import com.garratec.abctest.CommonClass.DialogTwo;
import com.garratec.abctest.CommonClass.PayPopup;
import com.garratec.abctest.DataHelper.ABCSqliteHelper;
import com.garratec.abctest.DataHelper.Bookfile;
import com.garratec.abctest.FileUtil.FileUtil;
import com.garratec.abctest.WebService.BookMould;
import com.garratec.abctest.WebService.WSHelper;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Activity behind the tile screen; most of what it loads is stored in GlobalApp statics rather
 * than in fields, so the activities it starts read the same values.
 */
public class Loading extends Activity {

    /**
     * Root view of the layout, also used as the anchor view when showPayWindows shows the pay
     * popup.
     */
    ConstraintLayout loading_layout;
    /**
     * Opened by getBookStream from the current book stream and read by loadPageCoordinate and
     * loadPagefile; startPopGame closes and nulls it in its finally block, so each game start
     * opens it again.
     */
    private SQLiteDatabase bookFileDB = null;

    WSHelper wsHelper;

    /**
     * Time of the last back press that showed the exit hint. Starting at 0 means the first press
     * always shows the hint, because now minus 0 is far above 1000 ms.
     */
    long mcurrentTime=0;
    /**
     * Request code for starting PopGame; onActivityResult only acts on results tagged with this
     * value.
     */
    final int PopGameID=110;
    //=====================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so the layout is inflated after the density setup has been
        // applied.
        Density.setScreenDensity(Loading.this, getApplication());
        setContentView(R.layout.activity_loading);

        Intent networkState = new Intent(Loading.this, Broadcast_NetState.class);
        networkState.putExtra("showHint",false);
        sendBroadcast(networkState);

        loading_layout=(ConstraintLayout) findViewById(R.id.activity_loading);

        // A portrait start is switched to landscape; the orientation change can recreate the
        // activity, in which case onCreate runs again.
        int ot = getResources().getConfiguration().orientation;
        if (ot == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // These metrics reflect the configuration at this moment, so on a portrait start they may
        // still be the portrait values, before the rotation requested above takes effect.
        GlobalApp.sysScreenWidth = getResources().getDisplayMetrics().widthPixels;
        GlobalApp.sysScreenHeight = getResources().getDisplayMetrics().heightPixels;
        // Multiplying by 1.0 makes the division floating-point even if both sizes are integers,
        // e.g. 1920 / 1080.0 gives about 1.78 instead of 1.
        GlobalApp.bookWidth_Ratio = GlobalApp.sysScreenWidth / (GlobalApp.sysScreenHeight * 1.0);

        // Instance used by getNetBook; checkBook creates its own helper.
        wsHelper=new WSHelper();

        //支付相关
        BeeCloud.setSandbox(false);
        // The app id, secret and WeChat app id must be registered here before goAliPay,
        // goWeixinPay or goUNPay call reqPaymentAsync.
        BeeCloud.setAppIdAndSecret("YOUR_BEECLOUD_APP_ID", "YOUR_BEECLOUD_APP_SECRET");
        BCPay.initWechatPay(this, "YOUR_WECHAT_APP_ID");

        LinearLayout buttonBook = (LinearLayout) findViewById(R.id.loading_book);
        // Every tile plays the "didi" effect first. loadsound fills the sound map later in
        // onCreate, but listeners only fire after onCreate returns, so the key is present by then.
        buttonBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                Intent intent = new Intent(Loading.this, MainActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout buttonChatC = (LinearLayout) findViewById(R.id.loading_chatC);
        buttonChatC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                Intent intent = new Intent(Loading.this, chat_c.class);
                intent.putExtra("chatType","C");
                startActivity(intent);
            }
        });

        LinearLayout buttonChatE = (LinearLayout) findViewById(R.id.loading_chatE);
        buttonChatE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                Intent intent = new Intent(Loading.this, chat_e.class);
                intent.putExtra("chatType","E");
                startActivity(intent);
            }
        });

        LinearLayout buttonBookStore = (LinearLayout) findViewById(R.id.loading_bookStore);
        buttonBookStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                // Checks the cached GlobalApp.NetState flag rather than probing the network; when
                // it is false the user gets a toast and the error sound instead.
                if (GlobalApp.NetState) {
                    Intent intent = new Intent(Loading.this, Bookstore.class);
                    intent.putExtra("parent", "Loading");
                    startActivity(intent);
                } else {
                    GlobalApp.makeshow(Loading.this, getString(R.string.noneNetwork));
                    GlobalApp.playsoundeffect("error");
                }
            }
        });

        LinearLayout buttonBookBag = (LinearLayout) findViewById(R.id.loading_bookBag);
        buttonBookBag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                Intent intent = new Intent(Loading.this, MySchoolbag.class);
                intent.putExtra("parent", "Loading");
                startActivity(intent);
            }
        });

        LinearLayout buttonPopGame = (LinearLayout) findViewById(R.id.loading_popGame);
        buttonPopGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                startPopGame();
            }
        });

        LinearLayout buttonTrans = (LinearLayout) findViewById(R.id.loading_Trans);
        buttonTrans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                if (GlobalApp.NetState) {
                    // The focus flags are cleared after show() so the dialog's inputs can take
                    // keyboard input, and SOFT_INPUT_STATE_VISIBLE asks for the soft keyboard to
                    // open.
                    Dialog dialog = new Translate(Loading.this);
                    dialog.show();
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                } else {
                    GlobalApp.makeshow(Loading.this, getString(R.string.noneNetwork));
                    GlobalApp.playsoundeffect("error");
                }
            }
        });

        LinearLayout buttonNews = (LinearLayout) findViewById(R.id.loading_News);
        buttonNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                if (GlobalApp.NetState) {
                    Intent intent = new Intent(Loading.this, Activity_EnWeb.class);
                    startActivity(intent);
                } else {
                    GlobalApp.makeshow(Loading.this, getString(R.string.noneNetwork));
                    GlobalApp.playsoundeffect("error");
                }
            }
        });

        LinearLayout buttonWebSO = (LinearLayout) findViewById(R.id.loading_webSo);
        buttonWebSO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                if (GlobalApp.NetState) {
                    // The search page is not opened straight away: goSo_web first probes the
                    // address and only starts Activity_SoWeb if the server answers HTTP 200.
                    goSo_web soWeb = new goSo_web();
                    soWeb.execute("https://wap.sogou.com/");
                } else {
                    GlobalApp.makeshow(Loading.this, getString(R.string.noneNetwork));
                    GlobalApp.playsoundeffect("error");
                }
            }
        });

        LinearLayout buttonHelp = (LinearLayout) findViewById(R.id.loading_help);
        buttonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                Intent intent = new Intent(Loading.this, Helper.class);
                startActivity(intent);
            }
        });

        Common.getSerial(this);
        // Stores the installed package's version code globally.
        GlobalApp.sysVersionCode = Common.getPackageInfo(this).versionCode;

        //加载声音程序及使用参数的初始化
        bookInit(this);
        // Fills GlobalApp.soundpoolmap by key, which playsoundeffect calls elsewhere rely on.
        loadsound(this);

        //弹窗提示
        if(GlobalApp.launch_hint_count<2) {
            // launch_hint_count was restored by bookInit above. Trace: stored 0 gives the button
            // "关闭(1/2)" and raises the count to 1, stored 1 gives "关闭(2/2)" and raises it to 2,
            // and from 2 on the block is skipped. The new count is only written back in abcexit,
            // so a launch that does not end through abcexit does not advance it.
            String butstring = "关闭";
            switch (GlobalApp.launch_hint_count) {
                case 0:
                    butstring = "关闭(1/2)";
                    break;
                case 1:
                    butstring = "关闭(2/2)";
                    break;
            }
            String bookInt = "开机赠送互动点读课本 " +
                    "译林版英语三年级上册 \n"+
                    "点击Reading大图标打开当前课本\n"+
                    "更多课本可在云书店中选购\n"+
                    "语音交互需要开启录音及存储权限\n"+
                    "人工智能聊天不含音控功能";
            // Kept in GlobalApp so startPopGame can check whether a DialogOne is already showing.
            GlobalApp.DialogOne = new DialogOne(this, bookInt,butstring);
            GlobalApp.DialogOne.show();
            GlobalApp.launch_hint_count=GlobalApp.launch_hint_count+1;
        }
        playMusic();
    }
    //===================================
    @Override
    protected void onResume() {
        super.onResume();
        // Every resume blocks here for Common.SYSdelay(520), including the direct onResume() calls
        // made by the payment cancel callbacks.
        Common.SYSdelay(520);
    }
    //===================
    private void playMusic(){
        try {
            // The raw resource is passed to FileUtil with offset 0 and available() as the length,
            // and the returned bytes are played at volume 0.5F.
            InputStream bookstream=getResources().openRawResource(R.raw.loading);
            byte[] source=FileUtil.readBytesFromGzipInputStream(bookstream,0, bookstream.available());
            FileUtil.playWav(source, Loading.this, 0.5F);
        }catch (Exception e){
            // Any failure, such as a missing or unreadable resource, only shows a toast, so
            // onCreate still completes.
            GlobalApp.makeshow(Loading.this, "未能加加载背景音乐");
        }
    }
    //==========================
    private boolean isWXAppInstalledAndSupported() {
        // A null app id is passed; the result is true only when WeChat is installed and supports
        // the API, and the pay popup uses it to block the WeChat choice.
        IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
        return msgApi.isWXAppInstalled() && msgApi.isWXAppSupportAPI();
    }
    //===================================
    private void bookInit(Context context){
        // Several keys fall back to the current GlobalApp value, so a first run keeps those
        // defaults. bookdefault falls back to the bundled asset name, which getBookStream loads
        // from assets.
        SharedPreferences pref=context.getSharedPreferences("ABCSetings",Context.MODE_PRIVATE);
        GlobalApp.bookdefault=pref.getString("savebookFile","DRYiLinEnG103101S.abc");
        GlobalApp.pagePositionDefault=pref.getInt("savepagePosition",GlobalApp.pagePositionDefault);
        GlobalApp.bookReadStart=pref.getInt("savebookReadStart",GlobalApp.bookReadStart);
        GlobalApp.pageStart=pref.getInt("savepageStart",GlobalApp.pageStart) ;
        // Both paths end with "/" because callers append file names directly, e.g. localPath +
        // bookdefault in getBookStream.
        GlobalApp.systemDefaultPath=context.getFilesDir().getAbsolutePath()+"/";
        GlobalApp.bookAlpha=pref.getInt("saveAlpha",7);
        GlobalApp.zhenban=pref.getString("saveStrZhenBan","正版");
        GlobalApp.Shiyong=pref.getString("Shiyong","试用");
        GlobalApp.localPath=context.getExternalFilesDir(null).getAbsolutePath()+"/";
        GlobalApp.ExternalPath=GlobalApp.localPath;
        GlobalApp.btype=pref.getString("saveBookType","试用");
        // abcexit writes these three counters back under the same keys; launch_hint_count is
        // stored under "saveMainActivity_start_count".
        GlobalApp.Loading_start_count=pref.getInt("saveLoading_start_count",0)  ;
        GlobalApp.launch_hint_count=pref.getInt("saveMainActivity_start_count",0)  ;
        GlobalApp.chat_start_count=pref.getInt("saveChat_start_count",0) ;

        // Runs before the upload thread below reads the Feedback table.
        ABCSqliteHelper.checkDatabase(this);

        //用线程实现数据的上传
        if(GlobalApp.NetState) {
            // The upload runs on a separate thread because postWebApi does network I/O, which
            // Android does not allow on the main thread. It only starts if NetState is true at
            // this moment.
            new Thread() {
                @Override
                public void run() {
                    List<ContentValues> feedbackitems = ABCSqliteHelper.getFeedback("Feedback");
                    if (feedbackitems != null) {
                        for (int i = 0; i < feedbackitems.size(); i++) {
                            ContentValues contentValues = feedbackitems.get(i);
                            WSHelper.postWebApi("Feedback", contentValues);
                            // Each uploaded row whose context mentions OutOfMemoryError posts one
                            // message with what=1 to handler_main, which shows the text on the
                            // main thread, since a toast cannot be shown from this thread. Two
                            // such rows produce two toasts.
                            if(contentValues.get("context").toString().contains("OutOfMemoryError")){
                                String objContext="内存不足";
                                Message msg = handler_main.obtainMessage(1,objContext);
                                msg.obj=objContext;
                                handler_main.sendMessage(msg);
                            }
                        }
                    }
                }
            }.start();
        }

    }
    //===================================================
    private void getBookStream(Context context) throws Exception {
        // The bundled book is always opened from assets, and the page position is reset to
        // systempagePositionDefault. Any other name is looked up as a file under localPath.
        if (GlobalApp.bookdefault.equals("DRYiLinEnG103101S.abc")){
            GlobalApp.bookdefault="DRYiLinEnG103101S.abc";
            GlobalApp.pagePositionDefault=GlobalApp.systempagePositionDefault;
            GlobalApp.bookstream=context.getAssets().open("DRYiLinEnG103101S.abc");
        }else {
            try {
                File dbfile = new File(GlobalApp.localPath + GlobalApp.bookdefault);
                // A missing local book falls back to the bundled asset and its default page, so
                // bookstream is still set and the caller carries on.
                if (!dbfile.exists()) {
                    GlobalApp.makeshow(context, "访问的文件不存在");
                    GlobalApp.bookdefault = "DRYiLinEnG103101S.abc";
                    GlobalApp.pagePositionDefault = GlobalApp.systempagePositionDefault;
                    GlobalApp.bookstream = context.getAssets().open("DRYiLinEnG103101S.abc");
                } else {
                    // The buffer is sized from the file length and filled in 20 KB chunks until
                    // read returns -1. bb.array() returns the backing array, so the stream reads
                    // that memory directly; clear() only resets the position and leaves the bytes
                    // in place.
                    ByteBuffer bb = ByteBuffer.allocate((int) dbfile.length());
                    FileInputStream fis = new FileInputStream(dbfile);
                    int length;
                    byte[] bytes = new byte[1024 * 20];
                    while ((length = fis.read(bytes)) != -1) {
                        bb.put(bytes, 0, length);
                    }
                    GlobalApp.bookstream = new ByteArrayInputStream(bb.array());
                    fis.close();
                    bb.clear();
                }
            } catch (Exception e) {
                // Wraps any I/O error so it reaches startPopGame's catch block through
                // loadPageCoordinate, where it is recorded as a Feedback row.
                throw new Exception(e);
            }
        }

        GlobalApp.defaultContext = context;
        GlobalApp.assetManager=context.getAssets();
        GlobalApp.sysTitleHeight= ((GlobalApp) getApplication()).getStatusBarHeight(context);
        // This is the handle that startPopGame's finally block closes.
        bookFileDB = new ABCSqliteHelper().getbookStreamDB(this, GlobalApp.bookstream);

        // When online, checkBook refreshes the local book record in the background, using
        // bookdefault passed through Common.getFileNameNoEx as the id; nothing waits for it.
        if(GlobalApp.NetState) {
            checkBook chbk=new checkBook();
            chbk.execute(Common.getFileNameNoEx(GlobalApp.bookdefault));
        }

    }
    //======================================================
    private String[][] loadPageCoordinate(Context context) throws Exception {
        // getBookStream must run first: it sets GlobalApp.bookstream and bookFileDB, which the
        // extraction of "book.db" below reads.
        getBookStream(context);
        String sql = "select * from mark order by page"; //根据页码正向排序
        int[] arr = {0, 0};
        SQLiteDatabase pagedatabase;
        // The page database is written to a temp file in the cache directory because
        // openOrCreateDatabase needs a file. It is deleted explicitly after reading, and
        // deleteOnExit also covers process exit.
        File f = File.createTempFile("kurchina", ".db", context.getCacheDir());//创建临时db文件
        f.deleteOnExit();  // 在虚拟机退出时删除文件
        FileOutputStream os = new FileOutputStream(f);
        byte[] bt = FileUtil.getStreamfileByte(GlobalApp.bookstream, bookFileDB, "book.db");
        os.write(bt, 0, bt.length);
        os.close();
        pagedatabase = SQLiteDatabase.openOrCreateDatabase(f, null);  //打开页面坐标数据库
        Cursor cursor = pagedatabase.rawQuery(sql, null);
        arr[0] = cursor.getCount();
        arr[1] = cursor.getColumnCount();
        // Passing an int[] of {rows, columns} creates a String[rows][columns], e.g. 40 rows with
        // 10 columns gives String[40][10]. Indexes 0 to 8 are filled below, so the mark table
        // needs at least nine columns; any extra cells stay null.
        GlobalApp.PageCoordinate = (String[][]) Array.newInstance(String.class, arr);
        // Each null column value is replaced with "", so later code can call equals and length on
        // any of the nine cells. Column 0 is the page, 6 the sound name and 7 the English text
        // used by the game.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            GlobalApp.PageCoordinate[i][0] = cursor.getString(cursor.getColumnIndex("page"));
            if (cursor.getString(cursor.getColumnIndex("page")) == null) {
                GlobalApp.PageCoordinate[i][0] = "";
            }
            GlobalApp.PageCoordinate[i][1] = cursor.getString(cursor.getColumnIndex("site"));
            if (cursor.getString(cursor.getColumnIndex("site")) == null) {
                GlobalApp.PageCoordinate[i][1] = "";
            }
            GlobalApp.PageCoordinate[i][2] = cursor.getString(cursor.getColumnIndex("left"));
            if (cursor.getString(cursor.getColumnIndex("left")) == null) {
                GlobalApp.PageCoordinate[i][2] = "";
            }
            GlobalApp.PageCoordinate[i][3] = cursor.getString(cursor.getColumnIndex("top"));
            if (cursor.getString(cursor.getColumnIndex("top")) == null) {
                GlobalApp.PageCoordinate[i][3] = "";
            }
            GlobalApp.PageCoordinate[i][4] = cursor.getString(cursor.getColumnIndex("right"));
            if (cursor.getString(cursor.getColumnIndex("right")) == null) {
                GlobalApp.PageCoordinate[i][4] = "";
            }
            GlobalApp.PageCoordinate[i][5] = cursor.getString(cursor.getColumnIndex("bottom"));
            if (cursor.getString(cursor.getColumnIndex("bottom")) == null) {
                GlobalApp.PageCoordinate[i][5] = "";
            }
            GlobalApp.PageCoordinate[i][6] = cursor.getString(cursor.getColumnIndex("soundmark"));
            if (cursor.getString(cursor.getColumnIndex("soundmark")) == null) {
                GlobalApp.PageCoordinate[i][6] = "";
            }
            GlobalApp.PageCoordinate[i][7] = cursor.getString(cursor.getColumnIndex("eng"));
            if (cursor.getString(cursor.getColumnIndex("eng")) == null) {
                GlobalApp.PageCoordinate[i][7] = "";
            }
            GlobalApp.PageCoordinate[i][8] = cursor.getString(cursor.getColumnIndex("chn"));
            if (cursor.getString(cursor.getColumnIndex("chn")) == null) {
                GlobalApp.PageCoordinate[i][8] = "";
            }
        }
        cursor.close();
        pagedatabase.close();
        f.delete();
        return GlobalApp.PageCoordinate;
    }
    //初始化声音资源
    public void loadsound(Context context) {
        // Up to 10 sounds can play at once on the music stream. Each load returns an id stored
        // under its key. Loading is asynchronous, so a sound played right after startup may not be
        // ready yet.
        GlobalApp.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        GlobalApp.soundpoolmap.put("click", GlobalApp.soundPool.load(context, R.raw.click, 1));
        GlobalApp.soundpoolmap.put("error", GlobalApp.soundPool.load(context, R.raw.error, 1));
        GlobalApp.soundpoolmap.put("fanshu", GlobalApp.soundPool.load(context, R.raw.fanshu, 1));
        GlobalApp.soundpoolmap.put("dialogopen", GlobalApp.soundPool.load(context, R.raw.dialogopen, 1));
        GlobalApp.soundpoolmap.put("openmenu", GlobalApp.soundPool.load(context, R.raw.openmenu, 1));
        GlobalApp.soundpoolmap.put("uiopen", GlobalApp.soundPool.load(context, R.raw.uiopen, 1));
        GlobalApp.soundpoolmap.put("done", GlobalApp.soundPool.load(context, R.raw.done, 1));
        GlobalApp.soundpoolmap.put("delete", GlobalApp.soundPool.load(context, R.raw.delete, 1));
        GlobalApp.soundpoolmap.put("startsys", GlobalApp.soundPool.load(context, R.raw.startsys, 1));
        GlobalApp.soundpoolmap.put("closesys", GlobalApp.soundPool.load(context, R.raw.closesys, 1));
        GlobalApp.soundpoolmap.put("didi", GlobalApp.soundPool.load(context, R.raw.didi, 1));
        GlobalApp.soundpoolmap.put("right", GlobalApp.soundPool.load(context, R.raw.right, 1));
        GlobalApp.soundpoolmap.put("wrong", GlobalApp.soundPool.load(context, R.raw.wrong, 1));
        GlobalApp.soundpoolmap.put("winner", GlobalApp.soundPool.load(context, R.raw.winner, 1));
        GlobalApp.soundpoolmap.put("failure_end", GlobalApp.soundPool.load(context, R.raw.failure_end, 1));
    }
    //========================================
    private boolean loadPagefile(String[][] PageCoordinate) {
        // Builds page and sound lists with no duplicates, using the two sets to skip repeats, and
        // looks up each entry's offset and length through bookFileDB, so it must be called while
        // that handle is open. Trace: rows ("4","a"), ("4","a"), ("5","") give pages 4 and 5 and
        // the single sound "a", if its length is found, so the method returns true. It returns
        // false if either set ends up empty.
        GlobalApp.pageName = new ArrayList<>();
        GlobalApp.soundName = new ArrayList<>();
        GlobalApp.onlyPageName = new HashSet<>();
        GlobalApp.onlySoundName = new HashSet<>();
        for (int i = 0; i < PageCoordinate.length; i++) {
            if (!GlobalApp.onlyPageName.contains(PageCoordinate[i][0])) {
                Bookfile bf = new Bookfile();
                bf.tag = PageCoordinate[i][0];
                // Page images are looked up as tag + ".jpg", while sounds below use the tag
                // exactly as stored.
                Integer[] f2f3 = FileUtil.getFilef2f3(bookFileDB, bf.tag + ".jpg");
                bf.offset = f2f3[0];
                bf.length = f2f3[1];
                GlobalApp.pageName.add(bf);
                GlobalApp.onlyPageName.add(bf.tag);
            }
            //加载声音文件
            if ((PageCoordinate[i][6] != null) && (PageCoordinate[i][6].length() > 0)) {
                if (!GlobalApp.onlySoundName.contains(PageCoordinate[i][6])) {
                    Bookfile bf_m = new Bookfile();
                    bf_m.tag = PageCoordinate[i][6];
                    Integer[] f2f3 = FileUtil.getFilef2f3(bookFileDB, bf_m.tag);
                    // A sound whose second looked-up value is null is left out of both soundName
                    // and onlySoundName.
                    if (f2f3[1] != null) {
                        bf_m.offset = f2f3[0];
                        bf_m.length = f2f3[1];
                        GlobalApp.soundName.add(bf_m);
                        GlobalApp.onlySoundName.add(bf_m.tag);
                    }
                }
            }
        }
        return GlobalApp.onlyPageName.size() > 0 && GlobalApp.onlySoundName.size() > 0;
    }

    /**
     * The handler is built while the activity is constructed on the main thread, so handleMessage
     * runs there. HandlerLeak is suppressed because the anonymous class holds a reference to the
     * activity.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler_main = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String memoryError=(String) msg.obj;
                GlobalApp.makeshow(Loading.this, memoryError);
            }
        }
    };
    //=============手机返回键事件监听========
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Trace: a press at 5000 ms with mcurrentTime 0 shows the hint and stores 5000; a press at
        // 5600 (600 ms later) exits; a press at 6200 instead (1200 ms later) would show the hint
        // again. Returning true consumes the key, so the default back handling does not finish the
        // activity.
        if (keyCode==KeyEvent.KEYCODE_BACK){
            GlobalApp.playsoundeffect("didi");
            if((System.currentTimeMillis()-mcurrentTime)>1000){
                GlobalApp.makeshow(Loading.this,"双击退出程序");
                mcurrentTime=System.currentTimeMillis();
            }else{
                abcexit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    //程序退出
    private void abcexit(){
        GlobalApp.playsoundeffect("closesys");
        // The pause comes before soundPool.release below, since release stops any sound that is
        // still playing.
        Common.SYSdelay(300);

        SharedPreferences pref = Loading.this.getSharedPreferences("ABCSetings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Only these keys and saveBookType are written; the other keys bookInit reads keep
        // whatever values they already had.
        editor.putString("savebookFile",GlobalApp.bookdefault);
        editor.putInt("savepagePosition",GlobalApp.pagePositionDefault);
        editor.putInt("saveLoading_start_count",GlobalApp.Loading_start_count);
        editor.putInt("saveMainActivity_start_count",GlobalApp.launch_hint_count);
        editor.putInt("saveChat_start_count",GlobalApp.chat_start_count);
        // The book type saved is that of the first entry in currentBookProperty, or "试用" when
        // there is no list; getNetBook sets it to the zhenban value after a confirmed payment.
        String selbtype="试用";
        if(GlobalApp.currentBookProperty!=null) {
            selbtype = GlobalApp.currentBookProperty.get(0).btype;
        }
        editor.putString("saveBookType",selbtype);
        // commit() writes synchronously, so the values are on disk before System.exit ends the
        // process; an asynchronous apply() could be lost.
        editor.commit();
        GlobalApp.soundPool.release();
        FileUtil.MediaPlayerRelease();
        // Ends the whole process, not just this activity.
        System.exit(0);
    }
    //=========================
    private void startPopGame(){

        // Does nothing while a DialogTwo is still showing, so repeated taps do not stack dialogs.
        if(GlobalApp.DialogTwo != null && GlobalApp.DialogTwo.isShowing()) return;
        if(GlobalApp.NetState) {
            try {
                // The return value is ignored: the call fills GlobalApp.PageCoordinate and opens
                // bookFileDB. Any exception from it, or a null or empty currentBookProperty on the
                // next line, goes to the catch block.
                loadPageCoordinate(Loading.this);
                // Only books whose type is "英语" and whose features contain "点读" get the game
                // dialog; any other book gets a DialogOne with the NoENGame text.
                if (GlobalApp.currentBookProperty.get(0).booktype.equals("英语")
                        && GlobalApp.currentBookProperty.get(0).features.contains("点读")) {
                    // The page shown is pagePositionDefault * 2, e.g. position 3 is shown as page
                    // 6.
                    String book_int = String.format("泡泡大战 全声控课本游戏 \n读出泡泡中英语或部分英语消除泡泡\n当前课本: %s\n%s\n%s 第%s页",
                            GlobalApp.currentBookProperty.get(0).btype, GlobalApp.currentBookProperty.get(0).press, GlobalApp.currentBookProperty.get(0).name, String.valueOf(GlobalApp.pagePositionDefault * 2));
                    GlobalApp.DialogTwo = new DialogTwo(Loading.this,book_int, "Start", "Cancel", new DialogTwo.onMyDialogListener() {
                        @Override
                        public void onClick(View view) {
                            switch (view.getId()) {
                                case R.id.dialog_positive_bt: {

                                    // This listener runs after the finally block has closed
                                    // bookFileDB, so it uses only PageCoordinate and
                                    // currentBookProperty. bookInfo holds name, type, page
                                    // (position * 2), (bookReadStart + bookAlpha) / 2 with integer
                                    // division, e.g. (10 + 7) / 2 = 8, and an empty fifth field.
                                    String[] bookInfo = new String[5];
                                    ArrayList<String> pageTexts_list =new ArrayList<>();
                                    bookInfo[0]=GlobalApp.currentBookProperty.get(0).name;
                                    bookInfo[1]=GlobalApp.currentBookProperty.get(0).btype;
                                    bookInfo[2] = String.valueOf(GlobalApp.pagePositionDefault*2);
                                    //总页数要除2。
                                    bookInfo[3] = String.valueOf((GlobalApp.bookReadStart+GlobalApp.bookAlpha)/2);
                                    bookInfo[4] = "";
                                    Bundle mBundle = new Bundle();
                                    // Column 7 of the shared array is stripped of punctuation in
                                    // place. Every row goes into the bundle as "Coordinate" + i. A
                                    // row's text is collected only when its page string equals
                                    // bookInfo[2] exactly, so "6" matches "6" but not "06".
                                    for(int i=0;i< GlobalApp.PageCoordinate.length;i++){
                                        GlobalApp.PageCoordinate[i][7]=Common.StringDelPunctuation(GlobalApp.PageCoordinate[i][7]);
                                        mBundle.putStringArray("Coordinate" + i, GlobalApp.PageCoordinate[i]);
                                        if((GlobalApp.PageCoordinate[i][0]).equals(bookInfo[2])){
                                            pageTexts_list.add(GlobalApp.PageCoordinate[i][7]);
                                        }
                                    }

                                    // The game needs at least three text rows on the current page.
                                    // Background music is released before PopGame starts.
                                    if(pageTexts_list.size()>2){
                                        FileUtil.MediaPlayerRelease();
                                        Intent intent = new Intent(Loading.this, PopGame.class);
                                        intent.putExtra("pageTexts", mBundle);
                                        intent.putExtra("bookInfo", bookInfo);
                                        intent.putExtra("bookIcon", Common.Bitmap2Bytes(GlobalApp.currentBookProperty.get(0).bookIcon));
                                        startActivityForResult(intent, PopGameID);
                                    }else{
                                        GlobalApp.makeshow(Loading.this,"当前页面无可用数据，请翻到其它页试试");
                                    }
                                    break;
                                 }
                            }
                        }
                    });
                    GlobalApp.DialogTwo.show();
                }else{
                    if (GlobalApp.DialogOne != null && GlobalApp.DialogOne.isShowing()) return;
                    GlobalApp.DialogOne = new DialogOne(Loading.this, GlobalApp.currentBookProperty.get(0).name + getString(R.string.NoENGame));
                    GlobalApp.DialogOne.show();
                }
            } catch (Exception e){
                // The error is only recorded when online. It is stored as a Feedback row in the
                // local database, and the upload thread in bookInit posts it on a later start.
                // memo holds the top stack frame's line number and text, and single quotes in the
                // message are replaced with spaces.
                if(GlobalApp.NetState) {
                    String memo="";
                    StackTraceElement[] stacktrace = e.getStackTrace();
                    if (stacktrace != null && stacktrace.length > 0) {
                        memo=stacktrace[0].getLineNumber() + stacktrace[0].toString();
                    }
                    ContentValues setPayItems = new ContentValues();
                    setPayItems.put("type", "LoadPageCoordinate");
                    setPayItems.put("person", GlobalApp.serial);
                    setPayItems.put("context", memo+e.toString().replaceAll("'", " "));
                    setPayItems.put("book", GlobalApp.bookdefault);
                    setPayItems.put("page", GlobalApp.pagePositionDefault);
                    setPayItems.put("app_version", GlobalApp.app_version);
                    setPayItems.put("model", GlobalApp.model);
                    SQLiteDatabase dataBase = SQLiteDatabase.openDatabase(GlobalApp.systemDefaultPath + GlobalApp.databasePath + GlobalApp.databasename, null, SQLiteDatabase.OPEN_READWRITE);
                    dataBase.insert("Feedback", null, setPayItems);
                    dataBase.close();
                }
            }finally{
                // Runs on both success and failure, so the next game start reopens the book
                // database through getBookStream.
                if (bookFileDB != null) bookFileDB.close();
                bookFileDB=null;
            }
        }else{
            GlobalApp.makeshow(Loading.this,getString(R.string.noneNetwork));
            GlobalApp.playsoundeffect("error");
         }
    }
    //============================================
    class goSo_web extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // Returns the probed address on HTTP 200 and "NO" otherwise. Exceptions, including a
            // connect timeout after 3000 ms, are swallowed and also leave "NO".
            String res_output = "NO";
            HttpURLConnection conn = null;
            try {
                URL url = new URL(params[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    res_output = params[0];
                } else {
                    res_output = "NO";
                }
            } catch (Exception e) {
            }
            return res_output;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread, so it can show the toast or start the activity directly.
            if (s.equals("NO")) {
                GlobalApp.makeshow(Loading.this,getString(R.string.noneNetwork));
                GlobalApp.playsoundeffect("error");
            } else {
                Intent intent = new Intent(Loading.this, Activity_SoWeb.class);
                startActivity(intent);
            }
        }
    }
    //==========================
    private void goAliPay(ContentValues ep) {
        // The callback closes any DialogTwo and clears dialogIsShow before acting on the result.
        // SUCCESS starts getNetBook with the order's bookID, CANCEL and FAIL do nothing more, and
        // any other result shows a network toast.
        BCCallback bcCallback = new BCCallback() {

            @Override
            public void done(final BCResult bcResult) {
                final BCPayResult bcPayResult = (BCPayResult) bcResult;
                if(GlobalApp.DialogTwo!=null) GlobalApp.DialogTwo.dismiss();
                GlobalApp.dialogIsShow=false;
                switch(bcPayResult.getResult()){
                    case "SUCCESS":   //支付成功
                        new getNetBook().execute(ep.getAsString("bookID"));
                        break;
                    case "CANCEL":  //支付取消
                        break;
                    case "FAIL":      //支付失败
                        break;
                    default:
                        GlobalApp.makeshow(Loading.this,"网络连不上，请稍后在试");
                        break;
                }
            }
        };

        // ep must hold bookName, an integer price used as the bill total, order as the bill
        // number, and bookID for the success path. The optional map carries the serial, the bill
        // number and the title.
        BCPay.PayParams payParams = new BCPay.PayParams();
        payParams.channelType = BCReqParams.BCChannelTypes.ALI_APP;
        payParams.billTitle = ep.getAsString("bookName");

        payParams.billTotalFee = ep.getAsInteger("price");
        payParams.billNum = ep.getAsString("order");

        Map<String, String> optional = new HashMap<>();
        optional.put("serial", GlobalApp.serial);
        optional.put("bookID",payParams.billNum);
        optional.put("bookNmae",payParams.billTitle);
        payParams.optional = optional;

        BCPay.getInstance(this).reqPaymentAsync(payParams,bcCallback);
        GlobalApp.playsoundeffect("dialogopen");
    }
    //==================================
    private void goWeixinPay(ContentValues ep) {
        // Same flow as goAliPay on the WX_APP channel, except that CANCEL calls onResume()
        // directly and results other than the three named ones are ignored.
        BCCallback bcCallback = new BCCallback() {

            @Override
            public void done(final BCResult bcResult) {
                final BCPayResult bcPayResult = (BCPayResult) bcResult;
                if(GlobalApp.DialogTwo!=null) GlobalApp.DialogTwo.dismiss();
                GlobalApp.dialogIsShow=false;
                switch(bcPayResult.getResult()){
                    case "SUCCESS":   //支付成功
                        new getNetBook().execute(ep.getAsString("bookID"));
                        break;
                    case "CANCEL":  //支付取消
                        onResume();
                        break;
                    case "FAIL":      //支付失败
                        break;
                }
            }
        };

        BCPay.PayParams payParams = new BCPay.PayParams();
        payParams.channelType = BCReqParams.BCChannelTypes.WX_APP;
        payParams.billTitle = ep.getAsString("bookName");

        payParams.billTotalFee = ep.getAsInteger("price");
        payParams.billNum = ep.getAsString("order");

        Map<String, String> optional = new HashMap<>();
        optional.put("serial", GlobalApp.serial);
        optional.put("bookID",payParams.billNum);
        optional.put("bookNmae",payParams.billTitle);
        payParams.optional = optional;
        BCPay.getInstance(this).reqPaymentAsync(payParams,bcCallback);
        GlobalApp.playsoundeffect("dialogopen");
    }
    //======================
    private void goUNPay(ContentValues ep) {
        // Same flow on the UN_APP channel; CANCEL calls onResume(), and unknown results show the
        // network toast.
        BCCallback bcCallback = new BCCallback() {

            @Override
            public void done(final BCResult bcResult) {
                final BCPayResult bcPayResult = (BCPayResult) bcResult;
                if(GlobalApp.DialogTwo!=null) GlobalApp.DialogTwo.dismiss();
                GlobalApp.dialogIsShow=false;
                switch(bcPayResult.getResult()){
                    case "SUCCESS":   //支付成功
                        new getNetBook().execute(ep.getAsString("bookID"));
                        break;
                    case "CANCEL":  //支付取消
                        onResume();
                        break;
                    case "FAIL":      //支付失败
                        break;
                    default:
                        GlobalApp.makeshow(Loading.this,"网络连不上，请稍后在试");
                        break;
                }
            }
        };

        BCPay.PayParams payParams = new BCPay.PayParams();
        payParams.channelType = BCReqParams.BCChannelTypes.UN_APP;
        payParams.billTitle = ep.getAsString("bookName");

        payParams.billTotalFee = ep.getAsInteger("price");
        payParams.billNum = ep.getAsString("order");

        Map<String, String> optional = new HashMap<>();
        optional.put("serial", GlobalApp.serial);
        optional.put("bookID",payParams.billNum);
        optional.put("bookNmae",payParams.billTitle);
        payParams.optional = optional;

        BCPay.getInstance(this).reqPaymentAsync(payParams,bcCallback);
        GlobalApp.playsoundeffect("dialogopen");
    }

    //===========================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only PopGame results are handled: 111 opens the pay popup, 112 opens Bookstore, and any
        // other code is ignored before super is called.
        if(requestCode==PopGameID){
            switch (resultCode) {
                case 111:
                    showPayWindows();
                    break;
                case 112: {
                    Intent intent = new Intent(Loading.this, Bookstore.class);
                    startActivity(intent);
                    break;
                }
            }
       }
        super.onActivityResult(requestCode, resultCode, data);
    }
    //===================
    private ContentValues getPayVaules;
    /**
     * setPayItems is built by the popup's click listener and read by go_payment on its background
     * thread. getPayVaules holds the popup's mParam values, which the listener reads.
     */
    private ContentValues setPayItems;
    /**
     * Returns early if a pay popup is already showing or the app is offline. The popup gets the
     * first book property's edition, name, press, price, gift and gift quantity.
     */
    private void showPayWindows(){
        if (GlobalApp.payWindows != null && GlobalApp.payWindows.isShowing()) return;
        if (!GlobalApp.NetState) {
            GlobalApp.makeshow(this, getString(R.string.noneNetwork));
            return;
        }
        ContentValues contentValues_pm=new ContentValues();
        contentValues_pm.put("ABCedition",GlobalApp.currentBookProperty.get(0).ABCedition);
        contentValues_pm.put("bookName",GlobalApp.currentBookProperty.get(0).name);
        contentValues_pm.put("press",GlobalApp.currentBookProperty.get(0).press);
        contentValues_pm.put("price", GlobalApp.currentBookProperty.get(0).price);
        contentValues_pm.put("gift", GlobalApp.currentBookProperty.get(0).gift);
        contentValues_pm.put("giftQty", GlobalApp.currentBookProperty.get(0).giftQty);

        // 实例化支付弹窗
            GlobalApp.payWindows = new PayPopup( this,contentValues_pm,new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The order id is the edition followed by the current time in milliseconds,
                    // e.g. "ed1" + 1234567 gives "ed11234567". getPayVaules is assigned after
                    // showAtLocation below, but this listener only runs on a later click, so it is
                    // set by then.
                    setPayItems=new ContentValues();
                    setPayItems.put("order",getPayVaules.getAsString("ABCedition")+System.currentTimeMillis());
                    setPayItems.put("bookID",getPayVaules.getAsString("ABCedition"));
                    setPayItems.put("bookName",getPayVaules.getAsString("bookName"));
                    setPayItems.put("identID",GlobalApp.serial);
                    setPayItems.put("price",getPayVaules.getAsInteger("price"));
                    setPayItems.put("press",getPayVaules.getAsString("press"));
                    setPayItems.put("addition",getPayVaules.getAsString("addition"));
                    setPayItems.put("amount",getPayVaules.getAsString("amount"));
                    setPayItems.put("gift",getPayVaules.getAsString("gift"));
                    setPayItems.put("giftQty",getPayVaules.getAsInteger("giftQty"));
                    setPayItems.put("memo",GlobalApp.app_version+GlobalApp.model);
                    GlobalApp.dialogIsShow=false;
                    String strpayType="";
                    // Alipay maps to "ali", and WeChat maps to "weixin" only if the app check
                    // passes. Otherwise the listener returns with a toast and the popup stays
                    // open. Any other view id leaves the type empty, so no order is sent but the
                    // popup is dismissed.
                    switch (v.getId()) {
                        case R.id.alipay:strpayType="ali";break;
                        case R.id.wechat:strpayType="weixin";
                            if(!isWXAppInstalledAndSupported()) {
                                GlobalApp.makeshow(Loading.this, getString(R.string.NoweixinHint));
                                return;
                            }; break;
                    }
                    if (!strpayType.isEmpty()) {
                        go_payment goPM=new go_payment();
                        goPM.execute(strpayType);
                    }
                    // 隐藏弹出窗口
                    GlobalApp.payWindows.dismiss();
                }
            });
        // 显示窗口
        GlobalApp.payWindows.showAtLocation(loading_layout, Gravity.CENTER,0, 0);
        if(getPayVaules!=null){
            getPayVaules.clear();
            getPayVaules=null;
        }
        // Keeps the popup's mParam map for the click listener above.
        getPayVaules=GlobalApp.payWindows.mParam;
    }
    //提交支付信息到服务器开始支付
    class go_payment extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // The order is posted first. Only when postWebApi returns a positive value does
            // params[0] choose the payment channel, which is passed the same setPayItems values.
            if(WSHelper.postWebApi("orders",setPayItems)>0) {
                switch (params[0]) {
                    case "ali":
                        goAliPay(setPayItems);
                        break;
                    case "weixin":
                        goWeixinPay(setPayItems);
                        break;
                    case "unpay":
                        goUNPay(setPayItems);
                        break;
                }
            }
            return null;
        }
    }
    //=================
    class getNetBook extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // Returns "1" only when the server's first result is payed and updateLocalBook changes
            // at least one row. Empty results and exceptions leave "0".
            String res_Code = "0";
            try {
                List<BookMould> offline_data = wsHelper.getAPIBook("books/Getbook", GlobalApp.serial, params[0]);
                if (offline_data.size() > 0) {
                    if(offline_data.get(0).payed){
                        if(ABCSqliteHelper.updateLocalBook(offline_data.get(0).file, offline_data.get(0).payed)>0){
                            res_Code ="1";;
                        }
                    }
                }
            } catch (Exception e) {
            }
            return res_Code;
        }
        @Override
        protected void onPostExecute(String s) {
            // On "1" a thanks toast is shown and the current book's type is set to the zhenban
            // value, which abcexit later saves as saveBookType.
            if(s.equals("1")) {
                GlobalApp.makeshow(Loading.this,getString(R.string.payedThanks));
                GlobalApp.currentBookProperty.get(0).btype = GlobalApp.zhenban;
            }
        }
    }
    //去取网络上的最新版本的书
    class checkBook extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // Updates the local book record from the first server result with whatever payed flag
            // it has. Errors are swallowed and the task returns "0" in every case.
            String res_Code = "0";
            try {
                WSHelper wsHelper = new WSHelper();
                List<BookMould> offline_data = wsHelper.getAPIBook("books/Getbook", GlobalApp.serial, params[0]);
                if(offline_data.size()>0){
                    ABCSqliteHelper.updateLocalBook(offline_data.get(0).file, offline_data.get(0).payed);
                }
            } catch (Exception e) {
            }
            return res_Code;
        }
    }
}
