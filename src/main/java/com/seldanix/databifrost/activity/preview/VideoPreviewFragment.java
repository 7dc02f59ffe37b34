/*
 * Plays the video at this fragment's position with ExoPlayer. Each onCreateView builds a new
 * player with custom buffering and binds it to the file: remote files go through OkHttp, with
 * Basic auth taken from the URI's user info, and local files load directly. onDestroyView unbinds
 * and releases the player. Playback position, speed and the autoplay flag survive view re-creation
 * through fields and saved state. Only the play button calls play; Player.Listener callbacks keep
 * the button visibility, the speed field and the end-of-playback reset in step.
 */
package com.seldanix.databifrost.activity.preview;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

import com.seldanix.databifrost.FileManager;
import com.seldanix.databifrost.PreferenceHelper;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.model.FileItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

@UnstableApi
public class VideoPreviewFragment extends FilePreviewFragment implements Player.Listener {
    private static final String TAG = VideoPreviewFragment.class.getSimpleName();
    /**
     * Keys for the three values written in onSaveInstanceState and read back in
     * onLoadInstanceState.
     */
    private static final String NEED_AUTO_PLAY = "need_auto_play";
    private static final String CURRENT_POSITION = "current_position";
    private static final String CURRENT_PLAY_SPEED = "current_play_speed";
    private ExoPlayer player;
    private PlayerView playerView;
    private ImageButton playButton;
    X509TrustManager trustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {
        }

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return new java.security.cert.X509Certificate[]{};
        }
    };
    OkHttpClient client = new OkHttpClient.Builder().hostnameVerifier((hostname, session) -> true)
            .sslSocketFactory(getUnsafeSslSocketFactory(), trustManager).build();
    /**
     * -1 means nothing to restore; bindPlayer applies position and speed only when they are above
     * 0.
     */
    private boolean autoPlay = true;
    private long currentPosition = -1;
    private float playSpeed = -1;

    public static VideoPreviewFragment newInstance(int position) {
        VideoPreviewFragment fragment = new VideoPreviewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState,
                                OnPreviewClickListener clickListener) {
        // The stored preference is read first, and a saved state that holds NEED_AUTO_PLAY then
        // overrides it.
        autoPlay = Objects.requireNonNull(PreferenceHelper.getInstance()).getAutoPlay();
        if (savedInstanceState != null) {
            onLoadInstanceState(savedInstanceState);
        }

        View view = inflater.inflate(R.layout.fragment_preview_video, container, false);
        playerView = view.findViewById(R.id.player_view);
        playerView.setOnClickListener(v -> clickListener.onPreviewClicked());
        playButton = view.findViewById(R.id.play_button);
        playButton.setVisibility(View.VISIBLE);
        // The toggle also records the user's choice in autoPlay, so it is saved with the state.
        playButton.setOnClickListener(v -> {
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                    setAutoPlay(false);
                } else{
                    player.play();
                    setAutoPlay(true);
                }
            }
        });
        // Playback starts once 1 s is buffered, or 2 s after a rebuffer, and the buffer is kept
        // between 5 s and 10 s; the byte target is 50 * 1024 * 1024 = 52,428,800.
        int minBufferMs = 5000;
        int maxBufferMs = 10000;
        int maxBufferSizeBytes = 50 * 1024 * 1024;
        int bufferForPlaybackMs = 1000;
        int bufferForPlaybackAfterRebufferMs = 2000;
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs,
                        bufferForPlaybackAfterRebufferMs)
                .setTargetBufferBytes(maxBufferSizeBytes)
                .setPrioritizeTimeOverSizeThresholds(true).build();
        // A new player per view; onDestroyView releases it and sets the field to null.
        player = new ExoPlayer.Builder(requireContext()).setLoadControl(loadControl).build();
        bindPlayer();
        Log.d(TAG, "onCreateView, position: " + position);
        return view;
    }

    /**
     * Each key is read only if present, so a missing key leaves the field at its current value.
     */
    private void onLoadInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(NEED_AUTO_PLAY)) {
            autoPlay = savedInstanceState.getBoolean(NEED_AUTO_PLAY);
        }
        if (savedInstanceState.containsKey(CURRENT_POSITION)) {
            currentPosition = savedInstanceState.getLong(CURRENT_POSITION);
        }
        if (savedInstanceState.containsKey(CURRENT_PLAY_SPEED)) {
            playSpeed = savedInstanceState.getFloat(CURRENT_PLAY_SPEED);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(NEED_AUTO_PLAY, autoPlay);
        // The live player's position is used while a view exists; after onDestroyView the player
        // is null and the value kept by unbindPlayer is saved.
        if (player != null) {
            outState.putLong(CURRENT_POSITION, player.getCurrentPosition());
        } else {
            outState.putLong(CURRENT_POSITION, currentPosition);
        }
        outState.putFloat(CURRENT_PLAY_SPEED, playSpeed);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Must run before release, because unbindPlayer reads the current position from the
        // player.
        unbindPlayer();
        player.release();
        // A released player reports position 0; the position kept at unbind is saved instead.
        player = null;
        Log.d(TAG, "onDestroyView, position: " + position);
    }

    private void bindPlayer() {
        List<FileItem> capturedFiles = FileManager.getInstance().getPreviews();
        // On a null list or out-of-range position the player stays unprepared, with no media.
        if (capturedFiles == null || capturedFiles.size() <= position) {
            Log.w(TAG, "bindPlayer, files is null or position out of range");
            return;
        }
        FileItem item = capturedFiles.get(position);
        if (item.isRemote()) {
            String userInfo = item.getUri().getUserInfo();
            Map<String, String> headers = new HashMap<>();
            if (userInfo != null && !userInfo.isEmpty()) {
                // The limit of 2 keeps any later colon in the password, e.g. "u:p:q" splits into
                // "u" and "p:q"; user info without a colon gives one part and no header.
                String[] credentials = userInfo.split(":", 2);
                if (credentials.length == 2) {
                    // Builds "Basic " plus the Base64 of "user:password".
                    String basicAuth = Credentials.basic(credentials[0], credentials[1]);
                    headers.put("Authorization", basicAuth);
                }
            }
            OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(client);
            // These headers are added to every request made through this factory.
            dataSourceFactory.setDefaultRequestProperties(headers);
            MediaItem mediaItem = MediaItem.fromUri(item.getUri());
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);
            player.setMediaSource(mediaSource);
        } else {
            MediaItem mediaItem = MediaItem.fromUri(item.getUri());
            player.setMediaItem(mediaItem);
        }
        player.prepare();
        // Zero is skipped because it equals the start; the -1 sentinel is skipped too.
        if (currentPosition > 0) {
            player.seekTo(currentPosition);
        }
        // Reapplies a speed restored from the field or from saved state.
        if (playSpeed > 0) {
            player.setPlaybackParameters(new PlaybackParameters(playSpeed));
        }
        // 添加播放状态监听器以处理播放结束
        player.addListener(this);
        // Attaching to the view last makes the view show a player that already has its media,
        // position and speed set.
        playerView.setPlayer(player);
        Log.d(TAG, "bindPlayer, position: " + position);
    }

    private void unbindPlayer() {
        // The position is captured before stop, so the next bindPlayer or a state save resumes
        // from it.
        currentPosition = player.getCurrentPosition();
        player.stop();
        player.clearMediaItems();
        player.removeListener(this);
        playerView.setPlayer(null);
        Log.d(TAG, "unbindPlayer, position: " + position);
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // At the end of playback the video rewinds to 0 and stays paused, and autoPlay is cleared
        // so the saved state does not restart it.
        if (state == Player.STATE_ENDED) {
            player.seekTo(0);
            player.setPlayWhenReady(false);
            autoPlay = false;
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // The play button is hidden while playing and shown whenever playback stops or pauses.
        if (isPlaying) {
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Keeps the latest speed so it is saved and reapplied by bindPlayer.
        playSpeed = playbackParameters.speed;
    }

    private javax.net.ssl.SSLSocketFactory getUnsafeSslSocketFactory() {
        try {
            javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("SSL");
            sslContext.init(null, new javax.net.ssl.TrustManager[]{trustManager},
                    new java.security.SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
