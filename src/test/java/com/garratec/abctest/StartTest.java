/*
 * Starts the app through Robolectric on a landscape tablet and checks what a start, an exit and a
 * crash leave behind: the database file, the sounds, the music, the first dialog, the saved
 * settings and the error records. The db and feedbackRows helpers read the app's SQLite file
 * directly. The error-record test uses them to watch rows being written at exit and removed after
 * the next start posts them to the server object that Host.device() returns. Each test calls
 * Host.device() before anything else. The network test passes shadowed connectivity states
 * straight to Broadcast_NetState.
 */
package com.garratec.abctest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.TextView;

import com.garratec.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/** The start screen, error records and the network state. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class StartTest {
    /**
     * Opens a new read-write handle on each call, and callers close it with try-with-resources, so
     * no handle stays open between checks.
     */
    static SQLiteDatabase db() {
        return SQLiteDatabase.openDatabase(GlobalApp.systemDefaultPath + "database/ABClite", null, SQLiteDatabase.OPEN_READWRITE);
    }

    static int feedbackRows(String type) {
        // The cursor and the database are both closed before the count returns, so calling this
        // repeatedly inside Host.waitFor reopens the file on every check.
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("select * from Feedback where type=?", new String[]{type})) {
            return c.getCount();
        }
    }

    @Test
    public void startLoadsEverythingAndDoubleBackSavesAndExits() throws Exception {
        Host.device();
        Loading a = Host.start();
        assertTrue(new File(a.getFilesDir(), "database/ABClite").exists());
        // Fifteen sounds are loaded into the map at start.
        assertEquals(15, GlobalApp.soundpoolmap.size());
        assertTrue("background music", GlobalApp.mediaPlayer.isPlaying());
        assertTrue(GlobalApp.DialogOne.isShowing());
        // The negative button's label counts starts: it reads 1/2 on the first start here and must
        // read 2/2 after the restart below.
        assertEquals("关闭(1/2)", ((TextView) GlobalApp.DialogOne.findViewById(R.id.dialog_negetive_bt)).getText().toString());
        // Index 0 is the first broadcast recorded since setup, and it must be addressed to the
        // network-state receiver.
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Broadcast_NetState.class.getName(), check.getComponent().getClassName());

        // The first back press only shows a toast, and the second must make the app exit, which
        // Host.exits reports as true.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("双击退出程序", Host.lastToast());
        assertTrue(Host.exits(() -> a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
        SharedPreferences pref = a.getSharedPreferences("ABCSetings", Context.MODE_PRIVATE);
        // Exiting saves a start count of 1 after one start and the book that was open, here the
        // bundled default.
        assertEquals(1, pref.getInt("saveMainActivity_start_count", 0));
        assertEquals("DRYiLinEnG103101S.abc", pref.getString("savebookFile", null));

        // A second start reads the saved count, which is why the dialog's label advances.
        Host.start();
        assertEquals("关闭(2/2)", ((TextView) GlobalApp.DialogOne.findViewById(R.id.dialog_negetive_bt)).getText().toString());
    }

    @Test
    public void errorRecordsArePostedAtTheNextStart() throws Exception {
        StubServer server = Host.device();
        Host.start();
        // Stores a File record, as for a lost page image, before forcing a crash.
        Common.saveBug("page file lost in getFilef2f3 99.jpg", "File");
        // A crash sent to the app's handler must end the app and add exactly one SYSQUIT row next
        // to the File row.
        assertTrue(Host.exits(() -> Host.appCrashHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("it's broken"))));
        assertEquals(1, feedbackRows("SYSQUIT"));

        Host.start();
        // Only the next start posts the stored records, and the server must receive both, the File
        // record first.
        Host.waitFor(() -> server.feedback.size() == 2);
        assertEquals("File", server.feedback.get(0).get("type"));
        assertEquals("page file lost in getFilef2f3 99.jpg", server.feedback.get(0).get("context"));
        // The apostrophe in the crash message arrives as a space, so the check looks for "it s
        // broken".
        assertTrue(server.feedback.get(1).get("context").contains("it s broken"));
        // After posting, the rows of both types are removed.
        Host.waitFor(() -> feedbackRows("SYSQUIT") + feedbackRows("File") == 0);
    }

    @Test
    public void networkStateFollowsConnectivityAndTheServer() throws Exception {
        Host.device();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are reported disconnected, so no network is available at all.
        NetworkInfo wifiOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobileOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOff);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileOff);
        // The receiver is called directly with an empty intent, so only the connectivity manager's
        // state decides the outcome.
        new Broadcast_NetState().onReceive(app, new Intent());
        Host.waitFor(() -> !GlobalApp.NetState);
        assertEquals(app.getString(R.string.NetState_false), Host.lastToast());

        NetworkInfo wifiOn = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Reconnecting Wi-Fi alone must make NetState true and show the matching toast.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOn);
        new Broadcast_NetState().onReceive(app, new Intent());
        Host.waitFor(() -> GlobalApp.NetState);
        assertEquals(app.getString(R.string.NetState_true), Host.lastToast());
    }
}
