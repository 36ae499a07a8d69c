/*
 * Stand-in for the ExoPlayer class com.google.android.exoplayer2.MediaItem, written for this
 * project (ExoPlayer is not served by the registries this build uses). Only the members this
 * project needs are provided.
 */
package com.google.android.exoplayer2;

import android.net.Uri;

/**
 * The media a player is given: here only its location.
 */
public final class MediaItem {
    public final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }
}
