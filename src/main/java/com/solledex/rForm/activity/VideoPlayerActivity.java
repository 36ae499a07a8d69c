/*
 * Full-screen ExoPlayer screen for the URL passed in the intent. A player exists only between
 * onResume and onPause: it is built on resume and released on pause. The last window and position
 * are kept in fields, so the next resume seeks back there. Without a URL nothing is created and
 * the view stays empty.
 */
package com.solledex.rForm.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;

public class VideoPlayerActivity extends AppCompatActivity {

    private PlayerView playerView;
    private SimpleExoPlayer player;

    /**
     * Saved by releasePlayer and restored by initializePlayer. They live only in fields, so they
     * start again at zero if the activity is recreated.
     */
    private int currentWindow = 0;
    private long playbackPosition = 0L;
    private Uri mediaUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);

        playerView = findViewById(R.id.player_view);

        // An empty or absent URL leaves mediaUri null, which makes initializePlayer do nothing.
        String url = this.getIntent().getStringExtra("URL");
        if (!RFormUtil.isEmpty(url)) {
            mediaUri = Uri.parse(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        initializePlayer();
    }

    @Override
    protected void onPause() {
        releasePlayer();

        super.onPause();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The action bar is hidden here, after onCreate has set up the window.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private void initializePlayer() {
        if (mediaUri != null) {
            // Create the player
            if (player == null) {
                player = new SimpleExoPlayer.Builder(this).build();
                playerView.setPlayer(player);
            }

            // Prepare the player with the media item and restore the last position.
            MediaItem mediaItem = MediaItem.fromUri(mediaUri);

            player.setMediaItem(mediaItem);
            player.prepare();
            player.setPlayWhenReady(true);
            // The seek comes after prepare so playback resumes where releasePlayer left off; on
            // the first start both values are zero.
            player.seekTo(currentWindow, playbackPosition);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Window and position are read before release because the player is discarded right
            // after.
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();

            player.release();

            player = null;
        }
    }
}
