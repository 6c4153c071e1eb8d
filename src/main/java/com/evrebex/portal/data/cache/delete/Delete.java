/*
 * Public entry for a delete request: a DeleteMethod built from the server address and the shared
 * observer map, adding nothing of its own.
 */
package com.evrebex.portal.data.cache.delete;

import com.evrebex.portal.data.cache.data.DataObserver;

import java.util.HashMap;
import java.util.List;

/** Starts a DELETE. */
public class Delete extends DeleteMethod {

    public Delete(String serverIp, HashMap<Class, List<DataObserver>> observers) {
        super(serverIp, observers);
    }
}
