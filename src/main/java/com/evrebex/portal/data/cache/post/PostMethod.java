package com.evrebex.portal.data.cache.post;

import com.evrebex.portal.data.cache.CloudDataMethod;
import com.evrebex.portal.data.cache.data.CloudData;
import com.evrebex.portal.data.cache.data.DataObserver;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * POST of one record or of a list of them (a JSON array). The reply holds the stored records with
 * their server ids, which reach the models through setId; the answer is onPost with the record
 * posted (null for a list).
 */
public class PostMethod extends CloudDataMethod {

    private Object mValue;

    public PostMethod(String serverIp, HashMap<Class, List<DataObserver>> observers) {
        super(serverIp, observers);
    }

    public PostMethod post(Class type, String id) {
        resource(type, id);
        return this;
    }

    public PostMethod post(String tableName, String id) {
        resource(tableName, id);
        return this;
    }

    /** Posts data as a new record of its class under what is named so far. */
    public PostMethod post(CloudData data) {
        resource(data.getClassType(), null);
        mValue = data;
        return this;
    }

    public PostMethod value(List<? extends CloudData> values) {
        mValue = values;
        return this;
    }

    /** Sent to the server in the relation header. */
    public CloudDataMethod relation(Relation relation) {
        return heads(Collections.singletonList(new BasicNameValuePair("relation", relation.name())));
    }

    @Override
    protected void prepare(HttpURLConnection connection) throws IOException {
        connection.setRequestMethod("POST");
    }

    @Override
    protected String body() {
        return GSON.toJson(mValue);
    }

    @Override
    protected Object read(int status, String reply) {
        if (status != HttpURLConnection.HTTP_OK) {
            return mValue instanceof CloudData ? mValue : null;
        }
        JsonElement stored = JsonParser.parseString(reply);
        if (mValue instanceof CloudData) {
            ((CloudData) mValue).setId(stored.getAsJsonObject().get("id").getAsString());
            return mValue;
        }
        JsonArray records = stored.getAsJsonArray();
        List<CloudData> values = (List<CloudData>) mValue;
        for (int i = 0; i < values.size(); i++) {
            values.get(i).setId(records.get(i).getAsJsonObject().get("id").getAsString());
        }
        return null;
    }

    @Override
    protected void answer(DataObserver observer, int status, Object result) {
        observer.onPost(status, (CloudData) result);
    }
}
