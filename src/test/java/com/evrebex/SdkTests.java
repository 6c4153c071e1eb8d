package com.evrebex;

import android.support.v4.content.FileProvider;

import com.evrebex.android.Await;
import com.evrebex.portal.data.app.RetrofitCallback;
import com.evrebex.stub.server.CloudServer;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** What the SDK tests share: the stand-in server, and the answers of Retrofit calls. */
public class SdkTests {

    /** Starts the stand-in server on the manifest's port, waiting while another run holds it. */
    public static CloudServer startServer() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return CloudServer.start(CloudServer.PORT);
            } catch (RuntimeException e) {
                if (tries == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Forgets the file provider's roots: it keeps them in a static map, and each Robolectric test
     * has a new external storage folder.
     */
    public static void resetFileProvider() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Keeps what a call's callback was told: "success", "error" or "exception", and the data. */
    public static class Answer<T> extends RetrofitCallback<T> {
        public String kind;
        public T data;

        @Override
        public void success(T data) {
            this.kind = "success";
            this.data = data;
        }

        @Override
        public void error(T data) {
            this.kind = "error";
            this.data = data;
        }

        @Override
        public void exception(String exceptionMessage) {
            this.kind = "exception " + exceptionMessage;
        }

        public T await() throws Exception {
            Await.until(() -> kind != null);
            return data;
        }
    }
}
