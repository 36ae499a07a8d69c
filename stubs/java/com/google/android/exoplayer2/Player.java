/*
 * Stand-in for the ExoPlayer interface com.google.android.exoplayer2.Player, written for this
 * project (ExoPlayer is not served by the registries this build uses). Only the members this
 * project needs are provided.
 */
package com.google.android.exoplayer2;

public interface Player {
    /** No media, or released. */
    int STATE_IDLE = 1;
    /** Media given but not yet playable. */
    int STATE_BUFFERING = 2;
    /** Media can be played from the current position. */
    int STATE_READY = 3;
    /** Playback reached the end. */
    int STATE_ENDED = 4;

    /**
     * Told of every change of the play-when-ready flag or the playback state.
     */
    interface EventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }
    }

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    int getPlaybackState();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void seekTo(int windowIndex, long positionMs);

    long getCurrentPosition();

    int getCurrentWindowIndex();

    long getDuration();

    void stop();

    void release();
}
