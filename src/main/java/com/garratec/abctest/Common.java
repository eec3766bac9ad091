package com.garratec.abctest;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static helpers shared by the screens: device identity, files, downloads, permissions, the
 * server check and the local error records.
 */
public class Common {

    /** Device id, model and app version, as sent with orders and error records. */
    public static void getSerial(Context context) {
        GlobalApp.serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        GlobalApp.model = Build.MODEL;
        PackageInfo info = getPackageInfo(context);
        if (info != null) GlobalApp.app_version = info.versionName;
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Blocks the calling thread for the given milliseconds. */
    public static void SYSdelay(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** File name without its last extension: "a/b.abc" gives "a/b"; a name without a dot stays. */
    public static String getFileNameNoEx(String filename) {
        if (filename == null) return null;
        int dot = filename.lastIndexOf('.');
        return dot > -1 ? filename.substring(0, dot) : filename;
    }

    /** Removes punctuation, so that texts compare by their words alone. */
    public static String StringDelPunctuation(String text) {
        return text == null ? "" : text.replaceAll("\\p{P}", "").trim();
    }

    public static byte[] Bitmap2Bytes(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static int DoubleToInt(double value) {
        return (int) value;
    }

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** What a screen that listens needs to hear: the results. An error sounds the error effect. */
    public abstract static class SpeechResults implements RecognitionListener {
        public void onError(int error) {
            GlobalApp.playsoundeffect("error");
        }

        public void onReadyForSpeech(Bundle params) {}
        public void onBeginningOfSpeech() {}
        public void onRmsChanged(float rmsdB) {}
        public void onBufferReceived(byte[] buffer) {}
        public void onEndOfSpeech() {}
        public void onPartialResults(Bundle partialResults) {}
        public void onEvent(int eventType, Bundle params) {}
    }

    /**
     * Listens for English through the speech recognizer, made on first use; without the microphone
     * permission it asks for it instead. Returns the recognizer to keep.
     */
    public static SpeechRecognizer listen(Activity activity, SpeechRecognizer recognizer, RecognitionListener listener) {
        if (!checkPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            return recognizer;
        }
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            recognizer.setRecognitionListener(listener);
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        recognizer.startListening(intent);
        return recognizer;
    }

    /**
     * Deletes a file, or a folder with everything in it. The folder itself goes only when
     * deleteThisPath is set. True when everything asked for is gone.
     */
    public static boolean deleteFolderFile(String filePath, boolean deleteThisPath) {
        File file = new File(filePath);
        if (!file.exists()) return false;
        boolean res = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                res &= deleteFolderFile(child.getPath(), true);
            }
        }
        if (deleteThisPath || file.isFile()) res &= file.delete();
        return res;
    }

    /** The download's status as the name of its DownloadManager constant, "" when unknown. */
    public static String DownloadQueryStatus(Context context, long downloadId) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
        String res = "";
        if (cursor.moveToFirst()) {
            switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                case DownloadManager.STATUS_SUCCESSFUL: res = "STATUS_SUCCESSFUL"; break;
                case DownloadManager.STATUS_FAILED: res = "STATUS_FAILED"; break;
                case DownloadManager.STATUS_PAUSED: res = "STATUS_PAUSED"; break;
                case DownloadManager.STATUS_PENDING: res = "STATUS_PENDING"; break;
                case DownloadManager.STATUS_RUNNING: res = "STATUS_RUNNING"; break;
            }
        }
        cursor.close();
        return res;
    }

    /** True when the app's server answers over HTTP within three seconds. */
    public static boolean ping() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(GlobalApp.myAPIUrl).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            boolean res = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
            conn.disconnect();
            return res;
        } catch (Exception e) {
            return false;
        }
    }

    /** Keeps an error record in the local Feedback table; Loading posts it at the next start. */
    public static void saveBug(String bugContext, String type) {
        try {
            ContentValues values = new ContentValues();
            values.put("type", type);
            values.put("person", GlobalApp.serial);
            values.put("context", bugContext);
            values.put("book", GlobalApp.bookdefault);
            values.put("page", GlobalApp.pagePositionDefault);
            values.put("app_version", GlobalApp.app_version);
            values.put("model", GlobalApp.model);
            SQLiteDatabase db = SQLiteDatabase.openDatabase(GlobalApp.systemDefaultPath + GlobalApp.databasePath + GlobalApp.databasename, null, SQLiteDatabase.OPEN_READWRITE);
            db.insert("Feedback", null, values);
            db.close();
        } catch (Exception e) {
            android.util.Log.e("saveBug", e.toString());
        }
    }
}
