/*
 * Hosts the main reading screen for a textbook file. On creation it loads the saved or built-in
 * book, unpacks its embedded page database into the shared GlobalApp.PageCoordinate table and
 * indexes page images and sounds. It then wires the toolbar, drawer menu, zoom, page turning and
 * paid-upgrade flow. Most buttons first check GlobalApp.HearSite and, while that mode is on, only
 * offer a dialog to end it. Background work (notice download, network checks, order posting, book
 * lookups) reports back through Handlers or AsyncTask callbacks. Book position and type are saved
 * to the ABCSetings preferences when the user closes the screen or double-presses back.
 */
package com.garratec.abctest;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.beecloud.BCPay;
import cn.beecloud.BeeCloud;
import cn.beecloud.async.BCCallback;
import cn.beecloud.async.BCResult;
import cn.beecloud.entity.BCPayResult;
import cn.beecloud.entity.BCReqParams;

import com.garratec.abctest.CommonClass.Calculator;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Relies on GlobalApp static state shared across screens: the open book's property list, the page
 * table, the zoom level, the HearSite flag and the shared DialogOne, DialogTwo and payWindows
 * slots. Its guards check those slots so a second dialog is not opened over one that is already
 * showing.
 */
public class MainActivity extends Activity {
    /**
     * Exposed as public static fields. Each onCreate overwrites them with its own views, so they
     * always refer to the MainActivity instance created most recently.
     */
    public static PageWidget page = null;
    public static Button button_payBook = null;
    public static TextView book_type = null;
    public static Button hearSite = null;
    public static Button popup = null;
    public static ConstraintLayout mainlayout = null;
    DrawerLayout mDrawerLayout = null;
    ListView mDrawerList = null;
    /**
     * Drawer labels from R.array.menu_main. The item click switch maps positions 0 to 7 by index,
     * so reordering the array changes which action each label runs.
     */
    String[] Menu_name = null;
    /**
     * Opened by bookInit from the book stream and read by loadBookStream and loadPagefile to
     * locate embedded entries. The finally block in onCreate closes it and sets it back to null
     * once loading ends.
     */
    private SQLiteDatabase bookFileDB = null;
    /**
     * Points at the ImageView inside the most recently inflated notice popup. handler_notice
     * writes the downloaded bitmap into it.
     */
    private ImageView notice_conent = null;
    /**
     * Kept so a second page_turning tap does not open another Calculator while one is still
     * showing.
     */
    Calculator calculator = null;
    View right_widget = null;
    Button button_chatBot = null;
    Button button_chat_en = null;


    /**
     * Shared by the book_info and main_notice buttons. Either one builds a new popup only when
     * this field is null or its popup is not showing, so a showing popup is never replaced through
     * this field.
     */
    PopupWindow popupWindow = null;
    /**
     * Holds the PayPopup's mParam once the pay window is shown. The channel listener reads the
     * edition, price, gift and other values from it when a channel is tapped.
     */
    private ContentValues getPayVaules = null;
    /**
     * The order record built on each channel tap. go_payment posts it to the orders endpoint and
     * then hands the same object to the chosen payment method.
     */
    private ContentValues setPayItems = null;
    /**
     * Used by getNetBook to look the book up after a successful payment; checkBook creates its own
     * instance instead.
     */
    WSHelper wsHelper = null;
    /**
     * Time in milliseconds of the last back press that showed the exit hint. A second press within
     * 1000 ms of it saves state and exits.
     */
    long mcurrentTime = 0;
    /**
     * Request code for the PopGame activity; onActivityResult only acts on results that come back
     * with this code.
     */
    final int PopGameID = 110;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Landscape is requested only when the current configuration is portrait; a landscape
        // start is left as it is.
        Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            //强制为横屏
        }
        mainlayout = findViewById(R.id.MainLayout);

        right_widget = findViewById(R.id.right_widget);

        // Registered before the book is loaded, so onDestroy's unregisterReceiver has a matching
        // registration even when loading fails and finish() returns early below.
        IntentFilter filter = new IntentFilter("RestartMainActivity");
        registerReceiver(broadcastReceiver, filter);
        wsHelper = new WSHelper();

        try {
            // bookInit runs inside loadBookStream and must precede loadPagefile. It opens
            // bookFileDB and fills GlobalApp.bookstream, and both the page-table extraction and
            // the image and sound lookups read these.
            loadPagefile(loadBookStream(this));


        } catch (Exception e) {
            // Load failures are reported only when online: the top stack frame and the exception
            // text go into the local Feedback table and the activity closes. When offline, nothing
            // is recorded and setup continues past the catch.
            if (GlobalApp.NetState) {
                StackTraceElement[] stackTrace = e.getStackTrace();
                String bugSite = "";
                if (stackTrace != null && stackTrace.length > 0) {
                    StackTraceElement traceElement = stackTrace[0];
                    bugSite = traceElement.getLineNumber() + traceElement.toString();
                }
                // A local map that shadows the setPayItems field; it carries only the feedback
                // row.
                ContentValues setPayItems = new ContentValues();
                setPayItems.put("type", "LOADBOOK");
                setPayItems.put("person", GlobalApp.serial);
                // Single quotes in the exception text are replaced with spaces before the text is
                // stored.
                setPayItems.put("context", bugSite + e.toString().replaceAll("'", " "));
                setPayItems.put("book", GlobalApp.bookdefault);
                setPayItems.put("page", GlobalApp.pagePositionDefault);
                setPayItems.put("app_version", GlobalApp.app_version);
                setPayItems.put("model", GlobalApp.model);
                // The path starts with systemDefaultPath, which bookInit sets. Only OPEN_READWRITE
                // is requested, with no create flag, so the database file must already exist.
                SQLiteDatabase sqlitedb = SQLiteDatabase.openDatabase(GlobalApp.systemDefaultPath + GlobalApp.databasePath + GlobalApp.databasename, null,
                        SQLiteDatabase.OPEN_READWRITE);
                sqlitedb.insert("Feedback", null, setPayItems);
                sqlitedb.close();
                GlobalApp.makeshow(this, "课本加载失败，可向商家反应该问题");
                finish();
                return;

            }
        } finally {
            // Runs after loadPagefile whether loading succeeded or threw, so bookFileDB is closed
            // before any button or handler code runs.
            if (bookFileDB != null) bookFileDB.close();
            bookFileDB = null;
        }
        // Each new screen starts unzoomed. The zoom buttons and the HearSite start check both read
        // this level.
        GlobalApp.ZoomLevel = 0;
        popup = findViewById(R.id.button_popup);
        page = findViewById(R.id.main_pageWidget);
        // ---------------------------------------------------------------------------------------------------
        PageWidgetAdapter adapter = new PageWidgetAdapter(this);

        page.setAdapter(adapter);
        // Draws the page widget through a software layer instead of hardware acceleration.
        page.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Puts the payment SDK in live mode and registers the app and WeChat credentials before
        // the pay window can issue any payment request.
        BeeCloud.setSandbox(false);
        BeeCloud.setAppIdAndSecret("YOUR_BEECLOUD_APP_ID", "YOUR_BEECLOUD_APP_SECRET");
        BCPay.initWechatPay(MainActivity.this, "YOUR_WECHAT_APP_ID");

        button_payBook = findViewById(R.id.paybook);
        book_type = findViewById(R.id.bookType);
        // The first entry of currentBookProperty describes the open book. Its btype decides
        // whether the book is shown as a trial with the purchase button visible.
        String ss = GlobalApp.currentBookProperty.get(0).btype;

        // Any btype containing "试用" or "体验" counts as a trial: the label shows " 试用" and the
        // purchase button appears. Other types are shown as they are, with the button hidden.
        if (ss.contains("试用") || ss.contains("体验")) {
            book_type.setText(" 试用");
            button_payBook.setVisibility(View.VISIBLE);
        } else {
            book_type.setText(ss);
            button_payBook.setVisibility(View.INVISIBLE);
        }
        Button bt_close = findViewById(R.id.main_close);
        // Close saves the current book file, page position and type to ABCSetings so the next
        // bookInit reopens the same place, then finishes. The type falls back to "试用" when no
        // property list is loaded.
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                SharedPreferences userSettings = getSharedPreferences("ABCSetings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = userSettings.edit();
                editor.putString("savebookFile", GlobalApp.bookdefault);
                editor.putInt("savepagePosition", GlobalApp.pagePositionDefault);
                String bookType = "试用";
                if (GlobalApp.currentBookProperty != null) {
                    bookType = GlobalApp.currentBookProperty.get(0).btype;
                }
                editor.putString("saveBookType", bookType);

                // commit() writes synchronously, so the values are stored before finish() runs.
                editor.commit();
                finish();
            }

        });
        button_payBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GlobalApp.playsoundeffect("didi");
                // An active HearSite session is ended before the pay window opens.
                if (GlobalApp.HearSite) {
                    page.hearSite_dimiss();
                }
                showPayWindows();
            }
        });
        Button book_info = findViewById(R.id.book_info);
        book_info.setText(" " + GlobalApp.currentBookProperty.get(0).name);
        book_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GlobalApp.playsoundeffect("didi");
                // Builds a fresh book-details popup on each tap, filled from the first property
                // entry plus the device serial. It is placed at the top-left of the window, pushed
                // down by the book_info button's height. Nothing happens while this popup or the
                // notice popup is still showing.
                if (popupWindow == null || !popupWindow.isShowing()) {
                    popupWindow = new PopupWindow(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    //加载布局
                    LayoutInflater mInflater = LayoutInflater.from(MainActivity.this);
                    View cView = mInflater.inflate(R.layout.book_property, null);
                    popupWindow.setContentView(cView);
                    ImageView image = cView.findViewById(R.id.bookstorelist_image);
                    image.setImageBitmap(GlobalApp.currentBookProperty.get(0).bookIcon);
                    TextView bookname = cView.findViewById(R.id.bookstorelist_bookName);
                    bookname.setText(GlobalApp.currentBookProperty.get(0).name);

                    TextView featuresDES = cView.findViewById(R.id.bookstorelist_featuresDES);
                    featuresDES.setText(GlobalApp.currentBookProperty.get(0).featuresDES);

                    TextView edition = cView.findViewById(R.id.bookstorelist_edition);
                    edition.setText(GlobalApp.currentBookProperty.get(0).features);
                    TextView publisher = cView.findViewById(R.id.bookstorelist_publisher);
                    publisher.setText(GlobalApp.currentBookProperty.get(0).press);
                    TextView desp = cView.findViewById(R.id.bookstorelist_desc);
                    desp.setText(GlobalApp.currentBookProperty.get(0).description);
                    TextView abcid = cView.findViewById(R.id.abc_id);
                    abcid.setText("ID:" + GlobalApp.serial);
                    //设置其他参数
                    popupWindow.setFocusable(true);
                    //设置一个动画效果
                    popupWindow.setAnimationStyle(R.style.paypopup);
                    //设置背景
                    popupWindow.setBackgroundDrawable(new ColorDrawable(0));
                    //设置位置
                    popupWindow.showAtLocation(v, Gravity.TOP | Gravity.LEFT, 0, book_info.getHeight());
                    popupWindow.update();
                    GlobalApp.playsoundeffect("dialogopen");
                }

            }
        });

        Button goBookStore = findViewById(R.id.main_goBookStore);
        goBookStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GlobalApp.playsoundeffect("didi");
                // While HearSite is on, this and most toolbar buttons below show the same
                // DialogTwo with hearSite_startStatus and a "关闭" button; its positive button ends
                // HearSite through page.hearSite_dimiss(). Otherwise mhandler is sent what 1 when
                // online, to open the store, or what 0 to show the no-network toast.
                if (GlobalApp.HearSite) {
                    GlobalApp.DialogTwo = new DialogTwo(MainActivity.this, getString(R.string.hearSite_startStatus), "关闭", new DialogTwo.onMyDialogListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.dialog_positive_bt) {
                                page.hearSite_dimiss();
                            }
                        }
                    });
                    GlobalApp.DialogTwo.show();
                } else if (GlobalApp.NetState) {
                    Message message = mhandler.obtainMessage(1);
                    mhandler.sendMessage(message);
                } else {
                    Message message = mhandler.obtainMessage(0);
                    mhandler.sendMessage(message);

                }

            }
        });

        Button main_notice = findViewById(R.id.main_notice);
        main_notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GlobalApp.playsoundeffect("didi");
                // The notice needs the network. Offline taps show the no-network message and play
                // an error sound, and no popup opens.
                if (!GlobalApp.NetState) {
                    GlobalApp.makeshow(MainActivity.this, getString(R.string.noneNetwork));
                    GlobalApp.playsoundeffect("error");
                } else if (popupWindow == null || !popupWindow.isShowing()) {
                    // This popup is shown as a drop-down below the tapped button, not at a fixed
                    // window position like the book details popup.
                    popupWindow = new PopupWindow(v, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    //加载布局
                    LayoutInflater mInflater = LayoutInflater.from(MainActivity.this);
                    View cView = mInflater.inflate(R.layout.notice, null);
                    popupWindow.setContentView(cView);
                    notice_conent = cView.findViewById(R.id.notice);
                    //设置其他参数
                    popupWindow.setFocusable(true);
                    //设置一个动画效果
                    popupWindow.setAnimationStyle(R.style.paypopup);
                    //设置背景
                    popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
                    //设置位置
                    popupWindow.showAsDropDown(v);
                    popupWindow.update();
                    GlobalApp.playsoundeffect("dialogopen");
                    // The notice image is fetched on a plain thread. A null bitmap posts nothing,
                    // so the popup stays empty. A downloaded bitmap is handed to handler_notice,
                    // which sets it on the main thread.
                    new Thread() {
                        @Override
                        public void run() {
                            Bitmap notice_bitmap = WSHelper.getHttpBitmap("http://203.0.113.10/WebService/bookIcon/bookstore_notice.jpg");
                            if (notice_bitmap != null) {
                                Message message = handler_notice.obtainMessage(1, notice_bitmap);
                                message.obj = notice_bitmap;
                                handler_notice.sendMessage(message);
                            }
                        }
                    }.start();

                }

            }
        });


        Button main_help = findViewById(R.id.main_help);
        main_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GlobalApp.playsoundeffect("didi");
                // Help opens the Helper activity unless HearSite is active; in that case only the
                // end-HearSite dialog appears.
                if (GlobalApp.HearSite) {
                    GlobalApp.DialogTwo = new DialogTwo(MainActivity.this, getString(R.string.hearSite_startStatus), "关闭", new DialogTwo.onMyDialogListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.dialog_positive_bt) {
                                page.hearSite_dimiss();
                            }
                        }
                    });
                    GlobalApp.DialogTwo.show();
                } else {
                    Intent intent = new Intent(MainActivity.this, Helper.class);
                    startActivity(intent);
                }


            }
        });
        Button drawer_tag = findViewById(R.id.drawer_tag);
        // Every touch is consumed by returning true. The HearSite check runs for each touch event
        // delivered, while the drawer opens only on ACTION_DOWN.
        drawer_tag.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (GlobalApp.HearSite) {
                    GlobalApp.DialogTwo = new DialogTwo(MainActivity.this, getString(R.string.hearSite_startStatus), "关闭", new DialogTwo.onMyDialogListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.dialog_positive_bt) {
                                page.hearSite_dimiss();
                            }
                        }
                    });
                    GlobalApp.DialogTwo.show();
                } else {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mDrawerLayout.openDrawer(Gravity.LEFT);
                    }
                }

                return true;
            }
        });
        Button page_next = findViewById(R.id.page_next);
        // setAlpha takes values from 0 to 255, so 150 makes the next-page button's background
        // partly transparent.
        page_next.getBackground().setAlpha(150);
        page_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GlobalApp.playsoundeffect("didi");
                // Next is allowed only while PageWidget.currentPosition is below bookPageCount. At
                // that limit an error sound and a last-page toast are shown instead.
                if (PageWidget.currentPosition < GlobalApp.bookPageCount) {

                    page.page_turning(true);
                } else {
                    GlobalApp.playsoundeffect("error");
                    Toast.makeText(MainActivity.this, "这是最后一页，后面没有了", Toast.LENGTH_LONG).show();
                }

            }
        });


        Button page_prev = findViewById(R.id.page_prev);
        page_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GlobalApp.playsoundeffect("didi");
                // Previous is allowed while currentPosition exceeds pageStart / 2, using integer
                // division. Example: pageStart 5 gives 2, so positions 3 and up can go back, while
                // position 2 shows the first-page toast.
                if (PageWidget.currentPosition > GlobalApp.pageStart / 2) {
                    page.page_turning(false);
                } else {

                    Toast.makeText(MainActivity.this, "这就是第一页，前面没有了", Toast.LENGTH_LONG).show();
                    GlobalApp.playsoundeffect("error");
                }

            }
        });
        Button page_turning = findViewById(R.id.page_turning);
        page_turning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GlobalApp.playsoundeffect("didi");
                if (GlobalApp.HearSite) {
                    GlobalApp.DialogTwo = new DialogTwo(MainActivity.this, getString(R.string.hearSite_startStatus), "关闭", new DialogTwo.onMyDialogListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.dialog_positive_bt) {
                                page.hearSite_dimiss();
                            }
                        }
                    });
                    GlobalApp.DialogTwo.show();
                } else {

                    // The Calculator popup is built from the book's reading start, page count and
                    // the page widget, and is shown centred at the bottom. A new one is made only
                    // when none is showing.
                    if (calculator == null || !calculator.isShowing()) {

                        calculator = new Calculator(MainActivity.this, GlobalApp.bookReadStart, GlobalApp.bookPageCount, page);
                        calculator.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER, 0, 0);
                        GlobalApp.playsoundeffect("dialogopen");
                    }//新建窗体

                }

            }
        });


        Button page_menu = findViewById(R.id.page_menu);
        page_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other toolbar buttons, this one plays no click sound. Outside
                // HearSite it toggles the left drawer.
                if (GlobalApp.HearSite) {
                    GlobalApp.DialogTwo = new DialogTwo(MainActivity.this, getString(R.string.hearSite_startStatus), "关闭", new DialogTwo.onMyDialogListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.dialog_positive_bt) {
                                page.hearSite_dimiss();
                            }
                        }
                    });
                    GlobalApp.DialogTwo.show();
                } else {
                    if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {

                        mDrawerLayout.closeDrawers();

                    } else {

                        mDrawerLayout.openDrawer(Gravity.LEFT);

                    }
                }
            }
        });


        button_chat_en = findViewById(R.id.chat_en);
        button_chat_en.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GlobalApp.playsoundeffect("didi");
                if (GlobalApp.HearSite) {
                    GlobalApp.DialogTwo = new DialogTwo(MainActivity.this, getString(R.string.hearSite_startStatus), "关闭", new DialogTwo.onMyDialogListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.dialog_positive_bt) {
                                page.hearSite_dimiss();
                            }
                        }
                    });
                    GlobalApp.DialogTwo.show();
                } else {


                    Intent intent = new Intent(MainActivity.this, chat_e.class);
                    startActivity(intent);

                }


            }
        });
        // This button and drawer entry 5 both open chat_c; the button also applies the HearSite
        // guard.
        button_chatBot = findViewById(R.id.chat_cn);
        button_chatBot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GlobalApp.playsoundeffect("didi");
                if (GlobalApp.HearSite) {
                    GlobalApp.DialogTwo = new DialogTwo(MainActivity.this, getString(R.string.hearSite_startStatus), "关闭", new DialogTwo.onMyDialogListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.dialog_positive_bt) {
                                page.hearSite_dimiss();
                            }
                        }
                    });
                    GlobalApp.DialogTwo.show();
                } else {


                    Intent intent = new Intent(MainActivity.this, chat_c.class);
                    startActivity(intent);

                }


            }
        });


        hearSite = findViewById(R.id.hearSite);
        hearSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GlobalApp.playsoundeffect("didi");
                // A tap while HearSite is on ends it. Otherwise HearSite can start only for a book
                // whose booktype is "英语" and whose features contain "点读", and only at ZoomLevel 0.
                // The START dialog's positive button calls page.hearSite_start().
                if (GlobalApp.HearSite) {
                    page.hearSite_dimiss();
                } else {
                    // If a DialogTwo is already showing, the tap does nothing, so only one shared
                    // DialogTwo is on screen at a time.
                    if (GlobalApp.DialogTwo != null && GlobalApp.DialogTwo.isShowing()) {
                        return;
                    } else if (GlobalApp.currentBookProperty.get(0).booktype.equals("英语") && GlobalApp.currentBookProperty.get(0).features.contains("点读")) {
                        if (GlobalApp.ZoomLevel > 0) {
                            GlobalApp.makeshow(MainActivity.this, "放大状态下不能使用改功能:(");
                        } else {
                            String msg = getString(R.string.hearSite_startHint);
                            DialogTwo.onMyDialogListener lis = new DialogTwo.onMyDialogListener() {
                                @Override
                                public void onClick(View view) {
                                    if (view.getId() == R.id.dialog_positive_bt) {
                                        page.hearSite_start();

                                    }
                                }
                            };
                            GlobalApp.DialogTwo = new DialogTwo(MainActivity.this, msg, "START", lis);
                            GlobalApp.DialogTwo.show();
                        }
                    } else {
                        // A book that does not qualify gets a DialogOne showing the book name plus
                        // R.string.NoENGame, unless a DialogOne is already open.
                        if (GlobalApp.DialogOne != null && GlobalApp.DialogOne.isShowing()) {
                            return;
                        } else {
                            String msg = GlobalApp.currentBookProperty.get(0).name + getString(R.string.NoENGame);
                            GlobalApp.DialogOne = new DialogOne(MainActivity.this, msg);
                            GlobalApp.DialogOne.show();
                        }
                    }
                }


            }
        });

        Button popGame = findViewById(R.id.popGame);
        popGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GlobalApp.playsoundeffect("didi");
                // Uses the same HearSite guard as the other toolbar buttons; otherwise
                // startPopGame applies its own book and network checks.
                if (GlobalApp.HearSite) {
                    GlobalApp.DialogTwo = new DialogTwo(MainActivity.this, getString(R.string.hearSite_startStatus), "关闭", new DialogTwo.onMyDialogListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.dialog_positive_bt) {
                                page.hearSite_dimiss();
                            }
                        }
                    });
                    GlobalApp.DialogTwo.show();
                } else {
                    startPopGame();
                }


            }

        });


        // Maps each zoom level to a target height: the screen height plus 0%, 40%, 80% or 120% of
        // it, with the added part truncated to int. Example: a height of 1000 gives 1000, 1400,
        // 1800 and 2200.
        GlobalApp.zoomset.put(0, GlobalApp.sysScreenHeight);
        GlobalApp.zoomset.put(1, GlobalApp.sysScreenHeight + (int) (GlobalApp.sysScreenHeight * 0.40));
        GlobalApp.zoomset.put(2, GlobalApp.sysScreenHeight + (int) (GlobalApp.sysScreenHeight * 0.80));
        GlobalApp.zoomset.put(3, GlobalApp.sysScreenHeight + (int) (GlobalApp.sysScreenHeight * 1.20));

        Button zoomin = findViewById(R.id.ZoomIn);
        zoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GlobalApp.playsoundeffect("didi");
                if (GlobalApp.HearSite) {
                    GlobalApp.DialogTwo = new DialogTwo(MainActivity.this, getString(R.string.hearSite_startStatus), "关闭", new DialogTwo.onMyDialogListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.dialog_positive_bt) {
                                page.hearSite_dimiss();
                            }
                        }
                    });
                    GlobalApp.DialogTwo.show();
                } else {

                    // ZoomLevel may rise only while it is below zoomset.size() - 1, so with four
                    // entries the levels run from 0 to 3. page.zoomin receives the raised level.
                    if (GlobalApp.ZoomLevel < GlobalApp.zoomset.size() - 1) {
                        GlobalApp.ZoomLevel++;
                        page.zoomin(GlobalApp.ZoomLevel);

                    } else {
                        GlobalApp.makeshow(MainActivity.this, " 最大了");
                    }

                }
            }
        });
        Button zoomout = findViewById(R.id.ZoomOut);
        zoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GlobalApp.playsoundeffect("didi");
                if (GlobalApp.HearSite) {
                    GlobalApp.DialogTwo = new DialogTwo(MainActivity.this, getString(R.string.hearSite_startStatus), "关闭", new DialogTwo.onMyDialogListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.dialog_positive_bt) {
                                page.hearSite_dimiss();
                            }
                        }
                    });
                    GlobalApp.DialogTwo.show();
                } else {

                    // Zoom out stops at level 0 with a message. Each step hands the lowered level
                    // to page.zoomout.
                    if (GlobalApp.ZoomLevel > 0) {
                        GlobalApp.ZoomLevel--;
                        page.zoomout(GlobalApp.ZoomLevel);
                    } else {
                        GlobalApp.makeshow(MainActivity.this, "最小了");
                    }
                }

            }
        });


        mDrawerLayout = findViewById(R.id.drawerlayout);
        mDrawerList = findViewById(R.id.list_drawerLayout);
        Menu_name = getResources().getStringArray(R.array.menu_main);
        mDrawerList.setAdapter(new ArrayAdapter<>(this, R.layout.list_item_menu, Menu_name));

        // Only the open event is handled, to play the dialog-open sound.
        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                GlobalApp.playsoundeffect("dialogopen");
            }
        });
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions follow the order of R.array.menu_main. Entries 0, 3 and 4 check
                // GlobalApp.NetState on a background thread and post to a Handler, so the
                // resulting activity, dialog or toast is created on the main thread. Entry 2 first
                // probes a web address through goSo_web.
                switch (position) {
                    case 0:
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                if (GlobalApp.NetState) {
                                    Message message = mhandler.obtainMessage(1);
                                    mhandler.sendMessage(message);
                                } else {
                                    Message message = mhandler.obtainMessage(0);
                                    mhandler.sendMessage(message);
                                }

                            }
                        }.start();


                        break;
                    case 1:
                        mDrawerLayout.closeDrawers();
                        Intent intent1 = new Intent(MainActivity.this, MySchoolbag.class);
                        // The parent extra tells MySchoolbag it was opened from this screen.
                        intent1.putExtra("parent", "MainActivity");
                        startActivity(intent1);

                        break;
                    case 2:
                        // goSo_web closes the drawer itself in onPreExecute, so this case has no
                        // closeDrawers call.
                        new goSo_web().execute("https://wap.sogou.com/");


                        break;
                    case 3:

                        new Thread() {
                            @Override
                            public void run() {
                                if (GlobalApp.NetState) {
                                    Message message = handler_EnWeb.obtainMessage(1);
                                    handler_EnWeb.sendMessage(message);
                                } else {
                                    Message message = handler_EnWeb.obtainMessage(0);
                                    handler_EnWeb.sendMessage(message);
                                }
                            }
                        }.start();


                        break;
                    case 4:
                        new Thread() {
                            @Override
                            public void run() {
                                if (GlobalApp.NetState) {
                                    Message message = handler_trans.obtainMessage(1);
                                    handler_trans.sendMessage(message);
                                } else {
                                    Message message = handler_trans.obtainMessage(0);
                                    handler_trans.sendMessage(message);
                                }
                            }
                        }.start();

                        break;
                    case 5:
                        mDrawerLayout.closeDrawers();
                        Intent intent5 = new Intent(MainActivity.this, chat_c.class);
                        startActivity(intent5);
                        break;
                    case 6:
                        mDrawerLayout.closeDrawers();
                        // The drawer closes before startPopGame runs its own checks and shows its
                        // dialog.
                        startPopGame();
                        break;
                    case 7:
                        mDrawerLayout.closeDrawers();
                        Intent intentHelp = new Intent(MainActivity.this, Helper.class);
                        startActivity(intentHelp);
                        break;

                }


            }
        });


        // Both permission checks run on every creation. Each missing permission gets its own
        // explanatory DialogTwo, whose positive button issues the runtime request with request
        // code 0.
        if (!Common.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
            DialogTwo dialog = new DialogTwo(this, "语音聊天 口语练习 游戏及复读机\n1.需要开启录音功能\n点击设置在弹出的对话框中选择允许ALLOW"
                    , "设置", new DialogTwo.onMyDialogListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.dialog_positive_bt) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                    }
                }
            });
            dialog.show();
        }
        if (!Common.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogTwo dialog = new DialogTwo(this, "语音聊天 口语练习 游戏及复读机\n2.需要开启录音存储功能\n点击设置在弹出的对话框中选择允许ALLOW"
                    , "设置", new DialogTwo.onMyDialogListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.dialog_positive_bt) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                }
            });
            dialog.show();
        }

        // launched is set only after all of the setup above has run.
        GlobalApp.playsoundeffect("startsys");
        GlobalApp.launched = true;


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time this activity returns to the foreground, it dismisses the shared waiting
        // dialog if one is set.
        if (GlobalApp.globalWaiting != null) {
            GlobalApp.globalWaiting.dismiss();
        }
        // Then pauses through Common.SYSdelay(520), which runs on the main thread because onResume
        // does.
        Common.SYSdelay(520);
    }


    /**
     * Listens for the RestartMainActivity broadcast and replaces this instance with a new
     * MainActivity. The new onCreate reloads the book from the current preferences and rebuilds
     * the screen.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();

            Intent intentres = new Intent(MainActivity.this, MainActivity.class);
            startActivity(intentres);
        }
    };


    /**
     * Created on the main thread with the default looper, so handleMessage runs there. what 1
     * carries the notice bitmap in obj, and the bitmap goes to whichever notice ImageView was
     * inflated last.
     */
    private Handler handler_notice = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {

                Bitmap notice_bitmap = (Bitmap) msg.obj;
                notice_conent.setImageBitmap(notice_bitmap);
            }
            super.handleMessage(msg);
        }
    };
    /**
     * what 1 closes the drawer and opens Bookstore with parent set to MainActivity. Any other
     * value shows a centred custom toast, using the toast layout and R.string.noneNetwork, and
     * plays the error sound.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                mDrawerLayout.closeDrawers();
                Intent intent = new Intent(MainActivity.this, Bookstore.class);
                intent.putExtra("parent", "MainActivity");
                startActivity(intent);
            } else {
                LayoutInflater inflater = getLayoutInflater();
                View toastRoot = inflater.inflate(R.layout.toast, null);
                Toast toast = new Toast(getApplicationContext());
                toast.setView(toastRoot);
                TextView message = toastRoot.findViewById(R.id.toast_message);
                message.setText(R.string.noneNetwork);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                GlobalApp.playsoundeffect("error");
            }
        }
    };

    /**
     * what 1 shows the Translate dialog, clears FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM on
     * its window and asks for the soft keyboard to be visible. Other values show the same
     * no-network toast as mhandler.
     */
    private Handler handler_trans = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                mDrawerLayout.closeDrawers();
                Dialog dig = new Translate(MainActivity.this);
                dig.show();
                dig.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dig.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            } else {
                LayoutInflater inflater = getLayoutInflater();
                View toastRoot = inflater.inflate(R.layout.toast, null);
                Toast toast = new Toast(getApplicationContext());
                toast.setView(toastRoot);
                TextView message = toastRoot.findViewById(R.id.toast_message);
                message.setText(R.string.noneNetwork);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                GlobalApp.playsoundeffect("error");
            }
        }
    };

    /**
     * Opens Activity_EnWeb on what 1; otherwise GlobalApp.makeshow reports the missing network and
     * an error sound plays.
     */
    private Handler handler_EnWeb = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                mDrawerLayout.closeDrawers();
                Intent intent = new Intent(MainActivity.this, Activity_EnWeb.class);
                startActivity(intent);

            } else {
                GlobalApp.makeshow(MainActivity.this, getString(R.string.noneNetwork));
                GlobalApp.playsoundeffect("error");
            }
        }
    };


    /**
     * True only when WeChat is installed and the installed version supports the SDK's API. The pay
     * window calls this to reject the wechat channel before any order is posted.
     */
    private boolean isWXAppInstalledAndSupported() {
        IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
        boolean sIsWXAppInstalledAndSupported = msgApi.isWXAppInstalled()
                && msgApi.isWXAppSupportAPI();
        return sIsWXAppInstalledAndSupported;
    }

    /**
     * Pairs with the registerReceiver call near the start of onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key does the same as the page_menu button. This branch returns no value of its
        // own, so the event still reaches super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_MENU) {

            if (GlobalApp.HearSite) {
                GlobalApp.DialogTwo = new DialogTwo(this, getString(R.string.hearSite_startStatus), "关闭", new DialogTwo.onMyDialogListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getId() == R.id.dialog_positive_bt) {
                            page.hearSite_dimiss();
                        }
                    }
                });
                GlobalApp.DialogTwo.show();
            } else {
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {

                    mDrawerLayout.closeDrawers();

                } else {

                    mDrawerLayout.openDrawer(Gravity.LEFT);

                }
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            GlobalApp.playsoundeffect("didi");
            // Back first closes an open drawer. Otherwise, a press more than 1000 ms after the
            // last hint shows the hint again and restarts the timer. A press within that time
            // saves the same three preferences as the close button and finishes.
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawers();
                return true;
            } else {
                // Example: the hint appears at time T. A press at T + 800 ms gives 800, which is
                // not above 1000, so the app saves and exits. A press at T + 1500 ms shows the
                // hint again.
                if (System.currentTimeMillis() - mcurrentTime > 1000) {
                    GlobalApp.makeshow(this, "双击退出程序");
                    mcurrentTime = System.currentTimeMillis();
                    return true;
                } else {

                    SharedPreferences userSettings = getSharedPreferences("ABCSetings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = userSettings.edit();
                    editor.putString("savebookFile", GlobalApp.bookdefault);
                    editor.putInt("savepagePosition", GlobalApp.pagePositionDefault);
                    String bookType = "试用";
                    if (GlobalApp.currentBookProperty != null) {
                        bookType = GlobalApp.currentBookProperty.get(0).btype;
                    }
                    editor.putString("saveBookType", bookType);
                    editor.commit();
                    finish();
                    return true;
                }
            }

        }

        return super.onKeyDown(keyCode, event);

    }

    private void CloseDialog() {
        if (GlobalApp.DialogTwo != null && GlobalApp.DialogTwo.isShowing()) {
            return;
        } else {
            GlobalApp.DialogTwo = new DialogTwo(this, getString(R.string.hintExitSystem), new DialogTwo.onMyDialogListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.dialog_positive_bt) {
                        finish();
                    }
                }
            });
            GlobalApp.DialogTwo.show();
        }
    }


    /**
     * Requests a payment on the ALI_APP channel through BCPay, using the order's title, integer
     * fee and order number. The callback first dismisses any shared DialogTwo and clears
     * dialogIsShow. SUCCESS then starts getNetBook with the order's bookID to confirm the
     * purchase. CANCEL and FAIL do nothing, and any other result shows a network message.
     */
    private void goAliPay(final ContentValues contentValues) {
        BCCallback bcCallback = new BCCallback() {
            @Override
            public void done(final BCResult bcResult) {
                final BCPayResult bcPayResult = (BCPayResult) bcResult;
                if (GlobalApp.DialogTwo != null) {
                    GlobalApp.DialogTwo.dismiss();
                }
                GlobalApp.dialogIsShow = false;
                switch (bcPayResult.getResult()) {
                    case "SUCCESS":
                        new getNetBook().execute(contentValues.getAsString("bookID"));
                        break;
                    case "CANCEL":
                    case "FAIL":
                        break;
                    default:
                        GlobalApp.makeshow(MainActivity.this, "网络连不上，请稍后在试");
                        break;
                }
            }
        };
        BCPay.PayParams payParams = new BCPay.PayParams();
        payParams.channelType = BCReqParams.BCChannelTypes.ALI_APP;
        payParams.billTitle = contentValues.getAsString("bookName");
        payParams.billTotalFee = contentValues.getAsInteger("price");
        payParams.billNum = contentValues.getAsString("order");
        // The optional map sent with the bill carries the device serial, the order number under
        // the key "bookID" and the title under "bookNmae".
        Map<String, String> mapOptional = new HashMap<>();
        mapOptional.put("serial", GlobalApp.serial);
        mapOptional.put("bookID", payParams.billNum);
        mapOptional.put("bookNmae", payParams.billTitle);
        payParams.optional = mapOptional;
        //请求启动正式支付
        BCPay.getInstance(this).reqPaymentAsync(payParams, bcCallback);

        GlobalApp.playsoundeffect("dialogopen");
    }

    /**
     * Makes the same request as goAliPay, but on the WX_APP channel. Its callback differs in two
     * ways: CANCEL calls onResume() directly, which dismisses the shared waiting dialog and runs
     * the delay, and results other than SUCCESS, CANCEL and FAIL show no message.
     */
    private void goWeixinPay(final ContentValues contentValues) {
        BCCallback bcCallback = new BCCallback() {
            @Override
            public void done(final BCResult bcResult) {
                final BCPayResult bcPayResult = (BCPayResult) bcResult;
                if (GlobalApp.DialogTwo != null) {
                    GlobalApp.DialogTwo.dismiss();
                }
                GlobalApp.dialogIsShow = false;
                switch (bcPayResult.getResult()) {
                    case "SUCCESS":
                        new getNetBook().execute(contentValues.getAsString("bookID"));
                        break;
                    case "CANCEL":
                        onResume();
                        break;
                    case "FAIL":

                        break;

                }
            }
        };
        BCPay.PayParams payParams = new BCPay.PayParams();
        payParams.channelType = BCReqParams.BCChannelTypes.WX_APP;
        payParams.billTitle = contentValues.getAsString("bookName");
        payParams.billTotalFee = contentValues.getAsInteger("price");
        payParams.billNum = contentValues.getAsString("order");
        Map<String, String> mapOptional = new HashMap<>();
        mapOptional.put("serial", GlobalApp.serial);
        mapOptional.put("bookID", payParams.billNum);
        mapOptional.put("bookNmae", payParams.billTitle);
        payParams.optional = mapOptional;
        //请求启动正式支付
        BCPay.getInstance(this).reqPaymentAsync(payParams, bcCallback);

        GlobalApp.playsoundeffect("dialogopen");
    }

    private void goUNPay(final ContentValues contentValues) {
        BCCallback bcCallback = new BCCallback() {
            @Override
            public void done(final BCResult bcResult) {
                final BCPayResult bcPayResult = (BCPayResult) bcResult;
                if (GlobalApp.DialogTwo != null) {
                    GlobalApp.DialogTwo.dismiss();
                }
                GlobalApp.dialogIsShow = false;
                switch (bcPayResult.getResult()) {
                    case "SUCCESS":
                        new getNetBook().execute(contentValues.getAsString("bookID"));
                        break;
                    case "CANCEL":
                        onResume();
                        break;
                    case "FAIL":
                        break;
                    default:
                        GlobalApp.makeshow(MainActivity.this, "网络连不上，请稍后在试");
                        break;
                }
            }
        };
        BCPay.PayParams payParams = new BCPay.PayParams();
        payParams.channelType = BCReqParams.BCChannelTypes.UN_APP;

        payParams.billTitle = contentValues.getAsString("bookName");
        payParams.billTotalFee = contentValues.getAsInteger("price");
        payParams.billNum = contentValues.getAsString("order");
        Map<String, String> mapOptional = new HashMap<>();
        mapOptional.put("serial", GlobalApp.serial);
        mapOptional.put("bookID", payParams.billNum);
        mapOptional.put("bookNmae", payParams.billTitle);
        payParams.optional = mapOptional;
        //请求启动正式支付
        BCPay.getInstance(this).reqPaymentAsync(payParams, bcCallback);

        GlobalApp.playsoundeffect("dialogopen");
    }

    /**
     * Only results for PopGameID are handled: result code 111 opens the pay window and 112 opens
     * Bookstore. Every result is still passed to super afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PopGameID) {
            if (resultCode == 111) {
                showPayWindows();
            } else if (resultCode == 112) {
                Intent intent = new Intent(MainActivity.this, Bookstore.class);
                startActivity(intent);
            }


        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds and shows the shared PayPopup unless one is already showing or the device is offline.
     * The popup receives the current book's edition, name, press, price, gift and gift quantity.
     * Its listener runs later, when a channel button is tapped, and turns the popup's own
     * parameter map into the order record.
     */
    private void showPayWindows() {
        if (GlobalApp.payWindows != null && GlobalApp.payWindows.isShowing()) {
            return;
        } else if (!GlobalApp.NetState) {
            GlobalApp.makeshow(this, getString(R.string.noneNetwork));
            return;
        }


        ContentValues contentValues_pm = new ContentValues();
        contentValues_pm.put("ABCedition", GlobalApp.currentBookProperty.get(0).ABCedition);
        contentValues_pm.put("bookName", GlobalApp.currentBookProperty.get(0).name);
        contentValues_pm.put("press", GlobalApp.currentBookProperty.get(0).press);
        contentValues_pm.put("price", GlobalApp.currentBookProperty.get(0).price);
        contentValues_pm.put("gift", GlobalApp.currentBookProperty.get(0).gift);
        contentValues_pm.put("giftQty", GlobalApp.currentBookProperty.get(0).giftQty);


        GlobalApp.payWindows = new PayPopup(this, contentValues_pm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                setPayItems = new ContentValues();
                // The order number is the ABCedition followed by the current time in milliseconds.
                // Example: edition "E7" at clock value 123456 gives "E7123456".
                setPayItems.put("order", getPayVaules.getAsString("ABCedition") + System.currentTimeMillis());
                setPayItems.put("bookID", getPayVaules.getAsString("ABCedition"));
                setPayItems.put("bookName", getPayVaules.getAsString("bookName"));
                setPayItems.put("identID", GlobalApp.serial);
                setPayItems.put("price", getPayVaules.getAsInteger("price"));
                setPayItems.put("press", getPayVaules.getAsString("press"));
                setPayItems.put("addition", getPayVaules.getAsString("addition"));
                setPayItems.put("amount", getPayVaules.getAsString("amount"));
                setPayItems.put("gift", getPayVaules.getAsString("gift"));
                setPayItems.put("giftQty", getPayVaules.getAsInteger("giftQty"));
                // memo holds the app version directly followed by the device model.
                setPayItems.put("memo", GlobalApp.app_version + GlobalApp.model);

                GlobalApp.dialogIsShow = false;
                switch (v.getId()) {
                    case R.id.wechat:
                        // If WeChat is missing or unsupported, the tap only shows a hint and
                        // returns before the popup is dismissed, so the pay window stays open.
                        if (!isWXAppInstalledAndSupported()) {
                            GlobalApp.makeshow(MainActivity.this, getString(R.string.NoweixinHint));
                            return;
                        } else {
                            new go_payment().execute("weixin");
                        }

                        break;

                    case R.id.alipay:
                        new go_payment().execute("ali");
                        break;

                }
                // Reached after a channel tap has been handed to go_payment, which posts the order
                // in the background before starting the payment.
                GlobalApp.payWindows.dismiss();
            }
        });
        GlobalApp.payWindows.showAtLocation(mainlayout, Gravity.CENTER, 0, 0);
        // getPayVaules is swapped only after the popup is on screen. It holds the previous popup's
        // mParam object itself, so clearing it here empties that popup's map.
        if (getPayVaules != null) {
            getPayVaules.clear();
            getPayVaules = null;
        }
        // The listener reads this field only when a channel is tapped, which happens after this
        // assignment, so it sees the new popup's values.
        getPayVaules = GlobalApp.payWindows.mParam;
    }


    /**
     * Launches PopGame for the current page. It does nothing while a DialogTwo is showing. It
     * needs the same "英语" booktype with "点读" features as HearSite, plus the network. Qualifying
     * books get a Start/Cancel dialog describing the book and page; other books get the NoENGame
     * DialogOne.
     */
    private void startPopGame() {
        if (GlobalApp.DialogTwo != null && GlobalApp.DialogTwo.isShowing()) {
            return;
        } else if (GlobalApp.currentBookProperty.get(0).booktype.equals("英语") && GlobalApp.currentBookProperty.get(0).features.contains("点读")) {
            if (GlobalApp.NetState) {
                // The displayed page is pagePositionDefault * 2; for example, position 6 reads as
                // page 12. The same doubled number is matched against the page column below.
                String book_int = String.format("泡泡大战 全声控课本游戏 \n读出泡泡中英语或部分英语消除泡泡\n当前课本: %s\n%s\n%s 第%s页"
                        , GlobalApp.currentBookProperty.get(0).btype
                        , GlobalApp.currentBookProperty.get(0).press
                        , GlobalApp.currentBookProperty.get(0).name
                        , String.valueOf(GlobalApp.pagePositionDefault * 2)
                );
                GlobalApp.DialogTwo = new DialogTwo(MainActivity.this, book_int, "Start", "Cancel", new DialogTwo.onMyDialogListener() {
                    @Override
                    public void onClick(View view) {

                        if (view.getId() == R.id.dialog_positive_bt) {
                            ArrayList<String> ss = new ArrayList<>();
                            // res holds the name, the type, the page number, (bookReadStart +
                            // bookAlpha) / 2 and an empty fifth entry. Example: bookReadStart 3
                            // and bookAlpha 7 give 5 in the fourth slot; integer division drops
                            // any half.
                            String res[] = {
                                    GlobalApp.currentBookProperty.get(0).name
                                    , GlobalApp.currentBookProperty.get(0).btype
                                    , String.valueOf(GlobalApp.pagePositionDefault * 2)
                                    , String.valueOf((GlobalApp.bookReadStart + GlobalApp.bookAlpha) / 2)
                                    , ""};
                            Bundle S = new Bundle();
                            // Every row of PageCoordinate goes into the bundle under "Coordinate"
                            // plus its index, not only the rows of the current page. Column 7 is
                            // passed through Common.StringDelPunctuation and written back into the
                            // shared array, so later readers of GlobalApp.PageCoordinate see the
                            // changed text.
                            for (int i = 0; i < GlobalApp.PageCoordinate.length; i++) {
                                GlobalApp.PageCoordinate[i][7] = Common.StringDelPunctuation(GlobalApp.PageCoordinate[i][7]);
                                S.putStringArray("Coordinate" + i, GlobalApp.PageCoordinate[i]);
                                if (GlobalApp.PageCoordinate[i][0].equals(res[2])) {
                                    ss.add(GlobalApp.PageCoordinate[i][7]);
                                }
                            }
                            // The game starts only when more than two rows match the current page
                            // number, counting rows with empty English text. Media playback is
                            // released first through FileUtil.MediaPlayerRelease.
                            if (ss.size() > 2) {
                                FileUtil.MediaPlayerRelease();
                                Intent i = new Intent(MainActivity.this, PopGame.class);
                                i.putExtra("pageTexts", S);
                                i.putExtra("bookInfo", res);
                                i.putExtra("bookIcon", Common.Bitmap2Bytes(GlobalApp.currentBookProperty.get(0).bookIcon));
                                // Started for a result, so onActivityResult can act on the code
                                // PopGame returns.
                                startActivityForResult(i, PopGameID);
                            } else {
                                GlobalApp.makeshow(MainActivity.this, "当前页面无可用数据，请翻到其它页试试");
                            }

                        }
                    }
                });
                GlobalApp.DialogTwo.show();
            } else {
                GlobalApp.makeshow(MainActivity.this, getString(R.string.noneNetwork));
            }


        } else {
            if (GlobalApp.DialogOne != null && GlobalApp.DialogOne.isShowing()) {
                return;
            } else {
                GlobalApp.DialogOne = new DialogOne(MainActivity.this, GlobalApp.currentBookProperty.get(0).name + getString(R.string.NoENGame));
                GlobalApp.DialogOne.show();
            }
        }

    }


    /**
     * Restores reading state from ABCSetings, sets the app's file paths and loads the whole book
     * into GlobalApp.bookstream. The built-in default name is read from assets; any other name is
     * read from the external files directory. It then opens bookFileDB from that stream and, when
     * online, starts checkBook. It throws when the saved file is missing or unreadable, after
     * resetting the saved book to the default.
     */
    private void bookInit(Context context) throws Exception {
        SharedPreferences userSettings = context.getSharedPreferences("ABCSetings", Context.MODE_PRIVATE);
        GlobalApp.bookdefault = userSettings.getString("savebookFile", "DRYiLinEnG103101S.abc");
        // Each saved value falls back to the current GlobalApp value when its key is absent;
        // saveAlpha defaults to 7.
        GlobalApp.pagePositionDefault = userSettings.getInt("savepagePosition", GlobalApp.pagePositionDefault);
        GlobalApp.bookReadStart = userSettings.getInt("savebookReadStart", GlobalApp.bookReadStart);
        GlobalApp.pageStart = userSettings.getInt("savepageStart", GlobalApp.pageStart);
        GlobalApp.systemDefaultPath = context.getFilesDir().getAbsolutePath() + "/";
        GlobalApp.bookAlpha = userSettings.getInt("saveAlpha", 7);
        GlobalApp.zhenban = userSettings.getString("saveStrZhenBan", "正版");
        GlobalApp.Shiyong = userSettings.getString("Shiyong", "试用");
        GlobalApp.localPath = context.getExternalFilesDir(null).getAbsolutePath() + "/";
        GlobalApp.ExternalPath = GlobalApp.localPath;
        // The default book always restarts at systempagePositionDefault, overriding any saved
        // page.
        if (GlobalApp.bookdefault.equals("DRYiLinEnG103101S.abc")) {
            GlobalApp.bookdefault = "DRYiLinEnG103101S.abc";
            GlobalApp.pagePositionDefault = GlobalApp.systempagePositionDefault;
            GlobalApp.bookstream = context.getAssets().open(GlobalApp.bookdefault);
        } else {
            try {
                File fileName = new File(GlobalApp.localPath + GlobalApp.bookdefault);
                // A missing file shows a message and throws. The catch below turns that into a
                // reset of the saved book, page and type before rethrowing, so the next start
                // opens the default book.
                if (!fileName.exists()) {
                    GlobalApp.makeshow(context, "访问的文件不存在");
                    throw new Exception();
                }

                // The buffer is sized to the file length and filled by reads of up to 20 KB.
                // Example: a 50 KB file takes reads of 20, 20 and 10 KB. array() then returns the
                // whole backing array for the stream.
                ByteBuffer buffer = ByteBuffer.allocate((int) fileName.length());
                FileInputStream fis = new FileInputStream(fileName);
                byte[] bytes = new byte[1024 * 20];
                int len;
                while ((len = fis.read(bytes)) != -1) {
                    buffer.put(bytes, 0, len);
                }
                GlobalApp.bookstream = new ByteArrayInputStream(buffer.array());
                fis.close();
                buffer.clear();
            } catch (Exception e) {
                SharedPreferences.Editor editor = userSettings.edit();
                editor.putString("savebookFile", "DRYiLinEnG103101S.abc");
                editor.putInt("savepagePosition", GlobalApp.systempagePositionDefault);
                String bookType = "试用";
                if (GlobalApp.currentBookProperty != null) {
                    bookType = GlobalApp.currentBookProperty.get(0).btype;
                }
                editor.putString("saveBookType", bookType);
                editor.commit();
                throw new Exception(e);
            }
        }

        GlobalApp.defaultContext = context;
        GlobalApp.assetManager = context.getAssets();
        // The status bar height comes from getStatusBarHeight on the GlobalApp application object.
        GlobalApp.sysTitleHeight = ((GlobalApp) getApplication()).getStatusBarHeight(context);
        // Must come after bookstream is set; loadBookStream and loadPagefile both depend on this
        // database.
        bookFileDB = new ABCSqliteHelper().getbookStreamDB(this, GlobalApp.bookstream);
        if (GlobalApp.NetState) {
            // Only the online path syncs the local book record, keyed by the file name without its
            // extension. checkBook runs in the background and its result is not awaited.
            new checkBook().execute(Common.getFileNameNoEx(GlobalApp.bookdefault));
        }

    }


    /**
     * Extracts the book's embedded "book.db" entry to a temporary file in the cache directory. It
     * reads every row of that database's mark table, ordered by page, into
     * GlobalApp.PageCoordinate as strings and returns the same array. Null columns become empty
     * strings.
     */
    private String[][] loadBookStream(Context context) throws Exception {
        int n = 0;
        bookInit(context);
        Cursor cursor = null;
        int[] arrayCursor = new int[2];
        SQLiteDatabase db = null;
        // A temporary file is used because SQLiteDatabase.openOrCreateDatabase opens a file, not a
        // byte array. The file is deleted after the query.
        File file = File.createTempFile("kurchina", ".db",
                context.getCacheDir());
        file.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(file);

        // FileUtil.getStreamfileByte uses bookFileDB to pull the "book.db" entry out of the book
        // stream.
        byte[] tempbyt = FileUtil.getStreamfileByte(GlobalApp.bookstream, bookFileDB, "book.db");
        fos.write(tempbyt, 0, tempbyt.length);
        fos.close();
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
        String sql = "select * from mark order by page"; //拼装sql语句
        cursor = db.rawQuery(sql, null);
        // arrayCursor holds the row count and then the column count; after both increments, n - 2
        // and n - 1 read them back.
        arrayCursor[n++] = cursor.getCount();
        arrayCursor[n++] = cursor.getColumnCount();
        // The array is sized by the table's column count, while the loop writes fixed indices 0 to
        // 8: page, site, left, top, right, bottom, soundmark, eng and chn.
        GlobalApp.PageCoordinate = new String[arrayCursor[n - 2]][arrayCursor[n - 1]];
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            if (cursor.getString(cursor.getColumnIndex("page")) == null) {
                GlobalApp.PageCoordinate[i][0] = "";
            } else {
                GlobalApp.PageCoordinate[i][0] = (cursor.getString(cursor.getColumnIndex("page")));
            }

            if (cursor.getString(cursor.getColumnIndex("site")) == null) {
                GlobalApp.PageCoordinate[i][1] = "";
            } else {
                GlobalApp.PageCoordinate[i][1] = (cursor.getString(cursor.getColumnIndex("site")));
            }

            if (cursor.getString(cursor.getColumnIndex("left")) == null) {
                GlobalApp.PageCoordinate[i][2] = "";
            } else {
                GlobalApp.PageCoordinate[i][2] = (cursor.getString(cursor.getColumnIndex("left")));
            }

            if (cursor.getString(cursor.getColumnIndex("top")) == null) {
                GlobalApp.PageCoordinate[i][3] = "";
            } else {
                GlobalApp.PageCoordinate[i][3] = (cursor.getString(cursor.getColumnIndex("top")));
            }

            if (cursor.getString(cursor.getColumnIndex("right")) == null) {
                GlobalApp.PageCoordinate[i][4] = "";
            } else {
                GlobalApp.PageCoordinate[i][4] = (cursor.getString(cursor.getColumnIndex("right")));
            }

            if (cursor.getString(cursor.getColumnIndex("bottom")) == null) {
                GlobalApp.PageCoordinate[i][5] = "";
            } else {
                GlobalApp.PageCoordinate[i][5] = (cursor.getString(cursor.getColumnIndex("bottom")));
            }

            if (cursor.getString(cursor.getColumnIndex("soundmark")) == null) {
                GlobalApp.PageCoordinate[i][6] = "";
            } else {
                GlobalApp.PageCoordinate[i][6] = (cursor.getString(cursor.getColumnIndex("soundmark")));
            }
            if (cursor.getString(cursor.getColumnIndex("eng")) == null) {
                GlobalApp.PageCoordinate[i][7] = "";
            } else {
                GlobalApp.PageCoordinate[i][7] = (cursor.getString(cursor.getColumnIndex("eng")));
            }
            if (cursor.getString(cursor.getColumnIndex("chn")) == null) {
                GlobalApp.PageCoordinate[i][8] = "";
            } else {
                GlobalApp.PageCoordinate[i][8] = (cursor.getString(cursor.getColumnIndex("chn")));
            }

        }
        // The cursor and database are closed before the temporary file is deleted.
        cursor.close();
        db.close();
        file.delete();
        return GlobalApp.PageCoordinate;
    }

    /**
     * Builds the page-image and sound index lists from the table rows. Each distinct page tag is
     * looked up as tag + ".jpg", and each distinct non-empty soundmark is looked up as it is.
     * Entries whose length comes back null are dropped. Returns true when at least one page image
     * was found.
     */
    private boolean loadPagefile(String[][] strings) {
        GlobalApp.pageName = new ArrayList<>();
        GlobalApp.soundName = new ArrayList<>();
        GlobalApp.onlyPageName = new HashSet<>();
        GlobalApp.onlySoundName = new HashSet<>();
        for (int i = 0; i < strings.length; i++) {
            // A tag is added to onlyPageName only after its image is found. Example: rows for
            // pages "4", "4", "5", "5" with only "4.jpg" present give one page entry, one lookup
            // for "4" and two lookups for "5".
            if (!GlobalApp.onlyPageName.contains(strings[i][0])) {
                Bookfile file = new Bookfile();
                file.tag = strings[i][0];
                Integer[] f2f3 = FileUtil.getFilef2f3(bookFileDB, file.tag + ".jpg");
                // getFilef2f3 returns the offset in slot 0 and the length in slot 1; a null length
                // skips the entry.
                if (f2f3[1] != null) {
                    file.offset = f2f3[0];
                    file.length = f2f3[1];
                    GlobalApp.pageName.add(file);
                    GlobalApp.onlyPageName.add(file.tag);
                }
            }

            if (strings[i][6] != null && strings[i][6].length() > 0) {
                if (!GlobalApp.onlySoundName.contains(strings[i][6])) {
                    Bookfile file = new Bookfile();
                    file.tag = strings[i][6];
                    Integer[] f2f3 = FileUtil.getFilef2f3(bookFileDB, file.tag);
                    if (f2f3[1] != null) {
                        file.offset = f2f3[0];
                        file.length = f2f3[1];
                        GlobalApp.soundName.add(file);
                        GlobalApp.onlySoundName.add(file.tag);
                    }
                }
            }

        }
        // Only page images decide the result; the sound list may be empty.
        return GlobalApp.onlyPageName != null && GlobalApp.onlyPageName.size() > 0;
    }

    /**
     * In the background, queries books/Getbook with this device serial and the book name. When a
     * record comes back, it stores that record's file and payed flag locally through
     * ABCSqliteHelper.updateLocalBook.
     */
    class checkBook extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            String res = "0";
            try {
                WSHelper wsHelper = new WSHelper();
                List<BookMould> bookMoulds = wsHelper.getAPIBook("books/Getbook", GlobalApp.serial, strings[0]);
                if (bookMoulds != null && bookMoulds.size() > 0) {
                    ABCSqliteHelper.updateLocalBook(bookMoulds.get(0).file, bookMoulds.get(0).payed);
                }
            } catch (Exception e) {
            }


            // Returns "0" in every case; the local record update is its only effect, and
            // exceptions are dropped.
            return res;
        }
    }

    /**
     * Posts setPayItems to the orders endpoint. When postWebApi returns a positive value, it
     * starts the payment for the channel named in strings[0]; otherwise nothing further happens.
     */
    class go_payment extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            if (WSHelper.postWebApi("orders", setPayItems) > 0) {
                switch (strings[0]) {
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


    /**
     * Checks whether the given address answers with HTTP 200 within a 3000 ms connect timeout. It
     * returns the address on success and "NO" otherwise, including on any exception. Back on the
     * main thread it either reports no network or opens Activity_SoWeb.
     */
    class goSo_web extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            mDrawerLayout.closeDrawers();
        }

        @Override
        protected String doInBackground(String... strings) {
            String res_output = "NO";
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setConnectTimeout(3000);
                conn.connect();
                int statusCode = conn.getResponseCode();
                conn.disconnect();
                if (statusCode == 200) {
                    res_output = strings[0];
                } else {
                    res_output = "NO";
                }
            } catch (Exception e) {
            }
            return res_output;
        }

        @Override
        protected void onPostExecute(String s) {
            // Only the "NO" marker is tested, and the checked address is not passed to
            // Activity_SoWeb.
            if (s.equals("NO")) {
                GlobalApp.makeshow(MainActivity.this, getString(R.string.noneNetwork));
            } else {
                Intent intent = new Intent(MainActivity.this, Activity_SoWeb.class);
                startActivity(intent);
            }

        }
    }

    /**
     * Re-reads the book record after a successful payment. The result is "1" only when the list is
     * non-empty, the first record is payed and updateLocalBook returns a value above 0. Anything
     * else gives "0", including a null list, whose exception is caught.
     */
    class getNetBook extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            String res = "0";
            try {
                List<BookMould> bookmd = wsHelper.getAPIBook("books/Getbook", GlobalApp.serial, strings[0]);

                if (bookmd.size() > 0) {
                    if (bookmd.get(0).payed) {
                        if (ABCSqliteHelper.updateLocalBook(bookmd.get(0).file, bookmd.get(0).payed) > 0) {
                            res = "1";
                        }
                    }

                }
            } catch (Exception e) {
                return res;
            }
            return res;
        }

        @Override
        protected void onPostExecute(String s) {
            // On "1" the in-memory property and the type label switch to the zhenban value and the
            // purchase button is hidden. The saved preferences pick up the new type the next time
            // the user closes the screen or exits with back.
            if (s.equals("1")) {
                GlobalApp.makeshow(MainActivity.this, getString(R.string.payedThanks));
                GlobalApp.currentBookProperty.get(0).btype = GlobalApp.zhenban;
                book_type.setText(GlobalApp.zhenban);
                button_payBook.setVisibility(View.INVISIBLE);
            }

        }
    }
}
