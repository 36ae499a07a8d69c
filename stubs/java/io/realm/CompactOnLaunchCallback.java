/*
 * Stand-in for Realm Java's io.realm.CompactOnLaunchCallback, in-memory, for this project.
 * There is no file to compact, so the callback is accepted by the configuration and never called.
 */
package io.realm;

public interface CompactOnLaunchCallback {
    boolean shouldCompact(long totalBytes, long usedBytes);
}
