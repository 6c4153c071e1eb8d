/*
 * Base of the cloud-data requests. Subclasses name resources through resource, set the HTTP method
 * in prepare, and may add a body and a reply parser in read. execute opens the connection on a new
 * thread, reads the reply and parses it there, then posts to the main looper. On the main thread,
 * deliver calls answer for the observer passed in, or for every observer registered under mType. A
 * network or parse failure skips answer and reaches those observers as onException.
 */
package com.evrebex.portal.data.cache;

import android.os.Handler;
import android.os.Looper;

import com.evrebex.portal.data.DefaultConfig;
import com.evrebex.portal.data.NoSerialize;
import com.evrebex.portal.data.cache.Exception.CloudDataException;
import com.evrebex.portal.data.cache.data.CloudData;
import com.evrebex.portal.data.cache.data.DataObserver;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * One request on cloud data, at <server>/portal/api/cloud/data/<Res>/<id>[/<Res>[/<id>]].json, a
 * resource being named by its class's simple name. The request runs on a background thread; the
 * answer reaches the observers on the main thread.
 */
public abstract class CloudDataMethod implements DataMethod {

    private static final String PATH = "/portal/api/cloud/data";

    /** Leaves the @NoSerialize fields out of what is sent. */
    protected static final Gson GSON = new GsonBuilder().addSerializationExclusionStrategy(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Only serialization uses this strategy, so the fromJson call in toData still fills
            // @NoSerialize fields.
            return f.getAnnotation(NoSerialize.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    private final String mServerIp;
    /**
     * Shared map from a data class to its observers. A request whose last resource was named by a
     * string has a null mType, so execute() then reaches only observers stored under a null key.
     */
    private final HashMap<Class, List<DataObserver>> mObservers;
    private final List<NameValuePair> mHeads = new ArrayList<NameValuePair>();
    /**
     * Grows segment by segment from PATH, because each resource call appends to it.
     */
    private final StringBuilder mPath = new StringBuilder(PATH);
    /** The class of the last resource named, whose observers get the answer. */
    protected Class mType;
    /**
     * When set, open adds it to the URL as the url-encoded where query parameter.
     */
    protected JSONObject mWhere;

    protected CloudDataMethod(String serverIp, HashMap<Class, List<DataObserver>> observers) {
        mServerIp = serverIp;
        mObservers = observers;
    }

    /** Adds these headers to the ones already set. */
    public CloudDataMethod heads(List<NameValuePair> heads) {
        mHeads.addAll(heads);
        return this;
    }

    /** Names a resource and, unless id is null, one record of it. */
    protected void resource(String name, String id) {
        // Reset so that a string-named resource does not leave an earlier class as the answer
        // target; the Class overload sets the type again right after this call.
        mType = null;
        mPath.append('/').append(name);
        if (id != null) {
            mPath.append('/').append(id);
        }
    }

    protected void resource(Class type, String id) {
        // Example: resource(Note.class, "5") appends "/Note/5" and makes Note the observer key.
        resource(type.getSimpleName(), id);
        mType = type;
    }

    /** Sets the HTTP method (and what goes with it) on the connection. */
    protected abstract void prepare(HttpURLConnection connection) throws IOException;

    /**
     * Null means no request body, so open writes nothing.
     */
    protected String body() {
        return null;
    }

    /** On the background thread: makes of the reply what answer hands on. */
    protected Object read(int status, String reply) {
        // Returns a null result unless a subclass parses the reply.
        return null;
    }

    /** On the main thread: tells one observer. */
    protected abstract void answer(DataObserver observer, int status, Object result);

    /** A record of the reply as a model of this request's class, given its server id. */
    protected CloudData toData(JsonObject json) {
        // The id is removed before fromJson so that Gson does not map it onto a field; it is
        // handed over through setId instead. mType must be a class that implements CloudData, or
        // the cast throws and observers get onException.
        JsonElement id = json.remove("id");
        CloudData data = (CloudData) GSON.fromJson(json, mType);
        if (id != null && !id.isJsonNull()) {
            data.setId(id.getAsString());
        }
        return data;
    }

    @Override
    public void execute() {
        execute(null);
    }

    @Override
    public void execute(final DataObserver observer) {
        // Bound to the main looper rather than the caller's, so execute may be called from any
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays 0 if opening the connection fails before any response arrives.
                int status = 0;
                Object result = null;
                Exception error = null;
                try {
                    HttpURLConnection connection = open();
                    status = connection.getResponseCode();
                    // read runs on this background thread, so parsing stays off the main thread,
                    // and any exception it throws becomes the error.
                    result = read(status, readReply(connection));
                } catch (Exception e) {
                    error = e;
                }
                final int finalStatus = status;
                final Object finalResult = result;
                final Exception finalError = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(observer, finalStatus, finalResult, finalError);
                    }
                });
            }
        }).start();
    }

    private void deliver(DataObserver observer, int status, Object result, Exception error) {
        // Delivers to a copy, so an observer that changes the shared list in its callback does not
        // disturb this loop.
        List<DataObserver> observers = new ArrayList<DataObserver>();
        if (observer != null) {
            observers.add(observer);
        } else if (mObservers.get(mType) != null) {
            observers.addAll(mObservers.get(mType));
        }
        for (DataObserver dataObserver : observers) {
            if (error != null) {
                // The message is the exception's toString, and the original exception is kept as
                // the cause.
                dataObserver.onException(new CloudDataException(error.toString(), error));
            } else {
                answer(dataObserver, status, result);
            }
        }
    }

    private HttpURLConnection open() throws IOException {
        // Example: the server address plus "/portal/api/cloud/data/Note/5" plus ".json". mServerIp
        // must hold the scheme and host.
        String url = mServerIp + mPath + ".json";
        if (mWhere != null) {
            url += "?where=" + URLEncoder.encode(mWhere.toString(), "UTF-8");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(DefaultConfig.getConnectTimeout());
        connection.setReadTimeout(DefaultConfig.getReadTimeout());
        // prepare runs before the body is written, because the request method must be set before
        // getOutputStream. Headers from heads are added after it.
        prepare(connection);
        for (NameValuePair head : mHeads) {
            connection.addRequestProperty(head.getName(), head.getValue());
        }
        String body = body();
        if (body != null) {
            connection.setDoOutput(true);
            // Set only when there is a body; setRequestProperty replaces any Content-Type that
            // heads added.
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        return connection;
    }

    private static String readReply(HttpURLConnection connection) throws IOException {
        // HttpURLConnection throws from getInputStream on 4xx and 5xx, so the error stream is read
        // for those codes instead; it can be null, which gives an empty reply.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
        }
        // Decoded as UTF-8; the result is an empty string when there was no stream.
        return reply.toString("UTF-8");
    }
}
