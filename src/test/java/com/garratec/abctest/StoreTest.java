/*
 * Drives the bookstore against the server object from Host.device(). It covers the book list, the
 * grade and paid filters, the label and button shown on each row, downloads through the shadowed
 * DownloadManager, and opening books in the reader. It also covers the schoolbag, the paid state
 * fetched when a book opens, and the Test screen's zip download. openStore, row and download form
 * the shared path: a store is opened from Loading, its list adapter is awaited, a row view is
 * built for one file, and a download is confirmed, finished and followed until the store starts
 * itself again. A download in progress shows in localbooks.tagID, which holds the download id
 * while it runs and 0 once it is done.
 */
package com.garratec.abctest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garratec.abctest.WebService.BookMould;
import com.garratec.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** The bookstore, downloads, opening another book, the schoolbag, the paid state and the test screen. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class StoreTest {
    static Bookstore openStore(Loading loading) {
        // The tile starts a Bookstore whose adapter is set only after the books arrive, so the
        // helper waits for it before returning.
        loading.findViewById(R.id.loading_bookStore).performClick();
        Bookstore store = Host.next(loading);
        Host.waitFor(() -> list(store).getAdapter() != null);
        return store;
    }

    static ListView list(Bookstore store) {
        return store.findViewById(R.id.BookList);
    }

    /** The row of the book with that file, as the list shows it. */
    static View row(Bookstore store, String file) {
        ListView list = list(store);
        // Builds a new view for the matching position through the adapter, so the row reflects the
        // global state at the moment of the call, such as a download set up just before.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((BookMould) list.getAdapter().getItem(i)).file.equals(file)) return list.getAdapter().getView(i, null, list);
        }
        // A missing book fails the test instead of returning null, so callers can chain
        // findViewById on the result.
        throw new AssertionError("no row for " + file);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int tagID(String file) {
        try (SQLiteDatabase db = StartTest.db(); Cursor c = db.rawQuery("select tagID from localbooks where file=?", new String[]{file})) {
            // Returns -1 when the book has no row, which tells a deleted book apart from a
            // finished download (0).
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** Downloads the book through the given row button, as far as the store reopening. */
    static Bookstore download(Bookstore store, String file, int button) throws Exception {
        // Clicks the given row button, then confirms the latest dialog it raised.
        row(store, file).findViewById(button).performClick();
        GlobalApp.DialogTwo = null;
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.dialog_positive_bt).performClick();
        // The confirmed download's id must be positive, and the book's tagID must hold the same id
        // until the download completes.
        long id = GlobalApp.DownLoadIDforBook;
        assertTrue(id > 0);
        Host.waitFor(() -> tagID(file) == id);
        // Completing the pending requests makes the store start an activity, which is the reopened
        // store.
        Host.finishDownloads(store);
        Host.waitFor(() -> shadowOf(store).peekNextStartedActivity() != null);
        // Once complete, tagID is back to 0 and the file exists under localPath.
        assertEquals(0, tagID(file));
        assertTrue(new File(GlobalApp.localPath + file).exists());
        Bookstore again = Host.next(store);
        Host.waitFor(() -> list(again).getAdapter() != null);
        return again;
    }

    @Test
    public void theStoreListsTheServersBooksWithIconsAndFilters() throws Exception {
        StubServer server = Host.device();
        // The paid key is the device id, a slash and the file name without its extension, so this
        // marks only YLEN5A as paid.
        server.paid.add(Host.DEVICE + "/YLEN5A");
        Bookstore store = openStore(Host.start());
        // The server lists three books in all.
        assertEquals(3, list(store).getAdapter().getCount());
        View row = row(store, "YLEN4A.abc");
        android.widget.ImageView icon = row.findViewById(R.id.bookstorelist_image);
        Host.waitFor(() -> icon.getDrawable() != null);

        ListView grades = store.findViewById(R.id.list_bookStoreGrade);
        // Grade position 3 must narrow the list to the single YLEN4A book.
        grades.performItemClick(null, 3, 3);
        Host.waitFor(() -> list(store).getAdapter().getCount() == 1);
        assertEquals("YLEN4A.abc", ((BookMould) list(store).getAdapter().getItem(0)).file);

        // Grade position 0 matches no book, so the list must keep its single entry. The check
        // waits half a second because there is no change to wait for.
        grades.performItemClick(null, 0, 0);
        long asked = System.currentTimeMillis();
        Host.waitFor(() -> System.currentTimeMillis() > asked + 500);
        assertEquals("no first-grade book keeps the list", 1, list(store).getAdapter().getCount());

        // The my-book button shows only paid books, and YLEN5A is the only one paid here.
        store.findViewById(R.id.bookStore_mybook).performClick();
        Host.waitFor(() -> ((BookMould) list(store).getAdapter().getItem(0)).file.equals("YLEN5A.abc"));
        assertEquals(1, list(store).getAdapter().getCount());

        // The notice button opens a popup whose image loads later, hence the wait.
        store.findViewById(R.id.notice).performClick();
        android.widget.ImageView notice = Host.popup().getContentView().findViewById(R.id.notice);
        Host.waitFor(() -> notice.getDrawable() != null);
    }

    @Test
    public void rowsShowPriceTrialPayedLocalAndDownloadingStates() throws Exception {
        StubServer server = Host.device();
        // Paying for the bundled book gives its row the paid label while the original price of
        // 25.0 stays beside it.
        server.paid.add(Host.DEVICE + "/DRYiLinEnG103101S");
        Loading loading = Host.start();
        // An empty file plus a localbooks row of type 试用 with tagID 0 makes YLEN5A look like a
        // finished trial download.
        new File(GlobalApp.localPath + "YLEN5A.abc").createNewFile();
        try (SQLiteDatabase db = StartTest.db()) {
            db.execSQL("insert into localbooks(name,file,btype,tagID) values(?,?,?,?)", new Object[]{"五年级", "YLEN5A.abc", "试用", 0});
        }
        Bookstore store = openStore(loading);
        Context c = store;
        // A free book that is not local shows the free-try label and a download button, and its
        // trial button is hidden.
        View free = row(store, "YLEN4A.abc");
        assertEquals(c.getString(R.string.freeTry), text(free, R.id.bookstorelist_price));
        assertEquals(c.getString(R.string.download), text(free, R.id.bookstorelist_downloadButton));
        assertEquals(View.INVISIBLE, free.findViewById(R.id.bookStore_bookTrial).getVisibility());
        View payed = row(store, "DRYiLinEnG103101S.abc");
        assertEquals(c.getString(R.string.payed), text(payed, R.id.bookstorelist_price));
        assertEquals(c.getString(R.string.download), text(payed, R.id.bookstorelist_downloadButton));
        assertEquals("25.0", text(payed, R.id.bookstorelist_originalprice));
        // A local trial book shows its price of 20.0, an open button and a trial-open button.
        View local = row(store, "YLEN5A.abc");
        assertEquals("20.0", text(local, R.id.bookstorelist_price));
        assertEquals(c.getString(R.string.storeBookOpen), text(local, R.id.bookstorelist_downloadButton));
        assertEquals(c.getString(R.string.bookTrialOpen), text(local, R.id.bookStore_bookTrial));

        // With a positive id and the YLEN4A file set, the rebuilt YLEN4A row shows its progress
        // bar, and a click to start a second download only shows a toast.
        GlobalApp.DownLoadIDforBook = 7;
        GlobalApp.DownLoadListItem = "YLEN4A.abc";
        assertEquals(View.VISIBLE, row(store, "YLEN4A.abc").findViewById(R.id.bookStore_dlProgress).getVisibility());
        row(store, "DRYiLinEnG103101S.abc").findViewById(R.id.bookstorelist_downloadButton).performClick();
        assertEquals("有课本正在下载", Host.lastToast());
    }

    @Test
    public void theStoreNeedsTheNetworkAndADeviceId() throws Exception {
        Host.device();
        Loading loading = Host.start();
        // With NetState false the tile only shows a toast. It is set back to true before the store
        // opens.
        GlobalApp.NetState = false;
        loading.findViewById(R.id.loading_bookStore).performClick();
        assertEquals(loading.getString(R.string.noneNetwork), Host.lastToast());
        GlobalApp.NetState = true;
        Bookstore store = openStore(loading);
        // Without a serial, the download button opens a popup asking for the device id.
        GlobalApp.serial = null;
        row(store, "YLEN4A.abc").findViewById(R.id.bookstorelist_downloadButton).performClick();
        assertEquals(store.getString(R.string.noIdentID), ((TextView) Host.popup().getContentView().findViewById(R.id.dialog_message)).getText().toString());
    }

    @Test
    public void aFreeBookDownloadsAndOpensFromTheStore() throws Exception {
        Host.device();
        Loading loading = Host.start();
        // The store that download() returns is the reopened one, so the row is read fresh from it.
        Bookstore store = download(openStore(loading), "YLEN4A.abc", R.id.bookstorelist_downloadButton);
        View row = row(store, "YLEN4A.abc");
        assertEquals(store.getString(R.string.storeBookOpen), text(row, R.id.bookstorelist_downloadButton));
        // Once the book is local the same button opens the reader on it, at page position 3, with
        // the left page's colour near 0x81d4fa.
        row.findViewById(R.id.bookstorelist_downloadButton).performClick();
        MainActivity reader = Host.next(store);
        assertEquals("YLEN4A.abc", GlobalApp.bookdefault);
        assertEquals(3, PageWidget.currentPosition);
        assertTrue(ReaderTest.near(ReaderTest.pageColour(reader, R.id.item_layout_leftImage), 0x81d4fa));
    }

    @Test
    public void aClosedStoreStopsPollingAndAFailedDownloadEnds() throws Exception {
        Host.device();
        Loading loading = Host.start();
        loading.findViewById(R.id.loading_bookStore).performClick();
        // The store is built through its own controller so it can be paused, stopped and destroyed
        // while the download is pending.
        org.robolectric.android.controller.ActivityController<Bookstore> first = Robolectric.buildActivity(Bookstore.class, shadowOf(loading).getNextStartedActivity()).setup();
        Bookstore store = first.get();
        Host.waitFor(() -> list(store).getAdapter() != null);
        row(store, "YLEN4A.abc").findViewById(R.id.bookstorelist_downloadButton).performClick();
        GlobalApp.DialogTwo = null;
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_bt).performClick();
        store.findViewById(R.id.title_close_btn).performClick();
        first.pause().stop().destroy();
        // The download finishes only after the store is gone. Four seconds later that store must
        // still have started nothing.
        Host.finishDownloads(store);
        long done = System.currentTimeMillis();
        Host.waitFor(() -> System.currentTimeMillis() > done + 4000);
        assertNull("a closed store restarts nothing", shadowOf(store).peekNextStartedActivity());
        // A newly opened store must still notice the completed download and start itself again.
        Bookstore again = openStore(loading);
        Host.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);

        Bookstore third = Host.next(again);
        Host.waitFor(() -> list(third).getAdapter() != null);
        row(third, "YLEN5A.abc").findViewById(R.id.bookStore_bookTrial).performClick();
        GlobalApp.DialogTwo = null;
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_bt).performClick();
        DownloadManager dm = (DownloadManager) third.getSystemService(Context.DOWNLOAD_SERVICE);
        // The trial download of YLEN5A is marked failed in the shadow DownloadManager.
        shadowOf(shadowOf(dm).getRequest(GlobalApp.DownLoadIDforBook)).setStatus(DownloadManager.STATUS_FAILED);
        Host.waitFor(() -> shadowOf(third).peekNextStartedActivity() != null);
        // A failure also makes the store start itself again, and it resets DownLoadIDforBook to
        // -1.
        assertEquals(-1, GlobalApp.DownLoadIDforBook);
    }

    @Test
    public void aTrialDownloadsAndTheReaderSwitchesToIt() throws Exception {
        Host.device();
        Loading loading = Host.start();
        Bookstore store = download(openStore(loading), "YLEN5A.abc", R.id.bookStore_bookTrial);
        // The trial download is recorded in localbooks with type 试用.
        try (SQLiteDatabase db = StartTest.db(); Cursor c = db.rawQuery("select btype from localbooks where file=?", new String[]{"YLEN5A.abc"})) {
            c.moveToFirst();
            assertEquals("试用", c.getString(0));
        }
        store.finish();
        // The reader is opened from Loading, and its drawer item 0 opens the store.
        loading.findViewById(R.id.loading_book).performClick();
        MainActivity reader = Host.next(loading);
        ((ListView) reader.findViewById(R.id.list_drawerLayout)).performItemClick(null, 0, 0);
        Host.waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null);
        Bookstore fromReader = Host.next(reader);
        Host.waitFor(() -> list(fromReader).getAdapter() != null);
        row(fromReader, "DRYiLinEnG103101S.abc");
        View trial = row(fromReader, "YLEN5A.abc");
        // Pressing trial-open on a local trial from a store opened by the reader finishes both of
        // them. The new reader shows YLEN5A with its pay button visible.
        trial.findViewById(R.id.bookStore_bookTrial).performClick();
        assertTrue(fromReader.isFinishing());
        Host.waitFor(() -> reader.isFinishing());
        MainActivity restarted = Host.next(reader);
        assertEquals("YLEN5A.abc", GlobalApp.bookdefault);
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.paybook).getVisibility());

        ((ListView) restarted.findViewById(R.id.list_drawerLayout)).performItemClick(null, 0, 0);
        Host.waitFor(() -> shadowOf(restarted).peekNextStartedActivity() != null);
        Bookstore third = Host.next(restarted);
        Host.waitFor(() -> list(third).getAdapter() != null);
        // Asking to open the book that is already open only shows the bookIsOpened toast.
        row(third, "YLEN5A.abc").findViewById(R.id.bookstorelist_downloadButton).performClick();
        assertEquals(third.getString(R.string.bookIsOpened), Host.lastToast());
    }

    @Test
    public void theSchoolbagOpensAndDeletesBooksButKeepsTheBundledOne() throws Exception {
        Host.device();
        Loading loading = Host.start();
        download(openStore(loading), "YLEN4A.abc", R.id.bookstorelist_downloadButton);
        // YLEN4A is saved as the last book, so deleting it must move the saved book back to the
        // bundled one.
        loading.getSharedPreferences("ABCSetings", Context.MODE_PRIVATE).edit().putString("savebookFile", "YLEN4A.abc").commit();

        loading.findViewById(R.id.loading_bookBag).performClick();
        MySchoolbag bag = Host.next(loading);
        ListView books = bag.findViewById(R.id.myschoolbag_list);
        assertEquals(2, books.getAdapter().getCount());
        // The list order is not assumed: the bundled book is at position 1 if YLEN4A comes first,
        // and at 0 otherwise.
        int bundled = ((BookMould) books.getAdapter().getItem(0)).file.equals("YLEN4A.abc") ? 1 : 0;
        // The bundled book has no visible delete button.
        assertEquals(View.INVISIBLE, books.getAdapter().getView(bundled, null, books).findViewById(R.id.myschoolbag_list_deleteButton).getVisibility());
        View stored = books.getAdapter().getView(1 - bundled, null, books);
        // After confirming, the delete removes the file and the localbooks row (tagID -1) and sets
        // the saved book back to the bundled one.
        stored.findViewById(R.id.myschoolbag_list_deleteButton).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_bt).performClick();
        assertFalse(new File(GlobalApp.localPath + "YLEN4A.abc").exists());
        assertEquals(-1, tagID("YLEN4A.abc"));
        SharedPreferences pref = bag.getSharedPreferences("ABCSetings", Context.MODE_PRIVATE);
        assertEquals("DRYiLinEnG103101S.abc", pref.getString("savebookFile", null));

        // The schoolbag starts itself again after the delete, listing only the bundled book, which
        // opens in the reader at position 3.
        MySchoolbag again = Host.next(bag);
        ListView left = again.findViewById(R.id.myschoolbag_list);
        assertEquals(1, left.getAdapter().getCount());
        left.getAdapter().getView(0, null, left).findViewById(R.id.myschoolbag_list_openButton).performClick();
        MainActivity reader = Host.next(again);
        assertEquals("DRYiLinEnG103101S.abc", GlobalApp.bookdefault);
        assertEquals(3, PageWidget.currentPosition);
    }

    @Test
    public void openingABookOnlineTakesThePaidStateFromTheServer() throws Exception {
        StubServer server = Host.device();
        Loading loading = Host.start();
        // The paid mark is added after the start, so the 正版 type must come from the check made
        // when the reader opens the book.
        server.paid.add(Host.DEVICE + "/DRYiLinEnG103101S");
        loading.findViewById(R.id.loading_book).performClick();
        Host.next(loading);
        Host.waitFor(() -> {
            try (SQLiteDatabase db = StartTest.db(); Cursor c = db.rawQuery("select btype from localbooks where file=?", new String[]{"DRYiLinEnG103101S.abc"})) {
                // moveToFirst keeps this false while no row exists, so the poll never reads an
                // empty cursor.
                return c.moveToFirst() && c.getString(0).equals("正版");
            }
        });
    }

    @Test
    public void theTestScreenOpensTheStoreAndUnzipsItsDownload() throws Exception {
        Host.device();
        Host.start();
        // The fully qualified name separates the app's Test activity from JUnit's Test annotation.
        com.garratec.abctest.Test test = Robolectric.buildActivity(com.garratec.abctest.Test.class).setup().get();
        assertEquals(8, ((ListView) test.findViewById(R.id.list_drawerLayout)).getAdapter().getCount());
        test.findViewById(R.id.dummy_button).performClick();
        assertEquals(Bookstore.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
        test.findViewById(R.id.download_button).performClick();
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The first queued request has id 1, and its URI points at the zip on the app's server.
        String zip = shadowOf(shadowOf(dm).getRequest(1)).getUri().toString();
        assertEquals("http://203.0.113.10/WebService/bookIcon/ColorsPro.zip", zip);
        Host.finishDownloads(test);
        // Finishing the download and idling the main looper lets the app unpack the zip into the
        // files directory, giving a top-level file and one inside a folder.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(new File(test.getFilesDir(), "colors.txt").exists());
        assertTrue(new File(test.getFilesDir(), "colors/red.txt").exists());
    }
}
