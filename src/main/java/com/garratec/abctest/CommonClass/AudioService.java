/*
 * Started service that plays one audio source, given as the "query" extra, with MediaPlayer. Each
 * start command releases any earlier player, prepares a new one asynchronously and starts it once
 * prepared. The service stops itself when playback completes or setup fails, and onDestroy
 * releases the player.
 */
package com.garratec.abctest.CommonClass;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

/**
 * Plays the audio address given as the "query" extra, one at a time, and stops itself when done.
 */
public class AudioService extends Service {
    private MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra leaves the current player as it is.
        String query = intent == null ? null : intent.getStringExtra("query");
        if (query != null) {
            // A new request cuts off any sound still playing, so only one player exists at a time.
            release();
            player = new MediaPlayer();
            try {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(query);
                player.setOnPreparedListener(MediaPlayer::start);
                player.setOnCompletionListener(mp -> stopSelf());
                player.prepareAsync();
            } catch (Exception e) {
                Log.e("AudioService", e.toString());
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
