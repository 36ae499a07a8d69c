/*
 * Stand-in for Realm Java's io.realm.RealmConfiguration, in-memory, for this project. The name
 * picks the in-memory store; the other settings have no effect on a store kept in memory.
 */
package io.realm;

import java.io.File;

public class RealmConfiguration {

    private static final String DEFAULT_NAME = "default.realm";

    private final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    /** Name of the in-memory store opened by this configuration. */
    String name() {
        return name;
    }

    /**
     * Where a file-backed Realm would keep its file. The in-memory store writes no file, and the
     * folder is never created, so the file never exists.
     */
    public String getPath() {
        return new File(new File(System.getProperty("java.io.tmpdir"), "in-memory-realm"), name).getAbsolutePath();
    }

    public static class Builder {

        public Builder() {
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            // The version is checked and then dropped, unlike Realm's builder, which keeps it in
            // the configuration it builds.
            return this;
        }

        /** Never called: the in-memory store always starts empty at the current version. */
        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            return this;
        }

        /** Never called: there is no file to compact. */
        public Builder compactOnLaunch(CompactOnLaunchCallback compactOnLaunch) {
            if (compactOnLaunch == null) {
                throw new IllegalArgumentException("A non-null compactOnLaunch must be provided");
            }
            return this;
        }

        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            // This flag and allowQueriesOnUiThread below are ignored here, while Realm's builder
            // stores both.
            return this;
        }

        public Builder allowQueriesOnUiThread(boolean allowQueriesOnUiThread) {
            return this;
        }

        /** Checked like Realm checks it (64 bytes); nothing is encrypted in memory. */
        public Builder encryptionKey(byte[] key) {
            if (key == null || key.length != 64) {
                throw new IllegalArgumentException("The provided key must be 64 bytes. Yours was: " + (key == null ? 0 : key.length));
            }
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(DEFAULT_NAME);
        }
    }
}
