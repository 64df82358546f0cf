/*
 * Plays the MediaManager's URL with a MediaPlayer that is prepared asynchronously: onPrepared
 * starts playback, and completion, a failed setDataSource and onDestroy all go through release().
 * The title also comes from the MediaManager, so its source must be set before this activity
 * starts.
 */
package com.wellaren.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.common.ErrorLogger;
import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.MediaManager;

import java.io.IOException;

/**
 * Plays the MediaManager's source, with its title in the action bar; the player is released when
 * the source ends or the screen closes.
 */
public class MediaPlayerActivity extends AppCompatActivity {
    /**
     * Null once released; release() relies on that so that it frees the player only once.
     */
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaManager mediaManager = ((ApplicationContext) getApplication()).mediaManager;
        setTitle(mediaManager.getTitle());
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                release();
            }
        });
        try {
            player.setDataSource(mediaManager.getUrl());
            // prepareAsync returns at once; the prepared listener above starts playback when
            // preparation finishes.
            player.prepareAsync();
        } catch (IOException ex) {
            ErrorLogger.log(ex);
            // When the source cannot be opened, the player is freed at once and the screen stays
            // open without sound.
            release();
        }
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * A second call does nothing, so completion followed by onDestroy frees the player only once.
     */
    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
