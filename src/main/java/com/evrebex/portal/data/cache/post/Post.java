/*
 * Gives PostMethod a shorter name for starting a POST; the constructor passes serverIp and
 * observers straight on.
 */
package com.evrebex.portal.data.cache.post;

import com.evrebex.portal.data.cache.data.DataObserver;

import java.util.HashMap;
import java.util.List;

/** Starts a POST. */
public class Post extends PostMethod {

    public Post(String serverIp, HashMap<Class, List<DataObserver>> observers) {
        super(serverIp, observers);
    }
}
