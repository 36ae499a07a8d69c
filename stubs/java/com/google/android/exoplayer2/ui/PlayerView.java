/*
 * Stand-in for the ExoPlayer class com.google.android.exoplayer2.ui.PlayerView, written for this
 * project (ExoPlayer is not served by the registries this build uses). Only the members this
 * project needs are provided; it keeps the player it is given and draws nothing.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    private Player player;

    public PlayerView(Context context) {
        super(context);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * No thread check here; ExoPlayer's PlayerView asserts that setPlayer runs on the main thread.
     */
    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
