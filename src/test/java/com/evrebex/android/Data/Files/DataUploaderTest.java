package com.evrebex.android.Data.Files;


import com.evrebex.portal.data.app.cloud.domain.CloudFiles;
import com.evrebex.SdkTests;
import com.evrebex.android.Await;
import com.evrebex.android.Authentication.AuthenticationHelper;
import com.evrebex.stub.server.CloudServer;
import com.evrebex.tracker.pedometer.user.TestAccount;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DataUploaderTest {
    private CloudServer mServer;
    private DataUploader mUploader;
    /**
     * Holds mixed types: callers cast the entry they take, so an unexpected kind of result fails
     * the cast.
     */
    private final List<Object> mResults = new ArrayList<>();
    private final DataUploader.OnUploadFilesListener mListener = new DataUploader.OnUploadFilesListener() {
        @Override
        public void onUploadFinish(String url) {
            mResults.add(url);
        }

        @Override
        public void onException(Exception exception) {
            mResults.add(exception);
        }

        @Override
        public void onGetSucceed(CloudFiles cloudFiles) {
            mResults.add(cloudFiles);
        }

        @Override
        public void onDeleteSucceed() {
            mResults.add("deleted");
        }

        @Override
        public void onError(int errorCode) {
            mResults.add(errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        mServer = SdkTests.startServer();
        TestAccount.register("ann@example.com", "secret1", true);
        mUploader = DataUploader.newInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private Object next() throws Exception {
        Await.until(() -> !mResults.isEmpty());
        return mResults.remove(0);
    }

    private String upload(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The file sits in the app's cache folder under the given name, which getFiles later
        // filters on.
        Files.write(file.toPath(), bytes);
        mUploader.uploadFiles(file, "avatar", mListener);
        // A failure arrives as an Exception or an Integer, and the cast to String then fails the
        // test.
        return (String) next();
    }

    /** A file's download with the signed-in token, as the image loader sends it. */
    private static HttpURLConnection get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("accessToken",
                AuthenticationHelper.getInstance(RuntimeEnvironment.getApplication()).getAccessToken());
        return connection;
    }

    private static int status(String url) throws Exception {
        return get(url).getResponseCode();
    }

    @Test
    public void uploadedFileComesBackFromItsUrl() throws Exception {
        String url = upload("me.png", new byte[]{1, 2, 3});
        // getInputStream throws for an error status, so a failed download fails here rather than
        // at the byte check.
        try (InputStream in = get(url).getInputStream()) {
            byte[] back = new byte[8];
            // A single read into an 8-byte buffer must return exactly the 3 bytes that were
            // uploaded.
            assertEquals(3, in.read(back));
            assertArrayEquals(new byte[]{1, 2, 3}, java.util.Arrays.copyOf(back, 3));
        }
    }

    @Test
    public void fileWithNoExtensionUploads() throws Exception {
        // A name without a dot still gets a URL that downloads with 200.
        String url = upload("notes", new byte[]{4});
        assertEquals(200, status(url));
    }

    @Test
    public void getFilesFiltersByEachCallsOwnConditionsAndDeletesWhatItGot() throws Exception {
        String first = upload("a.png", new byte[]{1});
        String second = upload("b.png", new byte[]{2});

        mUploader.getFiles("avatar", Collections.singletonList(new BasicNameValuePair("name", "a.png")), mListener);
        CloudFiles a = ((CloudFiles) next()).list.get(0);
        assertEquals("avatar", a.getMetadata().getCatalog());
        // Exactly one result, b.png's: the name condition of the previous call is not carried
        // over.
        mUploader.getFiles("avatar", Collections.singletonList(new BasicNameValuePair("name", "b.png")), mListener);
        List<CloudFiles> b = ((CloudFiles) next()).list;
        assertEquals(1, b.size());
        // getFileUrl rebuilds the same URL that the upload reported.
        assertEquals(second, mUploader.getFileUrl(b.get(0)));

        mUploader.deleteFiles(a, mListener);
        assertEquals("deleted", next());
        // Only the deleted file's URL turns 404; the other file still downloads.
        assertEquals(404, status(first));
        assertEquals(200, status(second));
    }

    @Test
    public void deletingAMissingFileIsAnError() throws Exception {
        // Id 99 was never uploaded; the server's 404 comes back through onError as an Integer.
        mUploader.deleteFiles("avatar", "http://127.0.0.1:18089/portal/api/cloud/files/avatar/99.json", mListener);
        assertEquals(404, next());
    }
}
