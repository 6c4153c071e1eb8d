package com.evrebex.android.NetWork;

import android.os.AsyncTask;

import com.evrebex.SdkTests;
import com.evrebex.android.Await;
import com.evrebex.stub.server.CloudServer;
import com.evrebex.stub.server.SdkEndpoints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AsyncFileDownLoaderTest {
    /**
     * 8 << 20 = 8,388,608 bytes; static, so every test in the class shares it, and only the last
     * byte is ever set.
     */
    private static final byte[] DATA = new byte[8 << 20];
    private CloudServer mServer;
    private final List<Object> mEvents = new ArrayList<>();
    /**
     * Each test instance gets this path under the app's cache folder.
     */
    private final String mFolder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloads").getPath();

    @Before
    public void setUp() throws Exception {
        mServer = SdkTests.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private AsyncFileDownLoader.DownloadListener listener() {
        return new AsyncFileDownLoader.DownloadListener() {
            @Override
            public void onDownloadFinished(File file) {
                mEvents.add(file);
            }

            @Override
            public void onDownloadError(Exception exception) {
                mEvents.add(exception);
            }

            @Override
            public void onDownloadProcess(int process) {
                mEvents.add(process);
            }
        };
    }

    @Test
    public void fetchesTheFileUnderItsServedNameWithProgress() throws Exception {
        // A non-zero last byte makes a file that was cut short, or left zero-filled at its end,
        // differ from DATA.
        DATA[DATA.length - 1] = 7;
        int id = SdkEndpoints.publishApp("key", "android_phone", 2, "2.0", null, DATA);
        new AsyncFileDownLoader(mFolder).executeTask("http://127.0.0.1:18089/portal/api/app/apk/" + id + ".apk", listener());
        // Waits for the File, which comes after the progress values; the other events stay in the
        // list.
        Await.until(() -> !mEvents.isEmpty() && mEvents.get(mEvents.size() - 1) instanceof File);
        File file = (File) mEvents.remove(mEvents.size() - 1);
        // The downloader was given no file name, so "key-2.0.apk" comes from the response and
        // matches the key and version published, not the URL's last segment.
        assertEquals("key-2.0.apk", file.getName());
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        // The last progress event before the file is 100.
        assertEquals(100, mEvents.get(mEvents.size() - 1));
    }

    @Test
    public void servedNameWithAFolderIsSavedInTheDownloadFolder() throws Exception {
        mServer.handle("/named/", exchange -> {
            // The served name has a folder part, yet only "day.csv" is used, directly inside the
            // download folder.
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"reports/day.csv\"");
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        new AsyncFileDownLoader(mFolder).executeTask("http://127.0.0.1:18089/named/file", listener());
        // Stops on the first event that is not progress, the File or an Exception, so a failure
        // shows in the equality check below.
        Await.until(() -> !mEvents.isEmpty() && !(mEvents.get(mEvents.size() - 1) instanceof Integer));
        assertEquals(new File(mFolder, "day.csv"), mEvents.get(mEvents.size() - 1));
    }

    @Test
    public void cancelMidwayEndsTheTaskWithNothingMoreTold() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        mServer.handle("/slow/", exchange -> {
            // The header promises all of DATA, but only 1000 bytes follow before the handler
            // blocks on the latch.
            exchange.sendResponseHeaders(200, DATA.length);
            OutputStream out = exchange.getResponseBody();
            out.write(DATA, 0, 1000);
            out.flush();
            try {
                // Waits at most 5 s; the count-down after the cancel lets the handler go on at
                // once, and a failing write lands in the catch, which closes the exchange.
                release.await(5, TimeUnit.SECONDS);
                out.write(DATA, 1000, DATA.length - 1000);
                out.close();
            } catch (Exception e) {
                exchange.close();
            }
        });
        // Given a file name, so no name from the response is needed.
        AsyncFileDownLoader downLoader = new AsyncFileDownLoader(mFolder, "slow.bin");
        downLoader.executeTask("http://127.0.0.1:18089/slow/file", listener());
        // The first event is a progress value, which shows the transfer had started before the
        // cancel.
        Await.until(() -> !mEvents.isEmpty());
        downLoader.cancleDownload(true);
        release.countDown();
        Await.until(() -> downLoader.getStatus() == AsyncTask.Status.FINISHED);
        // Only the single progress value 0 from the first 1000 bytes: the cancel stops any finish,
        // error or further progress from being reported.
        assertEquals("[0]", mEvents.toString());
        assertTrue(downLoader.isCancelled());
    }
}
