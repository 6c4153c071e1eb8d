/*
 * Names records through resource, sends an HTTP GET, and turns a 200 reply into a list of
 * CloudData models with toData. Any other status gives an empty list, so onGet never gets null.
 * read runs on the background thread, and answer passes the list on to the main thread.
 */
package com.evrebex.portal.data.cache.get;

import com.evrebex.portal.data.cache.CloudDataQueryMethod;
import com.evrebex.portal.data.cache.data.CloudData;
import com.evrebex.portal.data.cache.data.DataObserver;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** GET: the answer is onGet with the records found; none is status 404 with an empty list. */
public class GetMethod extends CloudDataQueryMethod {

    public GetMethod(String serverIp, HashMap<Class, List<DataObserver>> observers) {
        super(serverIp, observers);
    }

    public GetMethod get(Class type, String id) {
        resource(type, id);
        return this;
    }

    public GetMethod get(String tableName, String id) {
        resource(tableName, id);
        return this;
    }

    /** All records of type under what is named so far. */
    public CloudDataQueryMethod get(Class type) {
        // A null id ends the path at the resource name. Example: get(User.class,
        // "7").get(Order.class) asks for /User/7/Order.json, and Order becomes the observer key.
        resource(type, null);
        return this;
    }

    @Override
    protected void prepare(HttpURLConnection connection) throws IOException {
        connection.setRequestMethod("GET");
    }

    @Override
    protected Object read(int status, String reply) {
        List<CloudData> list = new ArrayList<CloudData>();
        // Only 200 is parsed; any other status, 404 included, gives an empty list.
        if (status == HttpURLConnection.HTTP_OK) {
            // The reply must be a JSON array of objects; anything else throws here and reaches
            // observers as onException.
            for (JsonElement record : JsonParser.parseString(reply).getAsJsonArray()) {
                list.add(toData(record.getAsJsonObject()));
            }
        }
        return list;
    }

    @Override
    protected void answer(DataObserver observer, int status, Object result) {
        observer.onGet(status, (List) result);
    }
}
