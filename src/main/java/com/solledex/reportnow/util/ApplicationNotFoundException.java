package com.solledex.reportnow.util;

/**
 * Thrown when an application cannot be found.
 */
public class ApplicationNotFoundException extends Exception {
    /**
     * The message is kept here, not passed to the superclass, so getMessage is overridden to
     * return it.
     */
    private String message;

    public ApplicationNotFoundException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
