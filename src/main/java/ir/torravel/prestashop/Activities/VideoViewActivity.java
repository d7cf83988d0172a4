/*
 * Plays the video at the url extra in a VideoView with standard media controls, keeping the
 * playback position across pause, resume and recreation. onCreate shows the progress bar and sets
 * the URI. The prepared listener hides the bar, seeks to any kept position and starts playback;
 * the error listener hides the bar and reports a failure. onSaveInstanceState stores the current
 * position, and onCreate reads it back before the video is prepared.
 */
package ir.torravel.prestashop.Activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;

/**
 * Plays the video of the "url" extra (a video of a product description).
 */
public class VideoViewActivity extends ApiActivity {
    private VideoView videoView;
    /**
     * Playback position kept across pause and resume.
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_video_view);
        HomeLayoutBuilder.setupToolbarTitle(this, Tr.trans("Play video"));
        progressBar = findViewById(R.id.commonProgressBar); // the only one of bindViews' views its layout has

        String url = getIntent().getStringExtra("url");
        // A blank or missing url ends the screen before videoView is set, which is why the
        // lifecycle methods check videoView for null.
        if (ToolsCore.isNullOrWhiteSpace(url)) {
            ToolsCore.operationFailed();
            finish();
            return;
        }
        // Read before setVideoURI so the prepared listener can seek to it; 0 means play from the
        // beginning.
        if (savedInstanceState != null) position = savedInstanceState.getInt("position", 0);

        videoView = findViewById(R.id.videoViewPlayer);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(mediaPlayer -> {
            hideProgressBar();
            if (position > 0) videoView.seekTo(position);
            videoView.start();
        });
        videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            hideProgressBar();
            ToolsCore.operationFailed();
            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog on top of the failure message.
            return true;
        });
        showProgressBar();
        videoView.setVideoURI(Uri.parse(ImageLoader.applyUrlScheme(url.trim())));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            // Kept before pausing so onResume can seek back to the same point.
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When position is 0, onResume does nothing and starting is left to the prepared listener,
        // which runs once the video is ready.
        if (videoView != null && position > 0) {
            videoView.seekTo(position);
            videoView.start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (videoView != null) outState.putInt("position", videoView.getCurrentPosition());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player when the screen is destroyed.
        if (videoView != null) videoView.stopPlayback();
    }
}
