package com.evrebex.portal.data;

/**
 * What every portal answer carries: its status (0 or 200 = ok) and, on failure, a message.
 */
public class BaseData {
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }
}
