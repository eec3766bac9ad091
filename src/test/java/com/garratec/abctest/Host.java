/*
 * Stands in for the device and the user around the app under Robolectric. device() must run first
 * in each test. It resets GlobalApp's static state, records uncaught exceptions instead of
 * crashing, fakes the device id, permissions and media playback, uses up download id 0, and starts
 * the stub server that the app's network calls reach. The other helpers then act for the user and
 * the system: launching and following activities, reading toasts and popups, pumping the main
 * looper with waitFor, and completing queued downloads. The downloaded set is shared by device()
 * and finishDownloads so that each request is fetched once.
 */
package com.garratec.abctest;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garratec.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** The device's and the user's part around the app under Robolectric. */
public class Host {
    /**
     * Written as the ANDROID_ID, so the server-side identID in orders can be compared against it.
     */
    public static final String DEVICE = "TESTDEVICE01";
    /** The app's own crash handler; while a test runs, uncaught exceptions are only recorded. */
    public static Thread.UncaughtExceptionHandler appCrashHandler;
    /**
     * Download ids already handled; finishDownloads skips any id whose add returns false.
     */
    private static final java.util.Set<Long> downloaded = new java.util.HashSet<>();
    /**
     * A copy-on-write list, because background threads can add to it while waitFor reads it.
     */
    public static final java.util.List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** A device as users have it: an id, granted microphone, media that plays, the server up. */
    public static StubServer device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Kept before the default handler is replaced, so the app's own handler stays reachable.
        appCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        uncaught.clear();
        // An exception on any thread is stored instead of ending the run; waitFor reports these on
        // timeout.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every media source reports a 1000 ms duration and no preparation delay, so any player
        // can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // GlobalApp fields are static and survive from one test to the next in the same process,
        // so each one the tests depend on is set back here.
        GlobalApp.NetState = true;
        GlobalApp.DownLoadIDforBook = -1;
        GlobalApp.listFilter = "";
        GlobalApp.listposition = 0;
        GlobalApp.currentBookProperty = null;
        GlobalApp.launched = false;
        GlobalApp.HearSite = false;
        GlobalApp.ZoomLevel = 0;
        GlobalApp.payWindows = null;
        GlobalApp.DialogOne = null;
        GlobalApp.DialogTwo = null;
        GlobalApp.pagePositionDefault = 2;
        GlobalApp.bookReadStart = 6;
        GlobalApp.pageStart = 2;
        // Robolectric numbers downloads from 0, a device from 1: id 0 goes to a finished download
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        downloaded.clear();
        // The dummy request takes id 0 and is recorded as handled, so finishDownloads never tries
        // to fetch it.
        downloaded.add(dm.enqueue(new DownloadManager.Request(android.net.Uri.parse("http://127.0.0.1/"))));
        StubServer server = StubServer.start();
        // Cleared so that each test sees only the payments, orders and feedback it causes itself.
        server.paid.clear();
        server.orders.clear();
        server.feedback.clear();
        return server;
    }

    /** Runs code that ends the process, stopping it at System.exit; true when it tried to exit. */
    @SuppressWarnings("removal")
    public static boolean exits(Runnable code) {
        SecurityManager before = System.getSecurityManager();
        // Every permission check passes except exit, which throws before the process can stop.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            code.run();
            return false;
        } catch (SecurityException e) {
            // Any SecurityException thrown by code counts here, not only the one raised by the
            // exit check.
            return true;
        } finally {
            // Restored even when code throws something else, so later code runs without the exit
            // block.
            System.setSecurityManager(before);
        }
    }

    /** The launcher activity, started the way the home screen does. */
    public static Loading start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The intent from the package manager carries the launcher action and category, and
        // setup() takes the activity through create, start and resume.
        return (Loading) Robolectric.buildActivity(Loading.class, launch).setup().get();
    }

    /** Runs the main looper until cond holds, while background work goes on; ten seconds at most. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        do {
            // Runs the tasks posted to the main thread; background threads make progress during
            // the 20 ms sleeps between checks.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after idling, so waitFor(() -> true) just drains the main
            // looper once.
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        // Recorded uncaught exceptions are added to the message, so a crash in background work
        // shows up in the failure.
        throw new AssertionError("timed out waiting" + (uncaught.isEmpty() ? "" : "; uncaught: " + uncaught));
    }

    /** The activity that the given one started last, created and shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so a second call gives the
        // activity started after that one, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity started");
        try {
            // The class named in the intent's component is built with that same intent, so its
            // extras reach onCreate.
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static android.widget.PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    public static String lastToast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        // A toast without a custom view falls back to its plain text; a custom view must contain
        // R.id.toast_message.
        if (t.getView() == null) return ShadowToast.getTextOfLatestToast();
        return ((TextView) t.getView().findViewById(R.id.toast_message)).getText().toString();
    }

    /** What the download service does: fetches each queued file into its destination, then says so. */
    public static void finishDownloads(Context context) throws Exception {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        // Ids are taken to run from 0 up to the request count, following Robolectric's numbering.
        for (long id = 0; id < sdm.getRequestCount(); id++) {
            DownloadManager.Request request = sdm.getRequest(id);
            ShadowDownloadManager.ShadowRequest r = shadowOf(request);
            // add fails for id 0 from device() and for ids handled in earlier calls, so repeated
            // calls fetch only new requests.
            if (!downloaded.add(id)) continue;
            File to = new File(r.getDestination().getPath());
            to.getParentFile().mkdirs();
            long size = 0;
            // The request's URL is opened from the test process itself, so it has to point
            // somewhere reachable, such as the stub server.
            try (InputStream in = new URL(r.getUri().toString()).openStream(); FileOutputStream out = new FileOutputStream(to)) {
                byte[] buf = new byte[8192];
                // The loop stops when read returns 0 or -1; size adds up the bytes written, for
                // example 8192 plus 1808 gives 10000.
                for (int n; (n = in.read(buf)) > 0; size += n) out.write(buf, 0, n);
            }
            // Total and so-far sizes are equal and the status is set to successful, so a later
            // query sees a finished download.
            r.setTotalSize(size);
            r.setBytesSoFar(size);
            r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // Restricted to the app's package, the broadcast reaches the app's receiver as the
            // system's completion notice would.
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(context.getPackageName()));
        }
    }

    /** Every text on screen, in layout order. */
    public static void texts(View v, StringBuilder out) {
        // An invisible or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
