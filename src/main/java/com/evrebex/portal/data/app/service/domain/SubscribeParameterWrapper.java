/*
 * Paging and read-state parameters, serialized with Gson for the subscribed content query or
 * posted as the body when marking content read.
 */
package com.evrebex.portal.data.app.service.domain;

public class SubscribeParameterWrapper  {
    public int start = 0;
    public int size = 10;
    public boolean read = false;

    /**
     * The field initializers are always overwritten here, so the defaults in effect come only from
     * the Builder: start 0, size 10, read false.
     */
    public SubscribeParameterWrapper(int start, int size, boolean read) {
        this.start = start;
        this.size = size;
        this.read = read;
    }

    public static class Builder {
        private int mStart = 0;
        private int mSize = 10;
        private boolean mRead;

        public Builder setStart(int start) {
            this.mStart = start;
            return this;
        }

        public Builder setSize(int size) {
            this.mSize = size;
            return this;
        }

        public Builder setRead(boolean read) {
            this.mRead = read;
            return this;
        }

        public SubscribeParameterWrapper create() {
            return new SubscribeParameterWrapper(mStart, mSize, mRead);
        }


    }

}
