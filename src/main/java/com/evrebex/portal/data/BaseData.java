package com.evrebex.portal.data;

/**
 * What every portal answer carries: its status (0 or 200 = ok).
 */
public class BaseData {
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
