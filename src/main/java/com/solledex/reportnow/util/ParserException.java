/*
 * Checked exception whose getMessage returns the message stored by its own constructor.
 */
package com.solledex.reportnow.util;

public class ParserException extends Exception {
    private String message;

    public ParserException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
