/*
 * Reads length-prefixed byte records from packed asset and book files, copies assets and files
 * into app storage, plays audio bytes through a shared player, and builds bookmark lists for the
 * current pages. A record is found by an offset and length, either passed in or looked up by name
 * in the localbookfile table through getFilef2f3. readBytesFromGzipInputStream then skips to that
 * offset and reads that many bytes. copyFileToOne builds such packs by appending files and
 * recording each one's tag, offset and length. GlobalApp holds the shared state: the media player,
 * the open book stream, the sound index and the page coordinate table.
 */
package com.garratec.abctest.FileUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.garratec.abctest.Common;
import com.garratec.abctest.DataHelper.ABCSqliteHelper;
import com.garratec.abctest.DataHelper.Bookfile;
import com.garratec.abctest.GlobalApp;
import com.garratec.abctest.WebService.DataMould;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

    /**
     * Reads one record at position in an asset: a 4-byte big-endian length, then that many image
     * bytes, decoded to a Bitmap. For example, prefix bytes 00 00 01 2C give a length of 300. A
     * zero length returns null, and only IOException is caught, which also yields null.
     */
    public static Bitmap createBitmapToAssets(Context ctx, String binFileName,
                                              int position) {
        try {
            InputStream in = ctx.getResources().getAssets().open(binFileName, AssetManager.ACCESS_RANDOM);
            byte[] imgBytes = null;
            int dataLen = 0;
            try {
                in.skip(position);
                // 4-byte big-endian length prefix, followed by the image data
                dataLen = (in.read() & 0xff) << 24;
                dataLen |= (in.read() & 0xff) << 16;
                dataLen |= (in.read() & 0xff) << 8;
                dataLen |= in.read() & 0xff;
                imgBytes = new byte[dataLen];
                // A single read call fills as much of the buffer as the stream gives at once;
                // there is no loop here, unlike readFile.
                in.read(imgBytes);
            } finally {
                in.close();
            }
            if (imgBytes.length > 0 && dataLen > 0) {
                Bitmap bm = BitmapFactory.decodeByteArray(imgBytes, 0,
                        imgBytes.length);
                return bm;
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Reads a length-prefixed record through the class loader, at "/assets/" plus the name, rather
     * than through AssetManager. Any exception returns null.
     */
    public byte[] readFile(String binfile, int pos) {

        try {
            InputStream is = this.getClass().getResourceAsStream(
                    "/assets/" + binfile);
            is.skip(pos);
            int len = (is.read() & 0xff) << 24;
            len |= (is.read() & 0xff) << 16;
            len |= (is.read() & 0xff) << 8;
            len |= (is.read() & 0xff);
            byte[] buffer = new byte[len];
            // The loop repeats reads until len bytes are in the buffer or a read returns no data,
            // because one read may return fewer bytes than asked.
            for (int got = 0, n; got < len && (n = is.read(buffer, got, len - got)) > 0; got += n) ;
            is.close();
            System.gc();
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
            return null;
        }
    }

    /**
     * Writes the record returned by readFile to the path; any exception is only printed, and the
     * File object is returned either way.
     */
    public File getFileFromBytes(String filepath, int pos) {
        File file = null;
        BufferedOutputStream stream = null;


        try {
            file = new File(filepath);
            FileOutputStream fstream = new FileOutputStream(file);
            stream = new BufferedOutputStream(fstream);
            stream.write(readFile(filepath, pos));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * Works like readFile, but the resource path is "/" plus the name, the offset is a long, and
     * the bytes are decoded as a Bitmap. BitmapFactory returns null if the bytes are not an image.
     */
    public Bitmap readImage(String binfile, long pos) {
        byte[] buffer;
        try {
            InputStream is = this.getClass().getResourceAsStream("/" + binfile);
            is.skip(pos);
            Integer len = (is.read() & 0xff) << 24;
            len |= (is.read() & 0xff) << 16;
            len |= (is.read() & 0xff) << 8;
            len |= (is.read() & 0xff);
            buffer = new byte[len];
            for (int got = 0, n; got < len && (n = is.read(buffer, got, len - got)) > 0; got += n) ;
            is.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
            return null;
        }
        return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
    }


    /**
     * Recursively mirrors an asset folder under getFilesDir. An asset path whose listing is empty
     * is treated as a file. Each folder is made before its children are visited, so the
     * single-level mkdir always has an existing parent.
     */
    public static void copyAssetDirToFiles(Context context, String dirname) throws IOException {
        File dir = new File(context.getFilesDir() + "/" + dirname);
        dir.mkdir();
        AssetManager assetManager = context.getAssets();
        for (String child : assetManager.list(dirname)) {
            child = dirname + "/" + child;
            String[] grandChild = assetManager.list(child);
            if (grandChild.length == 0) {
                copyAssetFileToFiles(context, child, null);
            } else {
                copyAssetDirToFiles(context, child);
            }
        }
    }


    /**
     * Copies one asset to filesDir/filename when tofile is null, or else to GlobalApp.ExternalPath
     * plus tofile. An existing target is overwritten, not appended to.
     */
    public static void copyAssetFileToFiles(Context context, String filename, String tofile) throws IOException {
        InputStream is = context.getAssets().open(filename);
        // The buffer is sized from available() and filled by one read, so the whole asset is
        // expected to be readable in one call.
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        is.close();
        File of;
        if (tofile == null) {

            of = new File(context.getFilesDir() + "/" + filename);
        } else {
            of = new File(GlobalApp.ExternalPath + tofile);
        }

        if (!of.exists()) {
            of.createNewFile();
        }
        FileOutputStream os = new FileOutputStream(of);
        os.write(buffer);
        os.close();
    }


    /**
     * Appends a file, or every file under a folder, to one pack file and records each entry in a
     * database named after the pack without its extension, plus ".db". Errors are only logged, and
     * a missing source only shows a toast.
     */
    public static void copyFileToOne(String fromfile, String tofilename, Context context) throws IOException {
        try {

            File file = new File(fromfile);
            if (!file.exists()) {
                Toast.makeText(context, "文件或文件夹不存在", Toast.LENGTH_LONG).show();
                return;
            }

            if (file.isFile()) {
                byte[] buffer = getfilebyte(file);
                File of = new File(tofilename);
                if (!of.exists()) {
                    of.createNewFile();
                }
                // A Thumbs.db file is deleted from the source and not packed; the target file may
                // already have been created above.
                if (file.getName().equals("Thumbs.db")) {
                    file.delete();
                    return;
                }
                FileOutputStream os = new FileOutputStream(of, true);
                List<Bookfile> bookfiles = new ArrayList<>();
                Bookfile bookfile = new Bookfile();
                bookfile.tag = file.getName();
                // The pack's length must be read before this file's bytes are appended, so it is
                // the start offset. For example, a pack already 1200 bytes long plus a 300-byte
                // file records offset 1200 and length 300.
                bookfile.offset = (int) of.length();
                bookfile.length = buffer.length;
                bookfiles.add(bookfile);
                ABCSqliteHelper.insertbookinfo(bookfiles, Common.getFileNameNoEx(tofilename) + ".db");
                // A file named like the pack with a .jpg extension is also stored as the cover
                // blob of the localbooks row whose file column matches the pack's name.
                if (file.getName().equals(Common.getFileNameNoEx(of.getName()) + ".jpg")) {
                    SQLiteDatabase sqlitedb = SQLiteDatabase.openDatabase(GlobalApp.systemDefaultPath + GlobalApp.databasePath + GlobalApp.databasename, null, SQLiteDatabase.OPEN_READWRITE);
                    String sql = "update localbooks set cover = ? where file = ?";
                    sqlitedb.execSQL(sql, new Object[]{buffer, of.getName()});
                    sqlitedb.close();
                }
                os.write(buffer);
                os.close();
            }
            if (file.isDirectory()) {
                File[] childFiles = file.listFiles();
                // Children are handled in the order listFiles returns, so that order decides the
                // offsets recorded for them.
                for (File f : childFiles) {
                    copyFileToOne(f.getPath(), tofilename, context);
                }
            }
        } catch (Exception ex) {
            Log.d("tayloe", "fielerror" + ex.getMessage());
        }
    }

    /**
     * Appends one asset's bytes to filesDir/dirpath, creating it if needed. Every exception is
     * ignored.
     */
    public static void copyDirToOne(String inputfile, String dirpath, Context context) throws IOException {

        try {
            File file = new File(dirpath);
            InputStream is = context.getAssets().open(inputfile);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            File of = new File(context.getFilesDir() + "/" + dirpath);
            if (!of.exists()) {
                of.createNewFile();
            }
            FileOutputStream os = new FileOutputStream(of, true);
            os.write(buffer);
            os.close();
        } catch (Exception ex) {

        }
    }

    /**
     * Copies the stream to the file in 1 KB chunks and then closes both streams. A null stream
     * does nothing and creates no file, and on an IOException the streams are left open.
     */
    public static void InputStreamToFile(InputStream inputStream, File file) {

        byte[] buffer = new byte[1024];
        FileOutputStream outputStream = null;
        try {
            int len = 0;
            if (inputStream != null) {
                outputStream = new FileOutputStream(file);
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                outputStream.close();
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns sumLeng bytes starting at start, then resets the stream. The stream must support
     * reset, so the next call's start is again counted from the mark. If the stream ends early,
     * the rest of the array stays zero.
     */
    public static byte[] readBytesFromGzipInputStream(InputStream ins, int start, long sumLeng)
            throws Exception {
        byte[] fileNameBytes = new byte[(int) sumLeng];
        // skip may move less than asked, so it is repeated until start is reached or nothing moves.
        for (long left = start, n; left > 0 && (n = ins.skip(left)) > 0; left -= n) ;
        int hasReadLength = 0;
        int fileNameReadLength = 0;
        // When the array is full, the requested length is 0, read returns 0, and the loop ends.
        while ((fileNameReadLength = ins.read(fileNameBytes, hasReadLength, (int) sumLeng
                - hasReadLength)) > 0) {
            hasReadLength += fileNameReadLength;
        }
        ins.reset();
        return fileNameBytes;
    }

    /**
     * Reads the whole file into memory. A null or missing file throws IllegalAccessError, which is
     * an Error rather than an IOException.
     */
    public static byte[] getfilebyte(File fileName) throws IOException {
        if (fileName == null || !fileName.exists()) {
            throw new IllegalAccessError("访问的文件不存在");
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream((int) fileName.length());
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileName));
        byte[] bytes = new byte[1024];
        int temp;
        while ((temp = bis.read(bytes)) != -1) {
            outputStream.write(bytes, 0, temp);
        }
        bis.close();
        return outputStream.toByteArray();
    }

    /**
     * Copies dir1 to dir2 in 1 KB chunks and also appends every chunk to a fixed file under
     * external storage.
     */
    public static void CopyFile(File dir1, File dir2) throws IOException {
        if (dir1 == null || !dir1.exists()) {
            throw new IllegalAccessError("访问的文件不存在");
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        File of = new File(Environment.getExternalStorageDirectory() + "/Taylor/test2.abc");
        if (!of.exists()) {
            of.createNewFile();
        }
        FileOutputStream os = new FileOutputStream(of, true);
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(dir1));
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dir2));
        byte[] bytes = new byte[1024];
        int temp;
        while ((temp = bis.read(bytes)) != -1) {
            bos.write(bytes, 0, temp);
            os.write(bytes, 0, temp);
            outputStream.write(bytes, 0, temp);
        }
        os.close();
        bis.close();
        bos.close();
    }

    /**
     * Writes the bytes to a cache temp file, releases any earlier shared player, and plays the
     * file at volume 0.99 after a blocking prepare. The file descriptor is closed once
     * setDataSource returns, and the temp file is deleted after start.
     */
    public static void playWav(byte[] byteWav, Context context) {
        try {

            File tempMp3 = File.createTempFile("kurchina", ".mp3", context.getCacheDir());
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(byteWav);
            fos.close();

            if (GlobalApp.mediaPlayer != null) {
                GlobalApp.mediaPlayer.release();
            }
            GlobalApp.mediaPlayer = new MediaPlayer();


            GlobalApp.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            FileInputStream fis = new FileInputStream(tempMp3);
            GlobalApp.mediaPlayer.setDataSource(fis.getFD());
            fis.close();
            GlobalApp.mediaPlayer.setVolume(0.99f, 0.99f);
            GlobalApp.mediaPlayer.prepare();
            GlobalApp.mediaPlayer.start();
            tempMp3.delete();
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Same as the other playWav, but both channels play at the given volume.
     */
    public static void playWav(byte[] byteWav, Context context, float volume) {
        try {
            File tempMp3 = File.createTempFile("kurchina", ".mp3", context.getCacheDir());
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(byteWav);
            fos.close();

            if (GlobalApp.mediaPlayer != null) {
                GlobalApp.mediaPlayer.release();
            }
            GlobalApp.mediaPlayer = new MediaPlayer();

            GlobalApp.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            FileInputStream fis = new FileInputStream(tempMp3);
            GlobalApp.mediaPlayer.setDataSource(fis.getFD());
            fis.close();
            GlobalApp.mediaPlayer.setVolume(volume, volume);
            GlobalApp.mediaPlayer.prepare();
            GlobalApp.mediaPlayer.start();
            tempMp3.delete();
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }


    /**
     * Stops and releases the shared player only while it is playing; a paused or finished player
     * is left as it is.
     */
    public static void MediaPlayerRelease() {
        if (GlobalApp.mediaPlayer != null && GlobalApp.mediaPlayer.isPlaying()) {
            GlobalApp.mediaPlayer.stop();
            GlobalApp.mediaPlayer.release();
            GlobalApp.mediaPlayer = null;
        }
    }

    /**
     * Looks up a pack entry by its f1 name. Columns 1 and 2 of the first matching row are
     * returned, and callers use them as the offset and the length. When there is no row, both
     * slots stay null and a bug report is saved, so callers unboxing them get a
     * NullPointerException.
     */
    public static Integer[] getFilef2f3(SQLiteDatabase sqLiteDatabase, String f1) {
        Cursor cursor = null;
        if (f1 != null && f1 != "") {
            cursor = sqLiteDatabase.rawQuery("select * from localbookfile where f1=?", new String[]{f1});
        }
        Integer[] f2f3 = new Integer[2];
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            f2f3[0] = cursor.getInt(1);
            f2f3[1] = cursor.getInt(2);
        } else {
            Common.saveBug("page file lost in getFilef2f3 " + f1, "File");
        }
        if (cursor != null) {
            cursor.close();
        }
        return f2f3;
    }

    /**
     * Wraps the named entry's bytes in a ByteArrayInputStream. Any failure, including a missing
     * entry, is logged and returns null.
     */
    public static InputStream getfilestream(InputStream filestream, SQLiteDatabase bookDB, String filename, Context context) {
        ByteArrayInputStream inputStream = null;
        try {
            Integer[] f2f3 = FileUtil.getFilef2f3(bookDB, filename);
            byte[] bookinfo = FileUtil.readBytesFromGzipInputStream(filestream, f2f3[0], f2f3[1]);
            inputStream = new ByteArrayInputStream(bookinfo);
        } catch (Exception e) {
            Log.d("taylor", "error:" + e.getMessage());
        }
        return inputStream;
    }

    /**
     * Same lookup as getfilestream, but it returns the raw bytes and lets exceptions propagate.
     */
    public static byte[] getStreamfileByte(InputStream filestream, SQLiteDatabase bookDB, String filename) throws Exception {
        Integer[] f2f3 = FileUtil.getFilef2f3(bookDB, filename);
        byte[] bookinfo = FileUtil.readBytesFromGzipInputStream(filestream, f2f3[0], f2f3[1]);
        return bookinfo;
    }

    /**
     * Starts a shell chmod without waiting for it or checking its exit status.
     */
    public static void chmod(String permission, String path) {
        try {
            String command = "chmod " + permission + " " + path;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stream to its end in 2 KB chunks, closes it, and decodes the bytes with the named
     * charset.
     */
    public static String inputStream2string(InputStream inStream, String charsetName)
            throws Exception {

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[2048];

        int len;

        while ((len = inStream.read(buffer)) != -1) {

            outStream.write(buffer, 0, len);

        }

        byte[] data = outStream.toByteArray();

        outStream.close();

        inStream.close();

        return new String(data, charsetName);

    }


    /**
     * Saves the default book, page position and start values to preferences; commit writes them
     * synchronously. The book type is the first property's btype when a current book is set, and
     * otherwise stays "试用".
     */
    public static void saveDefaultBook(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ABCSetings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("savebookFile", "DRYiLinEnG103101S.abc");
        editor.putInt("savepagePosition", GlobalApp.systempagePositionDefault);
        editor.putInt("savebookReadStart", GlobalApp.sysBookReadStart);
        editor.putInt("savepageStart", GlobalApp.sysPageStart);
        String bookType = "试用";
        if (GlobalApp.currentBookProperty != null) {
            bookType = GlobalApp.currentBookProperty.get(0).btype;
        }
        editor.putString("saveBookType", bookType);

        editor.commit();
    }

    /**
     * Finds the first sound entry whose tag matches and reads its bytes from the shared book
     * stream. It returns null if no entry matches or the read fails.
     */
    public static byte[] getBookSoundByte(String soundFileName) {
        byte[] res = null;
        try {
            for (int i = 0; i < GlobalApp.soundName.size(); i++) {
                if (GlobalApp.soundName.get(i).tag.equals(soundFileName)) {
                    res = readBytesFromGzipInputStream(GlobalApp.bookstream, GlobalApp.soundName.get(i).offset, GlobalApp.soundName.get(i).length);
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("wrong", e.toString());
        }


        return res;
    }

    /**
     * Collects the rows from bookReadStart onward that have a sound mark and sit on either of the
     * two facing pages. For example, pagePositionDefault 3 gives pages 6 and 7. Columns 0 to 8
     * hold the page, site, left, top, right, bottom, sound mark, English and Chinese.
     */
    public static List<DataMould.BookMark> getCurrentPageInfo(int currentPosition) {
        List<DataMould.BookMark> res = new ArrayList<>();
        int page = GlobalApp.pagePositionDefault * 2;

        for (int cycleID = GlobalApp.bookReadStart; cycleID < GlobalApp.PageCoordinate.length; cycleID++) {
            if (!GlobalApp.PageCoordinate[cycleID][6].isEmpty() && (Integer.parseInt(GlobalApp.PageCoordinate[cycleID][0]) == page || Integer.parseInt(GlobalApp.PageCoordinate[cycleID][0]) == page + 1)) {
                DataMould.BookMark bookMark = new DataMould.BookMark();
                bookMark.page = Integer.parseInt(GlobalApp.PageCoordinate[cycleID][0]);
                bookMark.site = Integer.parseInt(GlobalApp.PageCoordinate[cycleID][1]);
                bookMark.left = Integer.parseInt(GlobalApp.PageCoordinate[cycleID][2]);
                bookMark.top = Integer.parseInt(GlobalApp.PageCoordinate[cycleID][3]);
                bookMark.right = Integer.parseInt(GlobalApp.PageCoordinate[cycleID][4]);
                bookMark.bottom = Integer.parseInt(GlobalApp.PageCoordinate[cycleID][5]);
                bookMark.soundMark = GlobalApp.PageCoordinate[cycleID][6];
                bookMark.eng = GlobalApp.PageCoordinate[cycleID][7];
                bookMark.chn = GlobalApp.PageCoordinate[cycleID][8];
                res.add(bookMark);
            }
        }
        return res;
    }

}
