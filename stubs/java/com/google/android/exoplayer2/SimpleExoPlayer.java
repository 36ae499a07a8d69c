/*
 * Stand-in for the ExoPlayer class com.google.android.exoplayer2.SimpleExoPlayer, written for this
 * project (ExoPlayer is not served by the registries this build uses). Only the members this
 * project needs are provided. It plays nothing: it keeps the media item, position and
 * play-when-ready flag it is given and reports its state from them. Listeners are told of each
 * change through the looper of the thread that built the player, as ExoPlayer does.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(context);
        }
    }

    private final Context context;
    private final Handler handler;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaItem mediaItem;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long durationMs = C.TIME_UNSET;
    private boolean released;

    private SimpleExoPlayer(Context context) {
        this.context = context;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        positionMs = 0;
        durationMs = C.TIME_UNSET;
    }

    /**
     * With a media item the player buffers and then is ready at the kept position; without one it
     * has nothing to play and ends.
     */
    public void prepare() {
        // Unlike ExoPlayer, which ignores prepare() unless the player is idle, a ready or ended
        // player buffers again here.
        if (released) {
            return;
        }
        if (mediaItem == null) {
            setPlaybackState(STATE_ENDED);
            return;
        }
        durationMs = readDuration(mediaItem.uri);
        setPlaybackState(STATE_BUFFERING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released && playbackState == STATE_BUFFERING) {
                    setPlaybackState(STATE_READY);
                }
            }
        });
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        notifyListeners();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        seekTo(0, positionMs);
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        if (released) {
            return;
        }
        // windowIndex is ignored; ExoPlayer throws IllegalSeekPositionException for a window
        // outside its timeline.
        long position = Math.max(0, positionMs);
        if (durationMs != C.TIME_UNSET) {
            position = Math.min(position, durationMs);
        }
        this.positionMs = position;
        // A seek in a prepared player buffers again before it is ready at the new position.
        if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
            prepare();
        }
    }

    @Override
    public long getCurrentPosition() {
        // Only seeks change the position; unlike ExoPlayer, it does not advance while playing, so
        // playback never reaches STATE_ENDED on its own.
        return positionMs;
    }

    @Override
    public int getCurrentWindowIndex() {
        return 0;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public void stop() {
        if (!released) {
            setPlaybackState(STATE_IDLE);
        }
    }

    @Override
    public void release() {
        released = true;
        playbackState = STATE_IDLE;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    private void setPlaybackState(int state) {
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        notifyListeners();
    }

    private void notifyListeners() {
        final boolean ready = playWhenReady;
        final int state = playbackState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(ready, state);
                }
            }
        });
    }

    /**
     * The length of a local medium as its metadata gives it; unknown for anything else.
     */
    private long readDuration(Uri uri) {
        // Media with any other scheme keep TIME_UNSET, whereas ExoPlayer learns their duration
        // once they are prepared.
        if (uri == null || (uri.getScheme() != null && !"file".equals(uri.getScheme())
                && !"content".equals(uri.getScheme()))) {
            return C.TIME_UNSET;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.getScheme() == null) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(context, uri);
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : C.TIME_UNSET;
        } catch (Exception ex) {
            return C.TIME_UNSET;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }
}
