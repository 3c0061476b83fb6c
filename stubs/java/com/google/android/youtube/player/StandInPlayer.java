// Stand-in for the YouTube Android Player API (not served by any registry): the player behind
// YouTubePlayerView. It renders nothing; it only reports cue, play and end to its listener.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;

/**
 * A fake player on the main Looper. cueVideo posts onLoading and onLoaded(id) (onError(NOT_PLAYABLE)
 * for an empty id); play posts onVideoStarted and, {@link #VIDEO_LENGTH_MILLIS} later, onVideoEnded.
 * All callbacks are posted, so a Robolectric test sees them by advancing the main looper. After
 * release() (the view left its window) calls are ignored and nothing more is reported.
 */
final class StandInPlayer implements YouTubePlayer {

    /** Length of every fake video. */
    static final long VIDEO_LENGTH_MILLIS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerStateChangeListener listener;
    private String videoId;
    private int fullscreenControlFlags;
    private boolean fullscreen;
    private boolean playing;
    private boolean released;

    @Override
    public void cueVideo(final String id) {
        if (isReleased()) return;
        handler.removeCallbacksAndMessages(null);
        playing = false;
        videoId = (id == null || id.length() == 0) ? null : id;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (videoId == null) {
                    listener.onError(ErrorReason.NOT_PLAYABLE);
                    return;
                }
                listener.onLoading();
                listener.onLoaded(videoId);
            }
        });
    }

    @Override
    public void play() {
        if (isReleased() || videoId == null || playing) return;
        playing = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onVideoStarted();
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playing = false;
                if (listener != null) listener.onVideoEnded();
            }
        }, VIDEO_LENGTH_MILLIS);
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    @Override
    public int getFullscreenControlFlags() {
        return fullscreenControlFlags;
    }

    @Override
    public void setFullscreenControlFlags(int flags) {
        fullscreenControlFlags = flags;
    }

    @Override
    public void addFullscreenControlFlag(int flag) {
        fullscreenControlFlags |= flag;
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        this.listener = listener;
    }

    /** Called by the view when it leaves its window: no more callbacks. */
    void release() {
        released = true;
        playing = false;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    private boolean isReleased() {
        return released;
    }
}
