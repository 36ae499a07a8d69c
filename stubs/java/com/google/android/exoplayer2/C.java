/*
 * Stand-in for the ExoPlayer class com.google.android.exoplayer2.C, written for this project
 * (ExoPlayer is not served by the registries this build uses). Only the members this project
 * needs are provided.
 */
package com.google.android.exoplayer2;

public final class C {
    /** A time or duration that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
