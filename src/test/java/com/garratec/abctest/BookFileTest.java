/*
 * Two Robolectric tests on a landscape 1024 by 600 dp screen. The first writes the sample book
 * files into a folder and answers CopyTo's folder pick. It then packs the folder, reads f2 and f3
 * from the index database the tool writes and registers the packed book in localbooks. Last, it
 * checks that Loading opens the book at the saved position with its left page drawn. The second
 * test points the saved book at a missing file and checks that the reader finishes, records one
 * LOADBOOK feedback row and shows the failure toast.
 */
package com.garratec.abctest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** The packing tool, and the record of a book that fails to load. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class BookFileTest {
    @Test
    public void copyToPacksAFolderThatTheReaderOpens() throws Exception {
        Host.device();
        Loading loading = Host.start();
        String name = "SAMPLEBOOKABC0017";
        File folder = new File(GlobalApp.ExternalPath + "zipbook/" + name);
        folder.mkdirs();
        for (Map.Entry<String, byte[]> f : FileUtilBytes.files().entrySet()) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, f.getKey()))) {
                out.write(f.getValue());
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CopyTo copyTo = Robolectric.buildActivity(CopyTo.class).setup().get();
        copyTo.findViewById(R.id.bookdir_SelectBT).performClick();
        // Answers the folder picker that the select button started, returning the sample folder as
        // its data.
        shadowOf(copyTo).receiveResult(shadowOf(copyTo).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(folder)));
        assertEquals(name, ((EditText) copyTo.findViewById(R.id.bookdir)).getText().toString());
        copyTo.findViewById(R.id.bookdir_bt).performClick();
        assertEquals("copy to is success", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // The packed book is expected beside the folder as NAME.abc. Its index database NAME.db
        // should hold a localbookfile row keyed by that database's file name.
        String book = "zipbook/" + name + ".abc";
        int f2, f3;
        try (SQLiteDatabase index = SQLiteDatabase.openDatabase(GlobalApp.ExternalPath + "zipbook/" + name + ".db", null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = index.rawQuery("select f2,f3 from localbookfile where f1=?", new String[]{name + ".db"})) {
            assertTrue(c.moveToFirst());
            f2 = c.getInt(0);
            f3 = c.getInt(1);
        }
        try (SQLiteDatabase db = StartTest.db()) {
            db.execSQL("insert into localbooks(booktype,name,features,btype,file,pagestart,readstart,f2,f3,price,giftQty,tagID) values(?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{"英语", "Packed", "点读", "正版", book, 2, 6, f2, f3, 0, 0, 0});
        }
        // The saved book and spread 4 make Loading's book button open the reader there instead of
        // at the default.
        loading.getSharedPreferences("ABCSetings", Context.MODE_PRIVATE).edit().putString("savebookFile", book).putInt("savepagePosition", 4).commit();
        loading.findViewById(R.id.loading_book).performClick();
        MainActivity reader = Host.next(loading);
        assertFalse(reader.isFinishing());
        assertEquals(4, PageWidget.currentPosition);
        // The left page should be drawn in the sample's expected colour, and the pay button should
        // be hidden for this book.
        assertTrue(ReaderTest.near(ReaderTest.pageColour(reader, R.id.item_layout_leftImage), 0xf06292));
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.paybook).getVisibility());
    }

    @Test
    public void aBookThatFailsToLoadIsRecorded() throws Exception {
        Host.device();
        Loading loading = Host.start();
        loading.getSharedPreferences("ABCSetings", Context.MODE_PRIVATE).edit().putString("savebookFile", "lost.abc").commit();
        loading.findViewById(R.id.loading_book).performClick();
        MainActivity reader = Host.next(loading);
        // A missing book file must make the reader close itself.
        assertTrue(reader.isFinishing());
        assertEquals(1, StartTest.feedbackRows("LOADBOOK"));
        assertEquals("课本加载失败，可向商家反应该问题", Host.lastToast());
    }
}
