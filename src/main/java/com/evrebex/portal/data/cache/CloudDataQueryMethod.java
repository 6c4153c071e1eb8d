package com.evrebex.portal.data.cache;

import com.evrebex.portal.data.cache.data.DataObserver;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/** A request that can narrow the records it acts on with a where JSON (Mongo style: $gte, $lte). */
public abstract class CloudDataQueryMethod extends CloudDataMethod {

    protected CloudDataQueryMethod(String serverIp, HashMap<Class, List<DataObserver>> observers) {
        super(serverIp, observers);
    }

    public CloudDataMethod where(JSONObject where) {
        mWhere = where;
        return this;
    }
}
