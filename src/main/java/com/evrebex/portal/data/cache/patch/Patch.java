/*
 * Gives PatchMethod a shorter name for starting a PATCH; the constructor passes serverIp and
 * observers straight on.
 */
package com.evrebex.portal.data.cache.patch;

import com.evrebex.portal.data.cache.data.DataObserver;

import java.util.HashMap;
import java.util.List;

/** Starts a PATCH. */
public class Patch extends PatchMethod {

    public Patch(String serverIp, HashMap<Class, List<DataObserver>> observers) {
        super(serverIp, observers);
    }
}
