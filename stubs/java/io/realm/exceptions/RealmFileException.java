/*
 * Stand-in for Realm Java's io.realm.exceptions.RealmFileException, in-memory, for this project.
 * The in-memory store opens no file, so only callers' type checks see this class.
 */
package io.realm.exceptions;

public class RealmFileException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message is kept, while Realm's class also carries a Kind.
     */
    public RealmFileException(String message) {
        super(message);
    }
}
