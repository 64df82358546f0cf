/*
 * Plays the "URL" string extra in a VideoView that is built in code and fills the screen, with a
 * MediaController for the playback controls. Playback is requested as soon as the view is created.
 */
package com.wellaren.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the extra "URL" full screen (the manifest gives it a full-screen theme).
 */
public class ExoMediaPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        MediaController controller = new MediaController(this);
        // Anchoring to the VideoView places the controller's bar over the video when it is shown.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("URL")));
        // start() is called before the URI is prepared; the VideoView begins playing once
        // preparation finishes.
        videoView.start();
    }
}
