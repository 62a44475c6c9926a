/*
 * Plays one video from a path or URL passed in the intent, with a title, a back button and a
 * play/pause toggle. onCreate finds the views, reads the extras and then wires the player, whose
 * listeners decide when the loading spinner and the play button show. Playback starts by itself
 * once prepared, pauses when the screen leaves the foreground and is stopped when the activity is
 * destroyed. The static start methods launch it with the matching extras.
 */
package com.android.qwx.qxim.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.qwx.qxim.R;

public class VideoPreviewActivity extends AppCompatActivity {

    private static final String EXTRA_VIDEO_URL = "video_url";
    private static final String EXTRA_VIDEO_NAME = "video_name";

    private VideoView videoView;
    private TextView tvTitle;
    private ImageButton btnPlay;
    private ProgressBar progressLoading;
    private MediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);

        initViews();
        initData();
        setupVideoPlayer();
    }

    private void initViews() {
        videoView = findViewById(R.id.video_view);
        tvTitle = findViewById(R.id.tv_title);
        btnPlay = findViewById(R.id.btn_play);
        progressLoading = findViewById(R.id.progress_loading);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        btnPlay.setOnClickListener(v -> {
            // Tapping resumes playback and hides the button, or pauses and shows it if the video
            // is playing.
            if (videoView.isPlaying()) {
                videoView.pause();
                btnPlay.setVisibility(View.VISIBLE);
            } else {
                videoView.start();
                btnPlay.setVisibility(View.GONE);
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        String videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL);
        String videoName = intent.getStringExtra(EXTRA_VIDEO_NAME);

        // Without a URL the screen closes, but finish does not end onCreate, so setupVideoPlayer
        // still runs afterwards.
        if (videoUrl == null || videoUrl.isEmpty()) {
            finish();
            return;
        }

        // A missing name falls back to a generic title.
        tvTitle.setText(videoName != null ? videoName : "视频");
        videoView.setVideoPath(videoUrl);
    }

    private void setupVideoPlayer() {
        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        videoView.setOnCompletionListener(mp -> {
            btnPlay.setVisibility(View.VISIBLE);
            progressLoading.setVisibility(View.GONE);
        });

        // Playback begins automatically as soon as the source is ready, with no tap needed.
        videoView.setOnPreparedListener(mp -> {
            progressLoading.setVisibility(View.GONE);
            videoView.start();
            btnPlay.setVisibility(View.GONE);
        });

        videoView.setOnErrorListener((mp, what, extra) -> {
            progressLoading.setVisibility(View.GONE);
            btnPlay.setVisibility(View.VISIBLE);
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own and does not report completion.
            return true;
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nothing here resumes playback when the screen returns to the foreground.
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    public static void start(Context context, String videoUrl, String videoName) {
        Intent intent = new Intent(context, VideoPreviewActivity.class);
        intent.putExtra(EXTRA_VIDEO_URL, videoUrl);
        intent.putExtra(EXTRA_VIDEO_NAME, videoName);
        context.startActivity(intent);
    }

    /**
     * Leaves the name null, so the title falls back to the default.
     */
    public static void start(Context context, String videoUrl) {
        start(context, videoUrl, null);
    }
}
