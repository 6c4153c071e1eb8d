package com.evrebex.portal.data.cache.patch;

import com.evrebex.portal.data.cache.CloudDataMethod;
import com.evrebex.portal.data.cache.data.DataObserver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/** PATCH: the fields of the update JSON replace the record's; the answer is onPatch. */
public class PatchMethod extends CloudDataMethod {

    private boolean mCompatibleMode;
    private JSONObject mUpdate;

    public PatchMethod(String serverIp, HashMap<Class, List<DataObserver>> observers) {
        super(serverIp, observers);
    }

    /**
     * HttpURLConnection knows no PATCH: in compatible mode it goes as a POST that names PATCH in
     * the X-HTTP-Method-Override header.
     */
    public void setCompatibleMode(boolean compatibleMode) {
        mCompatibleMode = compatibleMode;
    }

    public PatchMethod patch(Class type, String id) {
        resource(type, id);
        return this;
    }

    public PatchMethod patch(String tableName, String id) {
        resource(tableName, id);
        return this;
    }

    public CloudDataMethod update(JSONObject update) {
        mUpdate = update;
        return this;
    }

    @Override
    protected void prepare(HttpURLConnection connection) throws IOException {
        if (mCompatibleMode) {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        } else {
            connection.setRequestMethod("PATCH");
        }
    }

    @Override
    protected String body() {
        return mUpdate == null ? null : mUpdate.toString();
    }

    @Override
    protected void answer(DataObserver observer, int status, Object result) {
        observer.onPatch(status);
    }
}
