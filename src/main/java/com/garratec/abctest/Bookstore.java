/*
 * Shows a landscape catalogue of books that can be filtered by grade or by purchased status, and
 * lets the user open, download or buy a book from a row's buttons. onCreate starts a worker thread
 * that builds the list adapter and hands it to mhandler, which attaches it on the UI thread and
 * restores the saved filter, the scroll position and any running download. Row taps reach onClick,
 * which opens a local file, queues a DownloadManager download polled every 200 ms, or shows a
 * payment popup that posts an order through go_payment before calling a BCPay channel. Static
 * fields in GlobalApp (download ID, progress bar, scroll position, filter) carry state between
 * these handlers and across the fresh copy of this activity started after a finished download or a
 * successful payment. openBook writes the chosen book to shared preferences, then hands over to
 * MainActivity.
 */
package com.garratec.abctest;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.beecloud.BCPay;
import cn.beecloud.BeeCloud;
import cn.beecloud.async.BCCallback;
import cn.beecloud.async.BCResult;
import cn.beecloud.entity.BCPayResult;
import cn.beecloud.entity.BCReqParams;

import com.garratec.abctest.CommonClass.DialogTwo;
import com.garratec.abctest.CommonClass.PayPopup;
import com.garratec.abctest.CommonClass.ProgressWaiting;
import com.garratec.abctest.DataHelper.ABCSqliteHelper;
import com.garratec.abctest.WebService.BookMould;
import com.garratec.abctest.WebService.WSHelper;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ListItemClickHelp so the adapter built in getListData can send each row button tap to
 * onClick, along with the row view, the row index, the backing list and the id of the tapped
 * button.
 */
public class Bookstore extends Activity implements ListItemClickHelp {
    private ListView bookListView;
    /**
     * Assigned on the getListData worker thread and later attached by mhandler; the grade list and
     * the Purchased button call its filter.
     */
    private BookList_Adapter bookList_adapter = null;
    private Dialog dialogComm = null;
    /**
     * Replaced in onCreate by the caller's "parent" extra; openBook branches on it, and every
     * restarted copy of this activity receives it again.
     */
    private String parent = "Loading";
    String[] menu_grade;
    /**
     * Holds the name of the last tapped row; downBook uses it as the title of the download
     * notification.
     */
    String booknameS = null;
    /**
     * Order fields built when a pay button is tapped, then read by go_payment on its background
     * thread.
     */
    private ContentValues setPayItems;
    /**
     * Points at the mParam map of the pay popup currently open; it is replaced each time a new
     * popup opens, and the pay button listener reads the book details from it.
     */
    private ContentValues getPayVaules;
    private PayPopup payWindows;
    /**
     * Notice popup; checked so that only one is shown, and dismissed by downBook before its
     * confirm dialog.
     */
    PopupWindow popupWindow = null;
    /**
     * Image view inside the notice popup, filled by noticehandler once the bitmap arrives.
     */
    private ImageView notice_conent;
    DownloadManager.Query query_dl;
    /**
     * Polls download progress; cancelled when the download ends or fails, or in onDestroy.
     */
    Timer timer;
    TimerTask timerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookstore);

        // Requests landscape only when the current orientation is portrait; any other orientation
        // is left as it is.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//如果设备是竖屏,强制横屏显示
        }

        Button btn_close = (Button) findViewById(R.id.title_close_btn);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                Bookstore.this.finish();
            }
        });
        TextView title_text = (TextView) findViewById(R.id.title_text);
        title_text.setText(getString(R.string.bookstore));
        Intent intent = new Intent();
        intent.setAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intent.putExtra("bookName", booknameS);
        // Decides in openBook whether MainActivity is signalled by a broadcast or started
        // directly.
        parent = getIntent().getStringExtra("parent");
        final ListView mDrawerList = (ListView) findViewById(R.id.list_bookStoreGrade);
        // Each entry serves both as a label in the side list and as the filter string passed to
        // the adapter.
        menu_grade = getResources().getStringArray(R.array.menu_grade);//获得资源数据
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_grade, menu_grade));//选项栏信息
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GlobalApp.playsoundeffect("didi");
                // Stores the chosen grade in GlobalApp.listFilter so that mhandler can reapply it
                // when this activity is recreated after a download or a payment.
                bookList_adapter.getFilter().filter(menu_grade[position]);//选择选项时，显示相应的文件激活内容
                GlobalApp.listFilter = menu_grade[position];
            }
        });
        Button openBook = (Button) findViewById(R.id.bookStore_openBook);
        openBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                // Passes parent on, so the next screen gets the same caller name this one
                // received.
                Bookstore.this.finish();
                Intent intent = new Intent(Bookstore.this, MySchoolbag.class);
                intent.putExtra("parent", parent);
                startActivity(intent);
            }
        });
        Button Purchased = (Button) findViewById(R.id.bookStore_mybook);
        Purchased.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                // "Purchased" is passed only to the filter and is not stored in
                // GlobalApp.listFilter, so a restarted list reapplies the last grade instead.
                bookList_adapter.getFilter().filter("Purchased");
            }
        });
        Button notice = (Button) findViewById(R.id.notice);
        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while the notice is showing does nothing, which keeps a single
                // popup and a single fetch thread.
                if (popupWindow != null && popupWindow.isShowing()) {
                    return; //判断是否已经弹出
                }
                GlobalApp.playsoundeffect("didi");
                popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                View view = LayoutInflater.from(Bookstore.this).inflate(R.layout.notice, null);
                popupWindow.setContentView(view);
                notice_conent = (ImageView) view.findViewById(R.id.notice);
                // Focus together with a non-null background lets the popup respond to the back key
                // and close.
                popupWindow.setFocusable(true);
                popupWindow.setAnimationStyle(R.style.paypopup);
                popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));//响应返回
                popupWindow.showAsDropDown(v);
                popupWindow.update();
                GlobalApp.playsoundeffect("dialogopen");
                // The bitmap is fetched on a separate thread because it is a network call;
                // noticehandler then sets it on the UI thread, where views may be touched.
                new Thread() {
                    @Override
                    public void run() {
                        Bitmap bitmap_notice = WSHelper.getHttpBitmap("http://203.0.113.10/WebService/bookIcon/bookstore_notice.jpg");
                        Message message = noticehandler.obtainMessage(1, bitmap_notice);
                        message.obj = bitmap_notice;
                        noticehandler.sendMessage(message);
                        super.run();
                    }
                }.start();
            }
        });
        bookListView = (ListView) findViewById(R.id.BookList);


        //开发版沙箱设置
        BeeCloud.setSandbox(false);
        BeeCloud.setAppIdAndSecret("YOUR_BEECLOUD_APP_ID", "YOUR_BEECLOUD_APP_SECRET");
        BCPay.initWechatPay(this, "YOUR_WECHAT_APP_ID");//微信公众号appid
        // The waiting dialog stays up until mhandler dismisses it, on success and on failure
        // alike.
        GlobalApp.globalWaiting = new ProgressWaiting(this);
        GlobalApp.globalWaiting.show();
        // The adapter is built off the UI thread; its result comes back only through mhandler.
        new Thread(getListData).start();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each return to the foreground, not only on first creation.
        GlobalApp.playsoundeffect("uiopen");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bookstore, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_settings is consumed here, with no further action; every other item goes to
        // the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends what=1 with the adapter when it is built, or what=0 with the caught exception, which
     * mhandler shows as text.
     */
    Runnable getListData = new Runnable() {
        @Override
        public void run() {
            try {
                bookList_adapter = new BookList_Adapter(Bookstore.this, Bookstore.this);
                Message message = mhandler.obtainMessage(1, bookList_adapter);
                message.obj = bookList_adapter;
                mhandler.sendMessage(message);
            } catch (Exception e) {
                Message message = mhandler.obtainMessage(0);
                message.obj = e;
                mhandler.sendMessage(message);
            }
        }
    };
    /**
     * Created as a field of the activity, so its messages run on the main thread; only what=1
     * carries a bitmap.
     */
    private Handler noticehandler = new Handler() {
        public void handleMessage(Message msg) {
            //默认的What
            if (msg.what == 1) {
                Bitmap bitmap_notice = (Bitmap) msg.obj;
                notice_conent.setImageBitmap(bitmap_notice);
            }
            super.handleMessage(msg);
        }
    };
    /**
     * The steps run in this order: filter the adapter, attach it, scroll back to the saved row,
     * then resume polling if a download is still running.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            //默认的What
            if (msg.what == 1) {
                BookList_Adapter bookList_adapter = (BookList_Adapter) msg.obj;
                // An empty GlobalApp.listFilter means no grade has been chosen, so the full list
                // is shown.
                if (!GlobalApp.listFilter.isEmpty()) {
                    bookList_adapter.getFilter().filter(GlobalApp.listFilter);
                }
                bookListView.setAdapter(bookList_adapter);
                // Position 0 already sits at the top, so only a later first row is restored, using
                // the offset saved in onClick.
                if (GlobalApp.listposition > 0) {
                    bookListView.setSelectionFromTop(GlobalApp.listposition, GlobalApp.listtop);
                }
                // -1 means no download is in progress; a restarted copy that finds an ID starts a
                // new timer to keep updating GlobalApp.progressBar.
                if (GlobalApp.DownLoadIDforBook > -1) {
                    DownloadManager dlManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    setDownLoadTime(dlManager);
                }

            } else {
                GlobalApp.makeshow(Bookstore.this, msg.obj.toString());
            }
            // Reached on both branches, so the waiting dialog never stays up after loading ends.
            GlobalApp.globalWaiting.dismiss();
            super.handleMessage(msg);

        }
    };

    @Override
    public void onClick(View item, View widget, int position, List<BookMould> data, int which) {
        GlobalApp.playsoundeffect("didi");
        // A non-empty GlobalApp.serial is required for every button; without one, the user only
        // sees the noIdentID message.
        if (GlobalApp.serial != null && !GlobalApp.serial.isEmpty()) {
            booknameS = data.get(position).name;
            // The local copy counts as present only if this file exists and the button label also
            // reads as the open text.
            File downloadFile = new File(GlobalApp.localPath + data.get(position).file);
            switch (which) {
                case R.id.bookStore_bookTrial:
                    // Only one download may run at a time: while GlobalApp.DownLoadIDforBook is
                    // above -1, both buttons only show a message.
                    if (GlobalApp.DownLoadIDforBook > -1) {
                        GlobalApp.makeshow(Bookstore.this, "有课本正在下载");
                        return;
                    } else {
                        // Saves the first visible row and its top offset for mhandler in the
                        // restarted copy. For example, row 5 scrolled 40 px up is restored with
                        // setSelectionFromTop(5, -40). An empty list has no child 0, so the offset
                        // falls back to 0.
                        GlobalApp.listposition = bookListView.getFirstVisiblePosition();
                        View v_trial = bookListView.getChildAt(0);
                        GlobalApp.listtop = (v_trial == null) ? 0 : v_trial.getTop();
                        Button button_trial = (Button) item.findViewById(R.id.bookStore_bookTrial);
                        if (downloadFile.exists() && (button_trial.getText().equals(getString(R.string.bookTrialOpen)))) {
                            openBook(data, position);
                        } else {
                            // The row's own progress bar is stored globally so that queryProgress
                            // on the timer thread can update it.
                            GlobalApp.progressBar = (ProgressBar) item.findViewById(R.id.bookStore_dlProgress);
                            downBook(data, position);
                        }
                    }
                    break;
                case R.id.bookstorelist_downloadButton:
                    if (GlobalApp.DownLoadIDforBook > -1) {
                        GlobalApp.makeshow(Bookstore.this, "有课本正在下载");
                        return;
                    } else {
                        GlobalApp.listposition = bookListView.getFirstVisiblePosition();
                        View v = bookListView.getChildAt(0);
                        GlobalApp.listtop = (v == null) ? 0 : v.getTop();

                        Button button_download = (Button) item.findViewById(R.id.bookstorelist_downloadButton);
                        if (downloadFile.exists() && (button_download.getText().equals(getString(R.string.storeBookOpen)))) {
                            openBook(data, position);
                        } else if (data.get(position).price == 0) {
                            GlobalApp.progressBar = (ProgressBar) item.findViewById(R.id.bookStore_dlProgress);
                            downBook(data, position);
                        } else {
                            if (data.get(position).payed) {
                                GlobalApp.progressBar = (ProgressBar) item.findViewById(R.id.bookStore_dlProgress);
                                downBook(data, position);
                            } else {
                                // Book details shown in the pay popup; the popup's mParam, read
                                // back below through getPayVaules, supplies the order fields.
                                ContentValues contentValues_pm = new ContentValues();
                                contentValues_pm.put("ABCedition", data.get(position).ABCedition);
                                contentValues_pm.put("bookName", data.get(position).name);
                                contentValues_pm.put("press", data.get(position).press);
                                contentValues_pm.put("price", data.get(position).price);
                                contentValues_pm.put("gift", data.get(position).gift);
                                contentValues_pm.put("giftQty", data.get(position).giftQty);

                                // A tap while a pay popup is already open is ignored.
                                if (payWindows != null && payWindows.isShowing()) {
                                    return;
                                }
                                // Runs only when a pay option is tapped. It builds the order from
                                // getPayVaules, and the order number is the edition followed by
                                // the current time in milliseconds: edition "A12" at time 1234
                                // gives "A121234".
                                payWindows = new PayPopup(Bookstore.this, contentValues_pm, new View.OnClickListener() {
                                    public void onClick(View v) {
                                        GlobalApp.playsoundeffect("didi");
                                        setPayItems = new ContentValues();
                                        setPayItems.put("order", getPayVaules.getAsString("ABCedition")
                                                + System.currentTimeMillis());
                                        setPayItems.put("bookID", getPayVaules.getAsString("ABCedition"));
                                        setPayItems.put("bookName", getPayVaules.getAsString("bookName"));
                                        setPayItems.put("identID", GlobalApp.serial);
                                        setPayItems.put("price", getPayVaules.getAsInteger("price"));
                                        setPayItems.put("press", getPayVaules.getAsString("press"));
                                        setPayItems.put("addition", getPayVaules.getAsString("addition"));

                                        setPayItems.put("gift", getPayVaules.getAsString("gift"));
                                        setPayItems.put("giftQty", getPayVaules.getAsInteger("giftQty"));
                                        // The version and model strings are joined with no
                                        // separator.
                                        setPayItems.put("memo", GlobalApp.app_version + GlobalApp.model);

                                        int itemid = v.getId();

                                        switch (itemid) {
                                            case R.id.alipay:
                                                new go_payment().execute(new String[]{"ali"});
                                                break;
                                            case R.id.wechat:
                                                // WeChat Pay is attempted only when the WeChat app
                                                // is installed and supports the API; otherwise a
                                                // hint is shown and the early return leaves the
                                                // popup open.
                                                if (isWXAppInstalledAndSupported()) {
                                                    new go_payment().execute(new String[]{"weixin"});
                                                } else {
                                                    GlobalApp.makeshow(Bookstore.this, getString(R.string.NoweixinHint));
                                                    return;
                                                }
                                                break;
                                        }
                                        // Reached after the Alipay button and after a supported
                                        // WeChat tap, and also for any other view id passed in.
                                        payWindows.dismiss();
                                    }
                                });
                                payWindows.showAtLocation(item, Gravity.CENTER, 0, 0);
                                // The previous popup's map is cleared and released before
                                // getPayVaules is pointed at the new one; the listener reads it
                                // later, at click time, so assigning it after showAtLocation still
                                // works.
                                if (getPayVaules != null) {
                                    getPayVaules.clear();
                                    getPayVaules = null;
                                }
                                getPayVaules = payWindows.mParam;
                            }
                        }
                    }
                    break;
                default:
                    break;

            }

        } else {
            // The message popup is centred over the window of the tapped row.
            popupdialog(item, getString(R.string.noIdentID));

        }
    }


    /**
     * Posts the order to the "orders" web API off the UI thread, and only when the returned id is
     * positive does it start the channel named by params[0]. The result is always null and there
     * is no UI follow-up here.
     */
    class go_payment extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            int currentID = WSHelper.postWebApi("orders", setPayItems);
            if (currentID > 0) {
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
                    default:
                        break;
                }
            }
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the polling so that no progress updates run after the activity is destroyed.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    /**
     * Creates a new Timer on each call and schedules queryProgress right away and then every 200
     * ms on the timer's own thread.
     */
    private void setDownLoadTime(final DownloadManager dlManager) {
        timer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                queryProgress(dlManager);
            }
        };
        timer.schedule(timerTask, 0, 200);
    }

    /**
     * Reads bytes so far, total bytes and status for the ID in GlobalApp.DownLoadIDforBook.
     * Progress is 100 on success, otherwise so-far / total * 100 converted by Common.DoubleToInt;
     * for example, 3,000,000 of 12,000,000 bytes gives 25.
     */
    private void queryProgress(final DownloadManager dlManager) {

        long total_size = 0;
        long soFare_size = 0;
        if (dlManager != null) {
            query_dl = new DownloadManager.Query().setFilterById(GlobalApp.DownLoadIDforBook);
            Cursor cursor = dlManager.query(query_dl.setFilterById(GlobalApp.DownLoadIDforBook));
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    soFare_size = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    total_size = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    final int progress = status == DownloadManager.STATUS_SUCCESSFUL ? 100 : Common.DoubleToInt((soFare_size / (total_size * 1.0)) * 100);
                    // The cursor is closed before any UI work; the else branch below closes it
                    // when there is no row.
                    cursor.close();
                    // A finished or failed download ends the polling; the ID check skips work once
                    // GlobalApp.DownLoadIDforBook is already -1.
                    if ((progress == 100 || status == DownloadManager.STATUS_FAILED) && GlobalApp.DownLoadIDforBook > -1) {
                        // Cancelling inside the task stops future runs, while the current run goes
                        // on to post the refresh.
                        timer.cancel();

                        // 下载完成或失败后重新打开书店刷新列表
                        Common.SYSdelay(3000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GlobalApp.progressBar.setProgress(progress);
                                // Resetting to -1 releases the one-download lock in onClick, and
                                // stops the restarted copy from starting another timer in
                                // mhandler.
                                GlobalApp.DownLoadIDforBook = -1;
                                // Finishing and starting a fresh Bookstore with the same parent
                                // rebuilds the list; GlobalApp then restores the filter and scroll
                                // position.
                                Bookstore.this.finish();

                                Intent intent = new Intent(Bookstore.this, Bookstore.class);
                                intent.putExtra("parent", parent);
                                startActivity(intent);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Progress bar updates are posted to the UI thread because the
                                // timer thread cannot touch views.
                                GlobalApp.progressBar.setProgress(progress);
                            }
                        });
                    }
                } else cursor.close();
            }
        }
    }

    /**
     * Dismisses the notice popup and asks for confirmation; only the positive button queues the
     * download, and any other button does nothing.
     */
    private void downBook(final List<BookMould> data, final int position) {
        if ((popupWindow != null) && (popupWindow.isShowing())) {
            popupWindow.dismiss();
        }
        DialogTwo dialog = new DialogTwo(this, getString(R.string.downloadBookHint), getString(R.string.download), new DialogTwo.onMyDialogListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.dialog_positive_bt) {
                    String bookname = data.get(position).file;
                    String downloadBookUrl = "http://203.0.113.10/WebService/bookstore/" + bookname;
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadBookUrl));
                    // Wi-Fi and mobile data are both allowed, roaming is not, and the download
                    // shows a visible notification titled with booknameS.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                    request.setVisibleInDownloadsUi(true);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                    request.setTitle(booknameS);
                    request.setDescription(data.get(position).press);
                    request.setAllowedOverRoaming(false);
                    // The file goes into this app's external files directory under the same name
                    // as on the server.
                    request.setDestinationInExternalFilesDir(Bookstore.this, null, bookname);
                    final DownloadManager dlManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    // enqueue returns the download ID; storing it in GlobalApp marks a download as
                    // running for onClick, mhandler and queryProgress.
                    GlobalApp.DownLoadIDforBook = dlManager.enqueue(request);
                    if (GlobalApp.DownLoadIDforBook > 0) {
                        GlobalApp.progressBar.setVisibility(View.VISIBLE);
                        setDownLoadTime(dlManager);
                        new Thread() {
                            @Override
                            public void run() {
                                // The download record is written to SQLite on a separate thread,
                                // keyed with the same download ID.
                                ABCSqliteHelper.insertsqlite(position, data, GlobalApp.DownLoadIDforBook);
                                super.run();
                            }
                        }.start();
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Builds BCPay parameters for the ALI_APP channel from the order map: title from bookName, fee
     * from price and bill number from order. The optional "bookID" entry carries that bill number.
     * On SUCCESS the activity restarts to refresh the list, FAIL and CANCEL are silent, and any
     * other result shows a network message.
     */
    private void goAliPay(final ContentValues contentValues_forAli) {
        BCCallback bcCallback = new BCCallback() {
            @Override
            public void done(final BCResult bcResult) {
                final BCPayResult bcPayResult = (BCPayResult) bcResult;
                switch (bcPayResult.getResult()) {
                    case "SUCCESS":
                        Bookstore.this.finish();
                        Intent intent = new Intent(Bookstore.this, Bookstore.class);
                        intent.putExtra("parent", parent);
                        startActivity(intent);
                        break;
                    case "FAIL":
                    case "CANCEL":
                        break;
                    default:
                        GlobalApp.makeshow(Bookstore.this, "网络连不上，请稍后在试");
                }
            }
        };
        BCPay.PayParams payParams = new BCPay.PayParams();
        payParams.channelType = BCReqParams.BCChannelTypes.ALI_APP;
        payParams.billTitle = contentValues_forAli.getAsString("bookName");//订单标题
        payParams.billTotalFee = contentValues_forAli.getAsInteger("price");//订单金额(分)
        payParams.billNum = contentValues_forAli.getAsString("order");//订单流水号（根据产品实际订单号）
        Map<String, String> mapOptional = new HashMap<String, String>();
        mapOptional.put("serial", GlobalApp.serial);
        mapOptional.put("bookID", payParams.billNum);
        mapOptional.put("bookNmae", payParams.billTitle);
        payParams.optional = mapOptional;
        //调用支付，参数：待支付的BCPayParams和回调BCCallback实例
        BCPay.getInstance(Bookstore.this).reqPaymentAsync(payParams, bcCallback);

        // The sound plays right after the asynchronous request is issued, without waiting for the
        // callback.
        GlobalApp.playsoundeffect("dialogopen");
    }

    /**
     * Same flow as goAliPay, but on the WX_APP channel; an unknown result falls through with no
     * message.
     */
    private void goWeixinPay(final ContentValues contentValues_forWeixin) {
        BCCallback bcCallback = new BCCallback() {
            @Override
            public void done(final BCResult bcResult) {
                final BCPayResult bcPayResult = (BCPayResult) bcResult;
                switch (bcPayResult.getResult()) {
                    case "SUCCESS":
                        Bookstore.this.finish();
                        Intent intent = new Intent(Bookstore.this, Bookstore.class);
                        intent.putExtra("parent", parent);
                        startActivity(intent);
                        break;
                    case "FAIL":
                    case "CANCEL":
                        break;
                    default:
                }
            }
        };

        BCPay.PayParams payParams = new BCPay.PayParams();
        payParams.channelType = BCReqParams.BCChannelTypes.WX_APP;
        payParams.billTitle = contentValues_forWeixin.getAsString("bookName");//订单标题
        payParams.billTotalFee = contentValues_forWeixin.getAsInteger("price");//订单金额(分)
        payParams.billNum = contentValues_forWeixin.getAsString("order");//订单流水号（根据产品实际订单号）
        Map<String, String> mapOptional = new HashMap<String, String>();
        mapOptional.put("serial", GlobalApp.serial);
        mapOptional.put("bookID", payParams.billNum);
        mapOptional.put("bookNmae", payParams.billTitle);
        payParams.optional = mapOptional;
        //调用支付，参数：待支付的BCPayParams和回调BCCallback实例
        BCPay.getInstance(Bookstore.this).reqPaymentAsync(payParams, bcCallback);

        GlobalApp.playsoundeffect("dialogopen");
    }

    /**
     * Same flow as goAliPay, but on the UN_APP channel, including the network message for unknown
     * results.
     */
    private void goUNPay(final ContentValues contentValues_forUN) {
        BCCallback bcCallback = new BCCallback() {
            @Override
            public void done(final BCResult bcResult) {
                final BCPayResult bcPayResult = (BCPayResult) bcResult;
                switch (bcPayResult.getResult()) {
                    case "SUCCESS":
                        Bookstore.this.finish();
                        Intent intent = new Intent(Bookstore.this, Bookstore.class);
                        intent.putExtra("parent", parent);
                        startActivity(intent);
                        break;
                    case "FAIL":
                    case "CANCEL":
                        break;
                    default:
                        GlobalApp.makeshow(Bookstore.this, "网络连不上，请稍后在试");
                }
            }
        };

        BCPay.PayParams payParams = new BCPay.PayParams();
        payParams.channelType = BCReqParams.BCChannelTypes.UN_APP;
        payParams.billTitle = contentValues_forUN.getAsString("bookName");//订单标题
        payParams.billTotalFee = contentValues_forUN.getAsInteger("price");//订单金额(分)
        payParams.billNum = contentValues_forUN.getAsString("order");//订单流水号（根据产品实际订单号）
        Map<String, String> mapOptional = new HashMap<String, String>();
        mapOptional.put("serial", GlobalApp.serial);
        mapOptional.put("bookID", payParams.billNum);
        mapOptional.put("bookNmae", payParams.billTitle);
        payParams.optional = mapOptional;
        //调用支付，参数：待支付的BCPayParams和回调BCCallback实例
        BCPay.getInstance(Bookstore.this).reqPaymentAsync(payParams, bcCallback);

        GlobalApp.playsoundeffect("dialogopen");
    }

    private boolean isWXAppInstalledAndSupported() {

        // Created with a null app id, and used only to check that WeChat is installed and supports
        // the API.
        IWXAPI sIWXAPI = WXAPIFactory.createWXAPI(this, null);
        boolean sIsWXAppInstalledAndSupported = sIWXAPI.isWXAppInstalled()
                && sIWXAPI.isWXAppSupportAPI();

        return sIsWXAppInstalledAndSupported;
    }

    /**
     * Shows a centred single-button message popup over the window of the parent view; OK dismisses
     * it, and focus plus a background also let the back key close it.
     */
    private void popupdialog(View parent, String str) {
        final PopupWindow popupDialog = new PopupWindow(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // 一个自定义的布局，作为显示的内容
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_popup_single, null);
        popupDialog.setContentView(contentView);
        TextView bookname = (TextView) contentView.findViewById(R.id.dialog_message);
        bookname.setText(str);
        Button btnOK = (Button) contentView.findViewById(R.id.dialog_positive_bt);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });
        popupDialog.setFocusable(true);
        popupDialog.setAnimationStyle(R.style.paypopup);
        popupDialog.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));//响应返回
        popupDialog.showAtLocation(parent, Gravity.CENTER, 0, 0);
        popupDialog.update();
        GlobalApp.playsoundeffect("dialogopen");
    }

    /**
     * Streams a URL into a fixed file in the ABC folder on external storage in 1024-byte reads,
     * while driving GlobalApp.progressBar. During the run it sets GlobalApp.DownLoadIDforBook to
     * 1, so the one-download lock in onClick holds, and it resets the ID to -1 afterwards.
     */
    class DownLoad_file extends AsyncTask<String, Integer, String> {
        /**
         * Codes for onProgressUpdate: PROGRESS_MAX sets the bar's maximum to the content length,
         * and UPDATE adds one chunk's byte count.
         */
        private static final int UPDATE = 2;
        private static final int PROGRESS_MAX = 1;
        int contentLen = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GlobalApp.progressBar.setVisibility(View.VISIBLE);
            GlobalApp.progressBar.setProgress(0);
            GlobalApp.DownLoadIDforBook = 1;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // The server-reported length, which HttpURLConnection gives as -1 when it is
                // unknown.
                contentLen = connection.getContentLength();
                publishProgress(PROGRESS_MAX, contentLen);
                BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
                BufferedOutputStream bos = new BufferedOutputStream(
                        new FileOutputStream(new File(Environment.getExternalStorageDirectory() + "/ABC/" + "ss.jpg")));
                byte[] bytes = new byte[1024];
                int len;
                while ((len = bis.read(bytes)) != -1) {
                    bos.write(bytes, 0, len);
                    bos.flush();
                    publishProgress(UPDATE, len);
                    // The 300 ms pause after each chunk slows the transfer: 100 full reads take at
                    // least 30 seconds of sleep.
                    Thread.sleep(300);
                }
                bos.close();
                bis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "下载完成";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            switch (values[0]) {
                case PROGRESS_MAX:
                    GlobalApp.progressBar.setMax(values[1]);
                    break;
                case UPDATE:
                    GlobalApp.progressBar.incrementProgressBy(values[1]);// 当前值追加len的值
                    int progress = (GlobalApp.progressBar.getProgress()) * 100 / contentLen;

                    break;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            GlobalApp.progressBar.setVisibility(View.INVISIBLE);
            GlobalApp.DownLoadIDforBook = -1;
        }

    }

    /**
     * Records the chosen book and the previously open one in the "ABCSetings" preferences, then
     * hands over to MainActivity. The page position is readstart - 1, or readstart - pagestart - 1
     * when pagestart is positive: readstart 10 with pagestart 3 gives 6, and with pagestart 0
     * gives 9.
     */
    private void openBook(List<BookMould> data, int position) {
        SharedPreferences sharedPreferences = getSharedPreferences("ABCSetings", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferences_edit = sharedPreferences.edit();
        String book = data.get(position).file;
        int readstart = data.get(position).readstart;
        int pagestart = data.get(position).pagestart;
        // MainActivity启动Bookstore
        if (parent.equals("MainActivity")) {
            // If the tapped book is already the current book, only a toast is shown and this
            // screen stays open.
            if (GlobalApp.bookdefault.equals(book)) {
                final View view = getLayoutInflater().inflate(R.layout.toast, null);
                Toast toast = new Toast(getApplicationContext());
                toast.setView(view);//加载Toast
                final TextView textView = (TextView) view.findViewById(R.id.toast_message);
                textView.setText(R.string.bookIsOpened);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                GlobalApp.globalWaiting.show();
                int savepagedposition = readstart - 1;
                if (pagestart > 0) {
                    savepagedposition = readstart - pagestart - 1;
                }
                sharedPreferences_edit.putString("savebookFile", book);
                sharedPreferences_edit.putInt("savebookReadStart", readstart);
                sharedPreferences_edit.putInt("savepageStart", pagestart);
                sharedPreferences_edit.putInt("savepagePosition", savepagedposition);
                sharedPreferences_edit.putString("saveBookName", data.get(position).name);
                sharedPreferences_edit.putString("savebookPress", data.get(position).press);
                // Falls back to the fixed literal whenever GlobalApp.currentBookProperty is null,
                // even though the tapped book has its own btype.
                sharedPreferences_edit.putString("saveBookType", (GlobalApp.currentBookProperty == null) ? "试用" : data.get(position).btype);

                // The "previous" keys record the book, page position, start values and type that
                // GlobalApp held before this switch.
                sharedPreferences_edit.putString("previousBookFile", GlobalApp.bookdefault);
                sharedPreferences_edit.putInt("previousPagePosition", GlobalApp.pagePositionDefault);
                sharedPreferences_edit.putInt("previousBookReadStart", GlobalApp.bookReadStart);
                sharedPreferences_edit.putInt("previousPageStart", GlobalApp.pageStart);
                sharedPreferences_edit.putString("previousBookType", (GlobalApp.currentBookProperty == null) ? "试用" : GlobalApp.currentBookProperty.get(0).btype);
                // commit writes synchronously, so the values are stored before the broadcast or
                // the new MainActivity reads them.
                sharedPreferences_edit.commit();
                // When MainActivity was the caller, it is signalled through this broadcast action
                // instead of being started again.
                Intent intent = new Intent("RestartMainActivity");
                sendBroadcast(intent);
                this.finish();

            }
        } else {
            GlobalApp.globalWaiting.show();
            int savepagedposition = readstart - 1;
            if (pagestart > 0) {
                savepagedposition = readstart - pagestart - 1;
            }
            sharedPreferences_edit.putString("savebookFile", book);
            sharedPreferences_edit.putInt("savebookReadStart", readstart);
            sharedPreferences_edit.putInt("savepageStart", pagestart);
            sharedPreferences_edit.putInt("savepagePosition", savepagedposition);
            sharedPreferences_edit.putString("saveBookName", data.get(position).name);
            sharedPreferences_edit.putString("savebookPress", data.get(position).press);
            sharedPreferences_edit.putString("saveBookType", (GlobalApp.currentBookProperty == null) ? "试用" : data.get(position).btype);

            sharedPreferences_edit.putString("previousBookFile", GlobalApp.bookdefault);
            sharedPreferences_edit.putInt("previousPagePosition", GlobalApp.pagePositionDefault);
            sharedPreferences_edit.putInt("previousBookReadStart", GlobalApp.bookReadStart);
            sharedPreferences_edit.putInt("previousPageStart", GlobalApp.pageStart);
            sharedPreferences_edit.putString("previousBookType", (GlobalApp.currentBookProperty == null) ? "试用" : GlobalApp.currentBookProperty.get(0).btype);
            sharedPreferences_edit.commit();

            // Any other caller gets MainActivity started directly, and then this screen finishes.
            Intent intent = new Intent(this, MainActivity.class);
            this.startActivity(intent);

            this.finish();
        }
    }
}
