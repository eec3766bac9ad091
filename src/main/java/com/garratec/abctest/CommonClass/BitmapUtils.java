/*
 * Shows an image in an ImageView by trying three stores in turn: an in-memory LruCache keyed by
 * file name, then a file of that name under GlobalApp.localPath, then a download of url+fileName
 * on a worker thread. A disk hit is copied into memory before returning. A download is shown and
 * written to disk but not put in memory, so the next display of that name reads the file and then
 * promotes it. The inner classes are non-static, so they all share the outer bitmapCache;
 * NetCacheUtils keeps its own LocalCacheUtils, which writes to the same directory.
 */
package com.garratec.abctest.CommonClass;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.widget.ImageView;

import com.garratec.abctest.GlobalApp;
import com.garratec.abctest.WebService.WSHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class BitmapUtils {
    private NetCacheUtils netCacheUtils=new NetCacheUtils(); //网络缓存对象
    private LocalCacheUtils localCacheUtils=new LocalCacheUtils(); //本地缓存
    private MemoryCacheUtils memoryCacheUtils=new MemoryCacheUtils(); //内存缓存

    private LruCache<String,Bitmap> bitmapCache;
    public BitmapUtils(){
        /*内存最大的1/4*/
        bitmapCache = new LruCache<String, Bitmap>((int) Runtime.getRuntime().maxMemory()/4){
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Without this override each entry would count as 1 against a byte-sized limit and
                // the cache would hold millions of bitmaps.
                return value.getByteCount();
            }
        };
    }
    /**
     * Holds the result of the latest lookup and is shared by every display call on this instance.
     */
    private Bitmap bitmap;
    /**
     * The network path builds a Handler with the no-argument constructor, which binds to the
     * calling thread's Looper, so display must run on a Looper thread such as the UI thread.
     */
    public void display(ImageView ivPic,String url,String fileName){
        bitmap=memoryCacheUtils.getBitmapFromMemory(fileName);
        if (bitmap != null) {
            ivPic.setImageBitmap(bitmap); //将内存bitmap对象设置到imageView中
            return;
        }
        // Memory miss: the file is decoded synchronously on the calling thread.
        bitmap = localCacheUtils.getBitmapFromLocal(fileName);
        if (bitmap != null) {
            ivPic.setImageBitmap(bitmap); //将本地bitmap对象设置到imageView中
            memoryCacheUtils.setBitmap2Memory(fileName,bitmap);
            return;
        }
        // Returns at once; the image is set later, when the download's message is handled.
        netCacheUtils.getBitmapFromNet(ivPic,url,fileName);
    }
    /*内存缓存类*/
    public class MemoryCacheUtils {
        /*从内存中读*/
        public Bitmap getBitmapFromMemory(String fileName){
            // Returns null on a miss and marks a hit as most recently used.
            Bitmap bitmap = bitmapCache.get(fileName);
            return bitmap;
        }
        /*写入内存*/
        public void setBitmap2Memory(String fileName,Bitmap bitmap){
            bitmapCache.put(fileName,bitmap);
        }
    }
    public class LocalCacheUtils {
        public Bitmap getBitmapFromLocal(String fileName){
            Bitmap bitmap = null;
            try {
                File file = new File(GlobalApp.localPath,fileName);
                if (file.exists()){
                    FileInputStream in = new FileInputStream(file);
                    // decodeStream yields null for undecodable data, and any exception is printed
                    // and also yields null, so display falls through to the network.
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }
        public void setBitmap2Local(String fileName,Bitmap bitmap){
            try {
                File file = new File(GlobalApp.localPath, fileName);
                FileOutputStream out = new FileOutputStream(file);
                // Always re-encoded as JPEG at full quality, whatever extension fileName has.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out); //保存图片
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /*网络缓存类*/
    public class NetCacheUtils {
        private LocalCacheUtils localCacheUtils = new LocalCacheUtils();
        public void getBitmapFromNet(final ImageView ivPic, final String url, final String fileName){
            // Runs on the Looper of the thread that called getBitmapFromNet, so setting the view
            // and writing the file both happen there, not on the download thread.
            final Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what==1){
                        Bitmap bitmap = (Bitmap) msg.obj;
                        ivPic.setImageBitmap(bitmap);
                        localCacheUtils.setBitmap2Local(fileName,bitmap);
                    }
                    super.handleMessage(msg);
                }
            };
            new Thread(){
                @Override
                public void run() {
                    // The address is plain concatenation, so url must already end where the file
                    // name begins, e.g. a base path ending in '/'.
                    Bitmap bitmap = WSHelper.getHttpBitmap(url+fileName);
                    // obtainMessage(1, bitmap) already sets what=1 and obj; the next line assigns
                    // the same bitmap again.
                    Message message = handler.obtainMessage(1, bitmap);
                    message.obj = bitmap;
                    handler.sendMessage(message);
                    super.run();
                }
            }.start();
        }
    }
}
