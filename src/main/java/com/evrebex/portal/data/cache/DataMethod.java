package com.evrebex.portal.data.cache;

import com.evrebex.portal.data.cache.data.DataObserver;

/** A request on cloud data, sent by execute. */
public interface DataMethod {

    /** How a posted value relates to the resource it is posted under. */
    enum Relation {
        ONE_TO_ONE, ONE_TO_MANY
    }

    /** Sends the request; the answer goes to the observers registered for the data's class. */
    void execute();

    /** Sends the request; the answer goes to this observer only. */
    void execute(DataObserver observer);
}
