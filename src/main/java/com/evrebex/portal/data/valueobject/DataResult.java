package com.evrebex.portal.data.valueobject;

/**
 * The answer to a data channel request: its HTTP status and its text (the error's message when
 * no answer came).
 */
public class DataResult {
    private final int status;
    private final String string;

    public DataResult(int status, String string) {
        this.status = status;
        this.string = string;
    }

    public int getStatus() {
        return status;
    }

    public String getString() {
        return string;
    }
}
