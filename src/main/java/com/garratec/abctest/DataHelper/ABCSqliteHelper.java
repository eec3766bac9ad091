/*
 * Manages the app's local SQLite book catalogue and the files around it. Most static methods open
 * the database at GlobalApp.systemDefaultPath + databasePath + databasename, so checkDatabase must
 * have copied it from assets before they run. The localbooks queries map rows into BookMould
 * objects and, like getFeedback, return null rather than an empty list when nothing matches or any
 * exception occurs. insertsqlite records a book picked from a list, fetching its cover over HTTP
 * through gethttpbookicon, and updateLocalBook later changes its btype. getbookStreamDB looks up
 * the default book's row, stores it in GlobalApp.currentBookProperty, and unpacks that book's
 * stream into a temporary SQLite file.
 */
package com.garratec.abctest.DataHelper;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.garratec.abctest.Common;
import com.garratec.abctest.FileUtil.FileUtil;
import com.garratec.abctest.GlobalApp;
import com.garratec.abctest.WebService.BookMould;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, so shared state lives in GlobalApp and in the database files; apart from
 * getbookStreamDB, whose returned database the caller owns and must close, the database methods
 * open and close their own connection on each call.
 */
public class ABCSqliteHelper {
    /**
     * Turns the default book's content stream into an openable SQLite database by reading bytes
     * selected with the row's f2 and f3 values and writing them to a cache file.
     */
    public SQLiteDatabase getbookStreamDB(Context context, InputStream openRawResource) {
        try {
            GlobalApp.currentBookProperty = new ArrayList<>();
            // Side effect: later code reads the default book's properties from this global; if no
            // row matches, the list is null and the get(0) below throws, which lands in the catch.
            GlobalApp.currentBookProperty = getlocalbookinfowhere(GlobalApp.bookdefault);

            // createTempFile generates a unique name each call, so repeated calls leave separate
            // copies in the cache directory rather than overwriting one.
            File tempSqlFile = File.createTempFile("kurchina", ".db", context.getCacheDir());
            tempSqlFile.deleteOnExit();

            FileOutputStream fos = new FileOutputStream(tempSqlFile);
            // Only the first matching row's f2 and f3 are used, even if several rows share the
            // file name.
            byte[] datafile = FileUtil.readBytesFromGzipInputStream(openRawResource, GlobalApp.currentBookProperty.get(0).f2, GlobalApp.currentBookProperty.get(0).f3);
            fos.write(datafile);
            fos.close();
            // The database stays open; closing it is up to the caller.
            return SQLiteDatabase.openOrCreateDatabase(tempSqlFile, null);
        } catch (Exception e) {
            Toast.makeText(GlobalApp.defaultContext, "获取课本信息数据失败", Toast.LENGTH_LONG).show();
            // Any failure (missing row, read error, write error) shows the toast and ends the
            // process, so in practice the return null below is not reached with an error.
            System.exit(0);
        }
        return null;
    }
    /**
     * Builds the shelf list of local books, newest first, also settling rows whose download was
     * pending: rows with tagID <= 0 are shown if their file exists, and rows with a positive tagID
     * are checked against the download status first.
     */
    public static List getlocalbookinfo(Context context){
	    	/*restore data from db
	    	 * if downloaded check the file is ready to read
	    	 * if the download is still running show a notice and skip the book
	    	 * */
        try{
            SQLiteDatabase sqlitedb = SQLiteDatabase.openDatabase(GlobalApp.systemDefaultPath +GlobalApp.databasePath+ GlobalApp.databasename, null, SQLiteDatabase.OPEN_READWRITE);
            Cursor bookinfo = sqlitedb.rawQuery("select * from localbooks order by addtime desc", null);
            List<BookMould> booklist=null;
            // No rows leaves booklist null, so callers get null instead of an empty list.
            if(bookinfo.getCount()>0){
                booklist=new ArrayList<BookMould>();
                bookinfo.moveToFirst();
                while (!bookinfo.isAfterLast()) {

                    long taskid = bookinfo
                            .getLong(bookinfo.getColumnIndex("tagID"));
                    // tagID <= 0 means no pending download; the update below resets finished
                    // downloads to 0 so they take this branch on later calls.
                    if (taskid <= 0) {
                        String AbcEdition_TableItem = "ABCedition";
                        String offsetitem_TableItem = "f2";
                        // The one hard-coded file name is listed even when its file is absent from
                        // GlobalApp.localPath; every other row needs its file on disk.
                        if(new File(GlobalApp.localPath+bookinfo.getString(bookinfo.getColumnIndex("file"))).exists()||bookinfo.getString(bookinfo.getColumnIndex("file")).equals("DRYiLinEnG103101S.abc")){
                            BookMould item=new BookMould();
                            item.booktype= bookinfo.getString(bookinfo.getColumnIndex("booktype"));
                            item.name= bookinfo.getString(bookinfo.getColumnIndex("name"));
                            item.features= bookinfo.getString(bookinfo.getColumnIndex("features"));
                            // featuresDES is treated as optional: when getColumnIndex does not
                            // report it, the item gets an empty string instead of a column read.
                            if (bookinfo.getColumnIndex("featuresDES")>0) {
                                item.featuresDES= bookinfo.getString(bookinfo.getColumnIndex("featuresDES"));
                            } else {
                                item.featuresDES="";
                            }
                            item.btype= bookinfo.getString(bookinfo.getColumnIndex("btype"));
                            item.press= bookinfo.getString(bookinfo.getColumnIndex("press"));
                            item.edition= bookinfo.getString(bookinfo.getColumnIndex("edition"));
                            item.description= bookinfo.getString(bookinfo.getColumnIndex("description"));
                            item.ABCedition= bookinfo.getString(bookinfo.getColumnIndex(AbcEdition_TableItem));
                            item.file= bookinfo.getString(bookinfo.getColumnIndex("file"));
                            item.pagestart= bookinfo.getInt(bookinfo.getColumnIndex("pagestart"));
                            item.readstart= bookinfo.getInt(bookinfo.getColumnIndex("readstart"));
                            item.f2= bookinfo.getInt(bookinfo.getColumnIndex(offsetitem_TableItem));
                            item.f3= bookinfo.getInt(bookinfo.getColumnIndex("f3"));
                            item.addtime= bookinfo.getString(bookinfo.getColumnIndex("addtime"));
                            // The cover blob is decoded here; a null or undecodable blob gives a
                            // null bookIcon.
                            item.bookIcon=getBitmapfrombyte(bookinfo.getBlob(bookinfo.getColumnIndex("cover")));
                            booklist.add(item);
                        }
                    } else {
                        try{
                            // The status string decides the branch; only the exact value
                            // "STATUS_SUCCESSFUL" counts as finished.
                            String taskstr=Common.DownloadQueryStatus(context,taskid);
                            if(taskstr.equals("STATUS_SUCCESSFUL"))
                            {
                                    	/*download finished: clear the task id of this book*/
                                String sqlstr="update localbooks set tagID=0 where tagID="+taskid;
                                sqlitedb.execSQL(sqlstr);
                                // Unlike the tagID <= 0 branch, there is no exception for the
                                // hard-coded file name here.
                                if(new File(GlobalApp.localPath+bookinfo.getString(bookinfo.getColumnIndex("file"))).exists()){
                                    BookMould item=new BookMould();
                                    item.booktype= bookinfo.getString(bookinfo.getColumnIndex("booktype"));
                                    item.name= bookinfo.getString(bookinfo.getColumnIndex("name"));
                                    item.features= bookinfo.getString(bookinfo.getColumnIndex("features"));
                                    if (bookinfo.getColumnIndex("featuresDES")>0) {
                                        item.featuresDES= bookinfo.getString(bookinfo.getColumnIndex("featuresDES"));
                                    } else {
                                        item.featuresDES="";
                                    }
                                    item.btype= bookinfo.getString(bookinfo.getColumnIndex("btype"));
                                    item.press= bookinfo.getString(bookinfo.getColumnIndex("press"));
                                    item.edition= bookinfo.getString(bookinfo.getColumnIndex("edition"));
                                    item.description= bookinfo.getString(bookinfo.getColumnIndex("description"));
                                    item.ABCedition= bookinfo.getString(bookinfo.getColumnIndex("ABCedition"));
                                    item.file= bookinfo.getString(bookinfo.getColumnIndex("file"));
                                    item.pagestart= bookinfo.getInt(bookinfo.getColumnIndex("pagestart"));
                                    item.readstart= bookinfo.getInt(bookinfo.getColumnIndex("readstart"));
                                    item.f2= bookinfo.getInt(bookinfo.getColumnIndex("f2"));
                                    item.f3= bookinfo.getInt(bookinfo.getColumnIndex("f3"));
                                    item.addtime= bookinfo.getString(bookinfo.getColumnIndex("addtime"));
                                    item.bookIcon=getBitmapfrombyte(bookinfo.getBlob(bookinfo.getColumnIndex("cover")));
                                    booklist.add(item);
                                }

                            }else{
                                // The row is skipped for this call and shown again on a later call
                                // once the download finishes.
                                GlobalApp.makeshow(context,"正在下载中");
                            }
                        }catch(Exception e)
                        {
                            // A failure while checking one download discards the whole list and
                            // makes the method return null.
                            return null;
                        }
                    }

                    bookinfo.moveToNext();
                }
            }
            bookinfo.close();
            sqlitedb.close();
            return booklist;
        }catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Lists local books for the store view: the hard-coded file name is excluded in SQL, tagID is
     * ignored, so a row whose download is still pending appears once its file exists at
     * GlobalApp.localPath.
     */
    public static List getlocalbookForbookStore(Context context){
	    	/*restore data Name from db
	    	 * */
        try{
            SQLiteDatabase sqlitedb = SQLiteDatabase.openDatabase(GlobalApp.systemDefaultPath+GlobalApp.databasePath+ GlobalApp.databasename, null, SQLiteDatabase.OPEN_READWRITE);
            // Ordered by addtime descending, so the newest additions come first.
            Cursor bookinfo = sqlitedb.rawQuery("select * from localbooks where file!='DRYiLinEnG103101S.abc' order by addtime desc", null);
            List<BookMould> booklist=null;
            if(bookinfo.getCount()>0){
                booklist=new ArrayList<BookMould>();
                bookinfo.moveToFirst();
                while (!bookinfo.isAfterLast()) {
                    if(new File(GlobalApp.localPath+bookinfo.getString(bookinfo.getColumnIndex("file"))).exists()){
                        BookMould item=new BookMould();
                        item.booktype= bookinfo.getString(bookinfo.getColumnIndex("booktype"));
                        item.name= bookinfo.getString(bookinfo.getColumnIndex("name"));
                        item.features= bookinfo.getString(bookinfo.getColumnIndex("features"));
                        item.btype= bookinfo.getString(bookinfo.getColumnIndex("btype"));
                        item.press= bookinfo.getString(bookinfo.getColumnIndex("press"));
                        item.edition= bookinfo.getString(bookinfo.getColumnIndex("edition"));
                        item.description= bookinfo.getString(bookinfo.getColumnIndex("description"));
                        item.ABCedition= bookinfo.getString(bookinfo.getColumnIndex("ABCedition"));
                        item.file= bookinfo.getString(bookinfo.getColumnIndex("file"));
                        item.pagestart= bookinfo.getInt(bookinfo.getColumnIndex("pagestart"));
                        item.readstart= bookinfo.getInt(bookinfo.getColumnIndex("readstart"));
                        item.f2= bookinfo.getInt(bookinfo.getColumnIndex("f2"));
                        item.f3= bookinfo.getInt(bookinfo.getColumnIndex("f3"));
                        if (bookinfo.getColumnIndex("featuresDES")>0) {
                            item.featuresDES= bookinfo.getString(bookinfo.getColumnIndex("featuresDES"));
                        } else {
                            item.featuresDES="";
                        }
                        item.addtime= bookinfo.getString(bookinfo.getColumnIndex("addtime"));
                        item.bookIcon=getBitmapfrombyte(bookinfo.getBlob(bookinfo.getColumnIndex("cover")));
                        booklist.add(item);
                    }
                    bookinfo.moveToNext();
                }
            }
            bookinfo.close();
            sqlitedb.close();
            return booklist;
        }catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Reads every row of the given table as ContentValues, then deletes the read rows that have a
     * non-empty type, so each such row is returned only once across calls.
     */
    public static List getFeedback(String tableName){
        try{
            SQLiteDatabase sqlitedb = SQLiteDatabase.openDatabase(GlobalApp.systemDefaultPath+GlobalApp.databasePath+ GlobalApp.databasename, null, SQLiteDatabase.OPEN_READWRITE);
            // The table name is concatenated into the SQL text because it cannot be bound as a
            // parameter; callers must pass an existing table name or the method returns null.
            Cursor feedBack = sqlitedb.rawQuery("select * from "+tableName, null);
            List<ContentValues> feedBackList=null;
            if(feedBack.getCount()>0){
                feedBackList=new ArrayList<ContentValues>();
                feedBack.moveToFirst();
                while (!feedBack.isAfterLast()) {
                    ContentValues item=new ContentValues();
                    String allTag[]=feedBack.getColumnNames();
                    for (String tag:allTag) {
                        // Every column is read with getString, so numeric values come back as
                        // their text form.
                        item.put(tag, feedBack.getString(feedBack.getColumnIndex(tag)));
                    }
                    feedBackList.add(item);
                    feedBack.moveToNext();
                }
                // Runs only when rows were read. In SQL, NULL != '' is not true, so rows whose
                // type is NULL or empty stay in the table and are returned again next time.
                sqlitedb.delete(tableName, "type!=?", new String[]{""});
            }
            feedBack.close();
            sqlitedb.close();
            return feedBackList;
        }catch(Exception e)
        {
            return null;
        }
    }
    /**
     * Instance method used by getbookStreamDB: returns every localbooks row for one file name
     * without checking the file on disk, and reads more columns (price, gift, giftQty, tagID) than
     * the shelf queries.
     */
    public List getlocalbookinfowhere( String filename){
        /*restore data from db
         * where file
         * */
        try{
            SQLiteDatabase sqlitedb = SQLiteDatabase.openDatabase(GlobalApp.systemDefaultPath +GlobalApp.databasePath+ GlobalApp.databasename, null, SQLiteDatabase.OPEN_READWRITE);
            // The file name is bound as a parameter, so quotes in it do not change the SQL.
            Cursor bookinfo = sqlitedb.rawQuery("select * from localbooks where file=?", new String[]{filename});
            List<BookMould> booklist=null;
            if(bookinfo.getCount()>0){
                booklist=new ArrayList<BookMould>();
                bookinfo.moveToFirst();
                while (!bookinfo.isAfterLast()) {
                    BookMould item=new BookMould();
                    item.booktype= bookinfo.getString(bookinfo.getColumnIndex("booktype"));
                    item.name= bookinfo.getString(bookinfo.getColumnIndex("name"));
                    item.features= bookinfo.getString(bookinfo.getColumnIndex("features"));
                    item.btype= bookinfo.getString(bookinfo.getColumnIndex("btype"));
                    item.price= bookinfo.getInt(bookinfo.getColumnIndex("price"));
                    item.press= bookinfo.getString(bookinfo.getColumnIndex("press"));
                    item.edition= bookinfo.getString(bookinfo.getColumnIndex("edition"));
                    item.description= bookinfo.getString(bookinfo.getColumnIndex("description"));
                    item.ABCedition= bookinfo.getString(bookinfo.getColumnIndex("ABCedition"));
                    item.bookIcon=getBitmapfrombyte(bookinfo.getBlob(bookinfo.getColumnIndex("cover")));
                    item.file= bookinfo.getString(bookinfo.getColumnIndex("file"));
                    item.pagestart= bookinfo.getInt(bookinfo.getColumnIndex("pagestart"));
                    item.readstart= bookinfo.getInt(bookinfo.getColumnIndex("readstart"));
                    item.f2= bookinfo.getInt(bookinfo.getColumnIndex("f2"));
                    item.f3= bookinfo.getInt(bookinfo.getColumnIndex("f3"));
                    item.addtime=bookinfo.getString(bookinfo.getColumnIndex("addtime"));
                    item.gift=bookinfo.getString(bookinfo.getColumnIndex("gift"));
                    item.giftQty=bookinfo.getInt(bookinfo.getColumnIndex("giftQty"));
                    if (bookinfo.getColumnIndex("featuresDES")>0) {
                        item.featuresDES= bookinfo.getString(bookinfo.getColumnIndex("featuresDES"));
                    } else {
                        item.featuresDES="";
                    }
                    item.tagID=bookinfo.getInt(bookinfo.getColumnIndex("tagID"));
                    booklist.add(item);
                    bookinfo.moveToNext();
                }
            }
            bookinfo.close();
            sqlitedb.close();
            return booklist;
        }catch(Exception e)
        {
            return null;
        }
    }
    /**
     * Returns null for null input; otherwise the BitmapFactory result, which is null when the
     * bytes are not a decodable image.
     */
    public static Bitmap getBitmapfrombyte(byte[] iconbyte){
        if(iconbyte!=null){
            Bitmap bitmap=null;
            byte[] bis=iconbyte;
            try {
                // 将字节流转化为Bitmap图片
                bitmap = BitmapFactory.decodeByteArray(bis, 0,
                        bis.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;

        }else{
            return null;
        }

    }
    /**
     * Records the book at index positiion of data in localbooks, replacing any earlier row for the
     * same file, and returns the new row id or -1 if the insert fails.
     */
    public static long insertsqlite(int positiion, List<BookMould> data,long tagid)
    {
        SQLiteDatabase sqlitedb = SQLiteDatabase
                .openDatabase(GlobalApp.systemDefaultPath + GlobalApp.databasePath + GlobalApp.databasename,
                        null, SQLiteDatabase.OPEN_READWRITE);
        // Deleting first keeps one row per file, so re-adding a book replaces its row instead of
        // duplicating it.
        sqlitedb.delete("localbooks", "file=?", new String[]{data.get(positiion).file});
        // This cursor supplies only column metadata: select * exposes the table's columns even
        // with zero rows, which lets the featuresDES check below work on any database.
        Cursor bookinfo = sqlitedb
                .rawQuery("select * from localbooks where file='DRYiLinEnG103101S.abc'",
                        null);
        ContentValues values = new ContentValues();
        values.put("netid", data.get(positiion).netid);
        values.put("booktype",data.get(positiion).booktype );
        values.put("name", data.get(positiion).name);
        values.put("press", data.get(positiion).press);
        values.put("edition",  data.get(positiion).edition);
        values.put("name",  data.get(positiion).name);
        values.put("description",  data.get(positiion).description);
        values.put("ABCedition",   data.get(positiion).ABCedition);
        values.put("file",  data.get(positiion).file);
        // bookIcon stores the icon's name while cover stores the downloaded image bytes.
        values.put("bookIcon",  data.get(positiion).bookIconname);
        values.put("pagestart",   data.get(positiion).pagestart);
        values.put("readstart",   data.get(positiion).readstart);
        values.put("f2",  data.get(positiion).f2);
        values.put("f3",   data.get(positiion).f3);
        // A paid book always gets GlobalApp.zhenban as btype, whatever btype the item carries.
        if (data.get(positiion).payed) {
            values.put("btype", GlobalApp.zhenban);
        } else {
            values.put("btype",  data.get(positiion).btype );
        }
        // Blocks on an HTTP request; a failed fetch stores a null cover, which later decodes to a
        // null bookIcon.
        values.put("cover", gethttpbookicon(data.get(positiion).bookIconname));
        values.put("bookfilesize", data.get(positiion).bookfilesize);
        values.put("features",data.get(positiion).features );
        values.put("price",   data.get(positiion).price);
        values.put("originalprice",   data.get(positiion).originalprice);
        values.put("gift",    data.get(positiion).gift);
        values.put("giftQty",    data.get(positiion).giftQty);
        // featuresDES is written only when the table has that column, so databases without it
        // still accept the insert.
        if (bookinfo.getColumnIndex("featuresDES")>0) {
            values.put("featuresDES",    data.get(positiion).featuresDES);
        }
        // A positive tagid marks a pending download; getlocalbookinfo checks its status and resets
        // it to 0 once finished.
        values.put("tagID",    tagid);
        long res=sqlitedb.insert("localbooks", null, values);
        sqlitedb.close();
        return res;
    }

    /**
     * Sets btype to GlobalApp.zhenban when paid, otherwise GlobalApp.Shiyong, and returns the
     * number of rows changed, which is 0 when no row has that file.
     */
    public static int updateLocalBook(String bookFile, boolean payStatus) {
        SQLiteDatabase sqlitedb = SQLiteDatabase.openDatabase(GlobalApp.systemDefaultPath + GlobalApp.databasePath + GlobalApp.databasename, null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues values = new ContentValues();
        if (payStatus) {
            values.put("btype", GlobalApp.zhenban);
        } else {
            values.put("btype", GlobalApp.Shiyong);
        }
        int res=sqlitedb.update("localbooks", values, "file=?", new String[]{bookFile});
        sqlitedb.close();
        return res;
    }

    /**
     * Writes tag, offset and length of each entry into table localbookfile of the given database
     * file as f1, f2 and f3.
     */
    public static void  insertbookinfo(List<Bookfile> data,String sqlfile)
    {
        File datafile=new File(sqlfile);
        SQLiteDatabase sqlitedb=null;
        if(!datafile.exists())
        {
            // The table is created only when the file is missing; an existing file is assumed to
            // hold it already.
            SQLiteDatabase.openOrCreateDatabase(sqlfile, null).execSQL("CREATE TABLE localbookfile(f1 STRING PRIMARY KEY, f2 INTEGER NOT NULL, f3 INTEGER NOT NULL)");
        }
        sqlitedb = SQLiteDatabase
                .openDatabase(sqlfile, null, SQLiteDatabase.OPEN_READWRITE);
        // f1 is the primary key, so a repeated tag makes insert fail and return -1, which is
        // ignored; later entries are still written. rawBytes is never stored.
        for(int i=0;i<data.size();i++)
        {
            ContentValues values = new ContentValues();
            values.put("f1", data.get(i).tag);
            values.put("f2", data.get(i).offset);
            values.put("f3", data.get(i).length);
            sqlitedb.insert("localbookfile", null, values);
        }
        sqlitedb.close();
    }

    /**
     * Copies the database from assets, using the same relative path databasePath + databasename,
     * to the device path on first run; an existing file is left untouched.
     */
    public static void checkDatabase(Context context) {
        File databaseFile = new File(GlobalApp.systemDefaultPath + GlobalApp.databasePath + GlobalApp.databasename);
        //查看数据库文件是否存在
        if (databaseFile.exists()) {
            //存在则不作为
        } else {
            //不存在就把assets里的数据库复制到手机app下的databases中
            File dirpath = new File(GlobalApp.systemDefaultPath + GlobalApp.databasePath);
            // Creates the parent directories so createNewFile and the output stream do not fail.
            if (!dirpath.exists()) {
                dirpath.mkdirs();
            }
            try {
                databaseFile.createNewFile();

                //得到资源包的引用
                AssetManager am = context.getAssets();
                //用流的方式读取资源包中的数据库文件
                InputStream is = am.open(GlobalApp.databasePath + GlobalApp.databasename);
                //把读取的数据输出到添加到databases下的数据库文件中
                FileOutputStream fos = new FileOutputStream(databaseFile);
                // Copies in 1 KB chunks until read reports no more data.
                byte[] buffer = new byte[1024];
                int count = 0;
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.flush();
                fos.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                // Deleting the partial file means the next call sees no database and retries the
                // full copy.
                databaseFile.delete();
            }
        }
        return;
    }
    /**
     * Downloads a book icon by name from a fixed web-service path into memory; returns the bytes,
     * or null if the response is not 200, an error occurs, or the body is empty.
     */
    public static byte[] gethttpbookicon(String bookname){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            //创建一个Url对象
            URL url = new URL("http://203.0.113.10/WebService/bookIcon/" + bookname);
            //创建一个HTTP连接
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A non-200 response shows a notice; the null returned here passes through the finally
            // block, which also yields null because nothing was read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                GlobalApp.makeshow(GlobalApp.defaultContext,"未能正确获取课本图标，请检查网络或文件是否正常");
                return null;
            }
            //获得图片的二进制流
            InputStream inputStream = conn.getInputStream();
            int len = -1;
            byte[] buf = new byte[1024];
            //将输入流写入到内存中
            while ((len = inputStream.read(buf))!=-1) {
                baos.write(buf, 0, len);
            }
            baos.close();
            inputStream.close();
        } catch (Exception e) {
            GlobalApp.makeshow(GlobalApp.defaultContext,"未能正确获取课本图标");
            // Reset empties the buffer so the finally block also returns null after a partial
            // read.
            baos.reset();
            return null;
        }finally{
            // A return in finally overrides every return in try and catch, so the outcome depends
            // only on whether any bytes were buffered.
            if(baos.size()>0){
                return baos.toByteArray();
            }else{
                return null;
            }
        }

    }

}
