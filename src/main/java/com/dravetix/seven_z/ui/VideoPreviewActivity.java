/*
 * Plays a local video path in an ExoPlayer view. The player pauses in onPause, resumes in onResume
 * and is released in onDestroy. init reads the path from the intent before building the player,
 * then shows the voice panel only when local data for that path has file type 1.
 */
package com.dravetix.seven_z.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.net.DownloadInfo;
import com.dravetix.seven_z.utils.LocalMediaDataUtil;

public class VideoPreviewActivity extends BaseActivity implements View.OnTouchListener {
    private SimpleExoPlayer player;
    private StyledPlayerView styledPlayerView;
    /**
     * Replaced by the intent extra in initData before the player is built.
     */
    private String mVideoPath = "/storage/emulated/0/duoduo/cache/333.mp4";

    public static void startIntent(Context context, String path) {
        Intent intent = new Intent(context, VideoPreviewActivity.class);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_video_preview;
    }

    @Override
    public void init() {
        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        styledPlayerView = findViewById(R.id.video_preview);

        // initData must come before initVideo, which builds the media item from mVideoPath.
        initData();
        initVideo();

        DownloadInfo localData = LocalMediaDataUtil.getLocalData(mVideoPath);
        if (localData != null) {
            // The panel keeps its layout default when no local data exists for the path.
            findViewById(R.id.llVoice).setVisibility(localData.getFileType() == 1 ? View.VISIBLE : View.GONE);
        }
    }

    private void initData() {
        mVideoPath = getIntent().getStringExtra("path");
    }

    private void initVideo() {
        player = new SimpleExoPlayer.Builder(this).build();
        styledPlayerView.setPlayer(player);
        MediaItem mediaItem = MediaItem.fromUri(mVideoPath);
        player.setMediaItem(mediaItem);
        player.prepare();
        // Playback starts as soon as the player is prepared, before the listener is attached.
        player.play();
        // The listener only forwards to the defaults, and logs the error code name when playback
        // fails.
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Player.Listener.super.onIsPlayingChanged(isPlaying);
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Player.Listener.super.onPlayerError(error);
                Log.e("11111",error.getErrorCodeName());
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the path under the same key that startIntent uses.
        outState.putString("path", mVideoPath);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.play();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // Released once here and never rebuilt, so the player cannot be used after this.
            player.release();
        }
        System.gc();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves touch events to the view's normal handling.
        return false;
    }
}
