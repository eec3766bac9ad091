/*
 * Tests the reader on the bundled book: the first spread, taps on sound marks, page turning, the
 * page calculator, zoom, the hear-site quiz and the splash screen. openReader is the shared entry
 * point. It resets the device with Host.device(), opens the book from the launcher and drains the
 * main looper. Pages are checked by sampling the centre pixel of each page bitmap against an
 * expected colour. tap turns page coordinates into screen points on the spread that is shown. Many
 * checks read static state on MainActivity, PageWidget and GlobalApp directly.
 */
package com.garratec.abctest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garratec.abctest.WebService.DataMould;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


/** Reading, point-reading, turning pages, hear-site and the splash screen. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class ReaderTest {
    static MainActivity openReader() throws Exception {
        Host.device();
        Loading loading = Host.start();
        loading.findViewById(R.id.loading_book).performClick();
        MainActivity reader = Host.next(loading);
        // Drains posted work so that the first spread is laid out before the tests read it.
        Host.waitFor(() -> true);
        return reader;
    }

    /** The colour in the middle of a page image of the spread on screen. */
    static int pageColour(MainActivity reader, int id) {
        // The first child of MainActivity.page is the spread currently on screen.
        View spread = MainActivity.page.getChildAt(0);
        Bitmap page = ((BitmapDrawable) ((ImageView) spread.findViewById(id)).getBackground()).getBitmap();
        // Alpha is masked off, so only the RGB value is compared.
        return page.getPixel(page.getWidth() / 2, page.getHeight() / 2) & 0xffffff;
    }

    /** A tap at a point of page coordinates on the left or right page. */
    static void tap(float pageX, float pageY, boolean left) {
        View spread = MainActivity.page.getChildAt(0);
        // Each page takes half the spread's width, scaled by GlobalApp.pageWidth and pageHeight;
        // for a spread 1000 wide at left 0 with pageWidth 500, pageX 300 on the right page gives x
        // = 500 + 300 × 500 / 500 = 800.
        float x = spread.getLeft() + (left ? 0 : spread.getWidth() / 2f) + pageX * spread.getWidth() / 2f / GlobalApp.pageWidth;
        float y = spread.getTop() + pageY * spread.getHeight() / GlobalApp.pageHeight;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a single tap.
        MainActivity.page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        MainActivity.page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static boolean near(int rgb, int expected) {
        for (int shift = 0; shift < 24; shift += 8) {
            // Each of the three channels may differ by at most 12: 0x50c0f0 against 0x4fc3f7
            // differs by 1, 3 and 7, so it passes.
            if (Math.abs(((rgb >> shift) & 0xff) - ((expected >> shift) & 0xff)) > 12) return false;
        }
        return true;
    }

    @Test
    public void readerShowsTheBundledBookAtPagesSixAndSeven() throws Exception {
        MainActivity reader = openReader();
        // Position 3 is the spread showing pages six and seven.
        assertEquals(3, PageWidget.currentPosition);
        assertTrue(GlobalApp.launched);
        assertTrue(near(pageColour(reader, R.id.item_layout_leftImage), 0x4fc3f7));
        assertTrue(near(pageColour(reader, R.id.item_layout_rightImage), 0xba68c8));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.paybook).getVisibility());
        assertEquals(" 试用", ((TextView) reader.findViewById(R.id.bookType)).getText().toString());

        reader.findViewById(R.id.book_info).performClick();
        View info = Host.popup().getContentView();
        assertEquals(GlobalApp.systemGiftBook, ((TextView) info.findViewById(R.id.bookstorelist_bookName)).getText().toString());
        Host.popup().dismiss();

        reader.findViewById(R.id.main_notice).performClick();
        ImageView notice = Host.popup().getContentView().findViewById(R.id.notice);
        Host.waitFor(() -> notice.getDrawable() != null);

        // After one turn, closing stores position 4 and the book's file name in the preferences.
        reader.findViewById(R.id.page_next).performClick();
        reader.findViewById(R.id.main_close).performClick();
        SharedPreferences pref = reader.getSharedPreferences("ABCSetings", Context.MODE_PRIVATE);
        assertEquals(4, pref.getInt("savepagePosition", 0));
        assertEquals("DRYiLinEnG103101S.abc", pref.getString("savebookFile", null));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void aTapOnAMarkPlaysItsSoundAndElsewhereNothing() throws Exception {
        openReader();
        android.media.MediaPlayer music = GlobalApp.mediaPlayer;
        tap(300, 500, true);
        // A tap away from every mark must keep the same player; a tap on a mark replaces it with a
        // new one that is playing.
        assertSame("no mark there", music, GlobalApp.mediaPlayer);
        tap(300, 400, true);
        assertNotSame(music, GlobalApp.mediaPlayer);
        assertTrue(GlobalApp.mediaPlayer.isPlaying());
    }

    @Test
    public void marksAreHitOnTheirOwnPageOnly() throws Exception {
        openReader();
        // markAt takes page coordinates and a page side; x 59 misses a mark that x 60 hits, so the
        // mark's left edge counts as inside.
        DataMould.BookMark left = PageWidget.markAt(60, 80, true);
        assertEquals(6, left.page);
        assertEquals("I see a red kite.", left.eng);
        assertEquals("How are you?", PageWidget.markAt(580, 710, false).eng);
        assertEquals(7, PageWidget.markAt(100, 320, false).page);
        assertNull(PageWidget.markAt(59, 80, true));
        assertNull(PageWidget.markAt(300, 260, false));
        // The app's sound lookup must return the same bytes as the independent extraction of
        // s6_2.wav.
        assertArrayEquals(FileUtilBytes.sound("s6_2.wav"), com.garratec.abctest.FileUtil.FileUtil.getBookSoundByte(PageWidget.markAt(300, 400, true).soundMark));
    }

    @Test
    public void pagesTurnWithinTheBook() throws Exception {
        MainActivity reader = openReader();
        reader.findViewById(R.id.page_next).performClick();
        // Each turn moves the position by one, from 3 to 4; two more turns reach 5, where the turn
        // stops and the last-page toast shows.
        assertEquals(4, GlobalApp.pagePositionDefault);
        assertTrue(near(pageColour(reader, R.id.item_layout_leftImage), 0xf06292));
        reader.findViewById(R.id.page_next).performClick();
        reader.findViewById(R.id.page_next).performClick();
        assertEquals(5, PageWidget.currentPosition);
        assertEquals("这是最后一页，后面没有了", Host.lastToast());
        // Five presses back from position 5 go past position 1, so the first-page toast shows.
        for (int i = 0; i < 5; i++) reader.findViewById(R.id.page_prev).performClick();
        assertEquals(1, PageWidget.currentPosition);
        assertEquals("这就是第一页，前面没有了", Host.lastToast());
    }

    static void press(View calc, int... ids) {
        for (int id : ids) calc.findViewById(id).performClick();
    }

    @Test
    public void theCalculatorsResultIsThePageToGoTo() throws Exception {
        MainActivity reader = openReader();
        reader.findViewById(R.id.page_turning).performClick();
        View calc = Host.popup().getContentView();
        press(calc, R.id.bt_2, R.id.bt_0, R.id.bt_page);
        // 20 lies outside the range 6 to 10 named in the toast; 2 divided by 0 gives Infinity,
        // which is rejected the same way.
        assertEquals("20 超出页码范围 6至10", Host.lastToast());
        press(calc, R.id.bt_ce, R.id.bt_2, R.id.bt_div, R.id.bt_0, R.id.bt_result, R.id.bt_page);
        assertEquals("Infinity 超出页码范围 6至10", Host.lastToast());
        // The display shows the expression with brackets: (2+3)×2 = 10, and page 10 then moves the
        // reader to position 5.
        press(calc, R.id.bt_ce, R.id.bt_2, R.id.bt_plus, R.id.bt_3, R.id.bt_multi, R.id.bt_2, R.id.bt_result);
        assertEquals("(2+3)×2=10", ((TextView) calc.findViewById(R.id.textView1)).getText().toString());
        press(calc, R.id.bt_page);
        assertEquals(5, PageWidget.currentPosition);
        assertEquals(5, GlobalApp.pagePositionDefault);
        assertTrue(near(pageColour(reader, R.id.item_layout_leftImage), 0x90a4ae));
    }

    @Test
    public void zoomStepsThroughTheZoomTable() throws Exception {
        MainActivity reader = openReader();
        View spread = MainActivity.page.getChildAt(0);
        for (int level = 1; level <= 3; level++) {
            reader.findViewById(R.id.ZoomIn).performClick();
            // Each zoom-in step sets the spread's height to the next zoomset entry; a fourth step
            // beyond level 3 only shows a toast.
            assertEquals(GlobalApp.zoomset.get(level), spread.getLayoutParams().height);
        }
        reader.findViewById(R.id.ZoomIn).performClick();
        assertEquals(" 最大了", Host.lastToast());
        for (int i = 0; i < 3; i++) reader.findViewById(R.id.ZoomOut).performClick();
        assertEquals(GlobalApp.zoomset.get(0), spread.getLayoutParams().height);
        reader.findViewById(R.id.ZoomOut).performClick();
        assertEquals("最小了", Host.lastToast());
    }

    static String played() throws Exception {
        // Reads two private fields by reflection: the PageWidget's hearSite object, then its
        // playSoundName.
        java.lang.reflect.Field f = PageWidget.class.getDeclaredField("hearSite");
        f.setAccessible(true);
        java.lang.reflect.Field name = HearSite.class.getDeclaredField("playSoundName");
        name.setAccessible(true);
        return (String) name.get(f.get(MainActivity.page));
    }

    @Test
    public void hearSiteJudgesTapsAndEndsWithTheScore() throws Exception {
        MainActivity reader = openReader();
        reader.findViewById(R.id.hearSite).performClick();
        GlobalApp.DialogTwo.findViewById(R.id.dialog_positive_bt).performClick();
        assertTrue(GlobalApp.HearSite);
        assertTrue(GlobalApp.mediaPlayer.isPlaying());
        for (int round = 0; round < 8; round++) {
            DataMould.BookMark target = null;
            // The target is the mark at position 3 whose sound is the one being played.
            for (DataMould.BookMark m : com.garratec.abctest.FileUtil.FileUtil.getCurrentPageInfo(3)) if (m.soundMark.equals(played())) target = m;
            // Round 0 makes two wrong taps, round 1 gives no answer, and rounds 2 to 7 tap the
            // target's centre, giving six right answers out of eight.
            if (round == 0) {
                tap(10, 10, true);
                tap(10, 10, true);
            } else if (round > 1) tap((target.left + target.right) / 2f, (target.top + target.bottom) / 2f, target.page == 6);
            // Round 1 idles 18 seconds instead of 3, so it ends without an answer.
            ShadowLooper.idleMainLooper(round == 1 ? 18 : 3, java.util.concurrent.TimeUnit.SECONDS);
        }
        assertFalse(GlobalApp.HearSite);
        android.app.AlertDialog ending = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("6", ((TextView) ending.findViewById(R.id.hearSitt_right)).getText().toString());
        assertEquals("wrong tap counted once, the timeout once", "2", ((TextView) ending.findViewById(R.id.hearSitt_wrong)).getText().toString());
        // Six right out of eight rounds gives 75.
        assertEquals("75.", ((TextView) ending.findViewById(R.id.hearSite_result)).getText().toString());
    }

    @Test
    public void otherBooksGetNoHearSite() throws Exception {
        Host.device();
        Loading loading = Host.start();
        try (android.database.sqlite.SQLiteDatabase db = StartTest.db()) {
            // Changing the book's type in localbooks before opening it makes hear-site show
            // DialogOne and not start.
            db.execSQL("update localbooks set booktype=? where file=?", new Object[]{"数学", "DRYiLinEnG103101S.abc"});
        }
        loading.findViewById(R.id.loading_book).performClick();
        MainActivity reader = Host.next(loading);
        reader.findViewById(R.id.hearSite).performClick();
        assertTrue(GlobalApp.DialogOne.isShowing());
        assertFalse(GlobalApp.HearSite);
    }

    @Test
    public void splashClosesOnceTheReaderHasStarted() throws Exception {
        Host.device();
        Host.start();
        SplashScreen splash = org.robolectric.Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The splash screen starts the next activity first; it must not finish until that activity
        // has been created.
        Host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertFalse(splash.isFinishing());
        Host.next(splash);
        Host.waitFor(splash::isFinishing);
    }
}
