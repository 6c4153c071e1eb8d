/*
 * process wraps the parameters in a Request, and callback starts a thread that runs send and then
 * posts the outcome to the main looper. send builds the URL from DefaultConfig's server plus the
 * parameters' path and query, reads the body in the parameters' encoding, and stores a DataResult
 * in the volatile mResult. HTTP 200 goes to success; any other status, or an exception (stored
 * with status 0 and its message), goes to error. getResult stays null until send finishes.
 */
package com.evrebex.portal.data;

import android.os.Handler;
import android.os.Looper;

import com.evrebex.portal.data.utils.DataLog;
import com.evrebex.portal.data.valueobject.DataParams;
import com.evrebex.portal.data.valueobject.DataResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a page's requests to the portal server (DefaultConfig's address) on a background thread
 * and hands each answer to its callback on the main thread.
 */
public class DataChannel {
    private final Config mConfig = new Config();

    public Config config() {
        return mConfig;
    }

    public Request process(DataParams params) {
        return new Request(params);
    }

    public interface DataCallBack<T> {
        void success(T data);

        void error(T data);
    }

    public static class Config {
        private boolean debug;
        /**
         * Probed once per Config: true when android.os.Build can be loaded.
         */
        private final Boolean android = isAndroid();

        public Config debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public boolean getDebug() {
            return debug;
        }

        public Boolean getAndroid() {
            return android;
        }

        private static boolean isAndroid() {
            try {
                Class.forName("android.os.Build");
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    /** One request; callback() sends it, and getResult() gives its answer once it has come. */
    public static class Request {
        private final DataParams mParams;
        /**
         * Volatile so that getResult on another thread sees the result written by the worker
         * thread.
         */
        private volatile DataResult mResult;

        Request(DataParams params) {
            mParams = params;
        }

        public Request callback(final DataCallBack<DataResult> callBack) {
            final Handler handler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // send runs on the worker thread, and only the callback is posted to the main
                    // thread.
                    final boolean ok = send();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ok) {
                                // Both branches get the same mResult, so error callers can still
                                // read its status and text.
                                callBack.success(mResult);
                            } else {
                                callBack.error(mResult);
                            }
                        }
                    });
                }
            }).start();
            return this;
        }

        public DataResult getResult() {
            return mResult;
        }

        private boolean send() {
            String url = DefaultConfig.getServerIp() + mParams.getUrl();
            // The query is appended as given, not encoded here: for example, path "/api/x" with
            // content "a=1" gives <server>/api/x?a=1.
            if (mParams.getParameterContent() != null) {
                url += "?" + mParams.getParameterContent();
            }
            DataLog.debug(mParams.getMethod() + " " + url);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(mParams.getMethod());
                connection.setConnectTimeout(DefaultConfig.getConnectTimeout());
                connection.setReadTimeout(DefaultConfig.getReadTimeout());
                int status = connection.getResponseCode();
                // The error stream can be null; the loop then skips reading and the body becomes
                // "".
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while (in != null && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // The whole body has been read into memory before the connection is closed.
                connection.disconnect();
                mResult = new DataResult(status, out.toString(mParams.getEncoding()));
                DataLog.debug(status + " " + mResult.getString());
                // Only 200 counts as success, so 201 or 204 go to error even though their body was
                // read.
                return status == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                DataLog.error(e);
                // Status 0 marks a failure with no HTTP answer, including a bad URL or an
                // unsupported encoding name.
                mResult = new DataResult(0, e.getMessage());
                return false;
            }
        }
    }
}
