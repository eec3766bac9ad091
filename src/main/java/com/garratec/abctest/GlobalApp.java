/*
 * Process-wide holder of the app's shared state and small helpers. Nearly everything is a mutable
 * static field that other classes read and write directly, such as paths, device details, the open
 * book's page and coordinate tables, and shared dialogs. Fields that start null or empty here,
 * such as soundPool, soundpoolmap and systemDefaultPath, must be filled before the helpers that
 * use them run. onCreate installs a handler for uncaught exceptions that writes a crash row into
 * the local Feedback table, releases audio and ends the process. The static helpers show the
 * custom toast, play a named sound effect and decode raw bitmaps.
 */
package com.garratec.abctest;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garratec.abctest.CommonClass.DialogOne;
import com.garratec.abctest.CommonClass.DialogTwo;
import com.garratec.abctest.CommonClass.PayPopup;
import com.garratec.abctest.CommonClass.ProgressWaiting;
import com.garratec.abctest.DataHelper.Bookfile;
import com.garratec.abctest.FileUtil.FileUtil;
import com.garratec.abctest.WebService.BookMould;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GlobalApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Every thread without its own handler now routes uncaught exceptions to restartHandler,
        // which always ends the process.
        Thread.setDefaultUncaughtExceptionHandler(restartHandler);

    }

    /**
     * Saves the default book, then launches Loading and shows the toast before killing this
     * process; NEW_TASK is needed because the Intent is started from the Application context, not
     * an Activity.
     */
    public void restartApp() {
        FileUtil.saveDefaultBook(GlobalApp.this);
        Intent intent = new Intent(GlobalApp.this, Loading.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        makeshow(GlobalApp.this, "抱歉！该操作意外停止，可将问题反应给商家");
        android.os.Process.killProcess(android.os.Process.myPid());

    }

    /**
     * Runs on the crashing thread. The crash row uses the same keys as the Feedback screen's post,
     * with type SYSQUIT and the device serial as person, but it is inserted into the local
     * database instead of being sent.
     */
    private Thread.UncaughtExceptionHandler restartHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread thread, Throwable ex) {
            try {
                String bugSite = "";
                StackTraceElement[] trace = ex.getStackTrace();
                if ((trace != null) && (trace.length > 0)) {
                    bugSite = trace[0].getLineNumber() + trace[0].toString();
                }
                // Only the exception text has single quotes turned into spaces; the frame text
                // before it is kept as is.
                bugSite += ex.toString().replaceAll("'", " ");

                ContentValues setPayItems = new ContentValues();
                setPayItems.put("type", "SYSQUIT");
                setPayItems.put("person", GlobalApp.serial);
                setPayItems.put("context", bugSite);
                setPayItems.put("book", GlobalApp.bookdefault);
                setPayItems.put("page", GlobalApp.pagePositionDefault);
                setPayItems.put("app_version", GlobalApp.app_version);
                setPayItems.put("model", GlobalApp.serial + "-" + GlobalApp.model);
                // The path is systemDefaultPath + "database/" + "ABClite" by default, and flags 0
                // is OPEN_READWRITE, so the file must already exist. If systemDefaultPath is still
                // null, the path starts with "null", the open throws, and the catch below skips
                // the rest.
                SQLiteDatabase sqlitedb = SQLiteDatabase.openDatabase(GlobalApp.systemDefaultPath + GlobalApp.databasePath + GlobalApp.databasename, null, 0);
                sqlitedb.insert("Feedback", null, setPayItems);
                sqlitedb.close();
                // If soundPool is still null this throws, so MediaPlayerRelease is skipped and
                // only the log line is written.
                soundPool.release();
                FileUtil.MediaPlayerRelease();

            } catch (Exception e) {
                Log.e("systmQuit", "error");

            } finally {
                // Runs after success or failure, so the process ends on every uncaught exception.
                System.exit(0);
            }
        }
    };


    /**
     * Inflates R.layout.toast with the message and shows it for the long duration, centred at the
     * bottom and 70 px up. It must be called on a thread with a Looper, normally the UI thread.
     */
    public static void makeshow(Context context, String message) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.toast, null);
        TextView title = (TextView) view.findViewById(R.id.toast_message);
        title.setText(message);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 70);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }

    public static final String sysAppName = "ABC";           //发行版本程序名


    public static final String systemdefaultbookfile = "DRYiLinEnG103101S.abc";
    
    public static final String systemGiftBook = "开机赠送互动点读课本 译林版英语三年级上册 ";                          //系统默认课本名称
    public static final int systempagePositionDefault = 3;                              //默认课本页面

    //系统参数
    public static final int sysBookReadStart = 2;                                         //需要返回去的页码
    public static final int sysPageStart = -4;                                            //pageName从哪个编码开始计算
    
    public static final String ABCSetings = "ABCSetings";

    public static final String WSurl = "http://203.0.113.1/WebService/WebService2.asmx";
    public static final String myAPIUrl = "http://203.0.113.1:8089/api/";

    public static final String updataHttp = "http://203.0.113.1/WebService/updata/";
    public static final String bookstoreHttp = "http://203.0.113.1/WebService/bookstore/";
    public static final String bookIconHttp = "http://203.0.113.1/WebService/bookIcon/";

    public static final String updataInfo = "updata.txt";  //app更新信息文件
    public static final String bookstore_notice = "bookstore_notice.jpg";  //课本商店滚动信息文件
    public static final String updata_notice = "update_notice.jpg";  //程序升级提醒消息文件
    public static final String Download_mcode = "Download_mcode.png";






    /**
     * Maps a sound name to the value whose hashCode() playsoundeffect passes to SoundPool.play;
     * for an Integer value that is the integer itself.
     */
    public static Map soundpoolmap = new HashMap();  //存储加载的音频文件

    public static final String restAction = "RestartMainActivity";

    public static boolean NetState = true;                                               //系统的网络状态

    public static long DownLoadIDforBook = -1;                         //课本下载listID
    public static String DownLoadListItem = "";                         //课本下载listItem

    public static ProgressBar progressBar;

    public final static boolean TestMode = false;
    public static boolean dialogIsShow = true;   //默认显示对话框及声音
    public static ProgressWaiting globalWaiting;

    public static boolean HearSite = false;  //听音辨位游戏

    public static List<BookMould> currentBookProperty; //正在阅读课本的属性：总页数、课本系列号、课本类型，和pageName、soundName相互配合调用
    /**
     * HearSite reads the left page tag at index pagePosition * 2 - pageStart and the right page
     * tag at the next index.
     */
    public static ArrayList<Bookfile> pageName = null;                                //全局的书名类
    public static ArrayList<Bookfile> soundName = null;                               //音频名称全局对象
    public static Set onlyPageName = null;
    public static Set onlySoundName = null;

    public static double bookWidth_Ratio = 1.72;
    public static SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy.MM.dd");  //书的日期格式  书的截止日期显示
    public static SimpleDateFormat myDateTimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss "); //程序定时显示格式
    public static int Loading_start_count = 0;     //Loading系统会一直执行，该参数记录

    public static int launch_hint_count = 0;  //main 计算是否第一次启动刊
    public static int chat_start_count = 0;  //main 计算是否第一次启动刊

    public static String bookdefault = "DRYiLinEnG103101S.abc";     //极早期默认课本
    public static int pagePositionDefault = 2;     //默认页码
    public static int bookReadStart = 6;     	   //默认开始阅读页码
    public static int bookPageCount = 0;             //总页数
    /**
     * With 2, page position 3 uses pageName indices 4 and 5 in HearSite.
     */
    public static int pageStart = 2;                 //程序开始页面

    public static int sysVersionCode = 0;           //系统版本
    /**
     * volatile, so a write on one thread is seen by reads on other threads.
     */
    public static volatile boolean launched = false; //是否首次进入应用


    public static String serial = null;           //手机的序列号
    public static int sysTitleHeight = 0;             //系统标题高度
    public static int sysScreenHeight = 0;            //屏幕高度
    public static int sysScreenWidth = 0;             //屏幕宽度

    public static String systemDefaultPath = null; //系统默认路径/data/data/
    public static String ExternalPath = null; //点读系统公共存储路径
    public static String databasePath = "database/";  //数据存放目录，除开电子书
    public static String localPath = null;               //数据下载路径
    public static String databasename = "ABClite";  //默认使用的数据库名称 刊

    public static String btype = "";            //手机的机型
    public static String zhenban = "";          //手机的主板
    public static String Shiyong = "";          //手机的机型
    public static String model = "";            //手机的model
    public static String app_version = "";      //系统app版本

    public static boolean isShowTranslate = true;   //程序进入是否显示翻译
    public static AssetManager assetManager = null;    //默认的assetManager
    public static Context defaultContext = null;
    public static MediaPlayer mediaPlayer = null;    //默认的MediaPlayer
    
    public static int ZoomLevel = 0;               //放大特效目前的倍率(3,6,依次递增)
    public static int bookAlpha = 0;               //书本透明度
    public static PayPopup payWindows;             //默认的充值窗口
    public static Map zoomset = new HashMap();
    public static long downLoad_updateApp = -1;

    public static DialogOne DialogOne;
    public static DialogTwo DialogTwo;

    public static SoundPool soundPool = null; //加载音效库
    public static long sysCounter = 0;			//系统时间累计

    public static InputStream bookstream = null;  //http调用课本书架图

    public static int listposition = 0;			//自定义字典记住声称列表的位置
    public static int listtop = 0;				//自定义字典最上方item距离距离列表的位置
    public static String listFilter = "";		//列表的搜索内容


    /**
     * Rows of strings. HearSite reads columns 0 to 8 as page tag, site, left, top, right, bottom,
     * sound name, English text and Chinese text, starting at row bookReadStart.
     */
    public static String [][] PageCoordinate;			//点读坐标

    public static final String chatEn_res="https://www.cleverbot.com/getreply?key=YOUR_CLEVERBOT_API_KEY&input=";

    public static void playsoundeffect(String soundid) {
        // Plays at volume 0.4 on both channels, priority 1, loop 0 (play once) and rate 1. An
        // unknown soundid makes get return null and the call throw NullPointerException, as does a
        // null soundPool.
        soundPool.play(soundpoolmap.get(soundid).hashCode(), 0.4f, 0.4f, 1, 0, 1F);
    }


    //根据Raw资源ID获取Bitmap
    public static Bitmap ReadBitmapById(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888 and drops transparency,
        // halving memory for opaque images.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
        try {
            // The stream is closed after decoding; a close failure is only printed and the decoded
            // bitmap is still returned.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    public static final int pageWidth=640;
    public static final int pageHeight=800;


    //获取状态栏的高度
    public int getStatusBarHeight(Context context) {
        // Fallback of 9 px when the platform has no status_bar_height dimen, since getIdentifier
        // returns 0 when the name is not found.
        int statusBarHeight = 9;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0)
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        return statusBarHeight;
    }
}
