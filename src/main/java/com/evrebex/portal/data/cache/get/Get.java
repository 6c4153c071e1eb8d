/*
 * Adds nothing to GetMethod: it only passes the server address and the shared observer map up
 * unchanged.
 */
package com.evrebex.portal.data.cache.get;

import com.evrebex.portal.data.cache.data.DataObserver;

import java.util.HashMap;
import java.util.List;

/** Starts a GET. */
public class Get extends GetMethod {

    /**
     * The observers map each data class to the observers that receive answers for data of that
     * class.
     */
    public Get(String serverIp, HashMap<Class, List<DataObserver>> observers) {
        super(serverIp, observers);
    }
}
