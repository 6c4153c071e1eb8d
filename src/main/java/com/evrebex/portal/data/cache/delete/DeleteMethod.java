/*
 * Names the records to delete through resource, sends an HTTP DELETE with no body, and gives
 * observers only the status. read keeps its null default, so the reply text is not used.
 */
package com.evrebex.portal.data.cache.delete;

import com.evrebex.portal.data.cache.CloudDataQueryMethod;
import com.evrebex.portal.data.cache.data.DataObserver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

/** DELETE of a record, or of the records a where JSON picks; the answer is onDelete. */
public class DeleteMethod extends CloudDataQueryMethod {

    public DeleteMethod(String serverIp, HashMap<Class, List<DataObserver>> observers) {
        super(serverIp, observers);
    }

    /**
     * The Class form sets the observer key; the string form leaves mType null.
     */
    public DeleteMethod delete(Class type, String id) {
        resource(type, id);
        return this;
    }

    public DeleteMethod delete(String tableName, String id) {
        resource(tableName, id);
        return this;
    }

    @Override
    protected void prepare(HttpURLConnection connection) throws IOException {
        // No body is written, because body() keeps its null default.
        connection.setRequestMethod("DELETE");
    }

    @Override
    protected void answer(DataObserver observer, int status, Object result) {
        observer.onDelete(status);
    }
}
