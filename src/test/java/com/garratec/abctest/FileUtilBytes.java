/*
 * Extracts the files packed in the bundled book asset without going through the app's reader, so
 * tests can compare the app's output against them. The whole asset is read into memory. A byte
 * range named by the book's localbooks row is written out as a temporary SQLite file. That file's
 * localbookfile table then maps each name to another range of the same bytes. sound is only a
 * lookup into that map.
 */
package com.garratec.abctest;

import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

/** Reads a file out of the bundled book independently of the app, through its own index. */
public class FileUtilBytes {
    /**
     * Returns null when no packed file has that name; each call rereads and reparses the whole
     * book.
     */
    public static byte[] sound(String name) throws Exception {
        return files().get(name);
    }

    /** Every file of the bundled book by name. */
    public static java.util.Map<String, byte[]> files() throws Exception {
        byte[] book;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(GlobalApp.systemdefaultbookfile)) {
            book = in.readAllBytes();
        }
        int f2, f3;
        // Needs the database in which the app has registered the bundled book; with no matching
        // row, getInt on the empty cursor throws.
        try (SQLiteDatabase db = StartTest.db(); android.database.Cursor c = db.rawQuery("select f2,f3 from localbooks where file=?", new String[]{GlobalApp.systemdefaultbookfile})) {
            c.moveToFirst();
            f2 = c.getInt(0);
            f3 = c.getInt(1);
        }
        File index = File.createTempFile("index", ".db");
        try (FileOutputStream out = new FileOutputStream(index)) {
            // The two values act as offset and length into the book bytes: 100 and 4096 would
            // write bytes 100 to 4195 as the index database.
            out.write(book, f2, f3);
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(index.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             android.database.Cursor c = db.rawQuery("select f1,f2,f3 from localbookfile", null)) {
            // Per row, the second column is an offset and the third a length; copyOfRange's end is
            // exclusive, so offset 500 and length 20 give bytes 500 to 519, and a repeated name
            // keeps its last row.
            java.util.Map<String, byte[]> files = new java.util.HashMap<>();
            while (c.moveToNext()) files.put(c.getString(0), Arrays.copyOfRange(book, c.getInt(1), c.getInt(1) + c.getInt(2)));
            return files;
        }
    }
}
