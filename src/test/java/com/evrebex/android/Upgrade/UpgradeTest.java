/*
 * Tests UpgradeService directly through its binder, without UpgradeApi's dialogs. bind() creates
 * the service under Robolectric and registers a listener that stores the found LatestAppInfo in
 * mInfo and appends errors to mEvents. downloads() returns a download listener that stores the
 * finished file in mFile, records progress in mEvents and passes the file to
 * InstallUtils.installNormal. Tests call upgrade() first and call downLoadApk only once mInfo is
 * set, because the download takes that info as input. A CloudServer is started and stopped around
 * each test.
 */
package com.evrebex.android.Upgrade;

import android.app.Application;
import android.content.Intent;

import com.evrebex.android.NetWork.AsyncFileDownLoader;
import com.evrebex.android.Upgrade.service.UpgradeService;
import com.evrebex.android.Upgrade.service.UpgradeServiceListener;
import com.evrebex.portal.data.app.upgrade.domain.LatestAppInfo;
import com.evrebex.SdkTests;
import com.evrebex.android.Await;
import com.evrebex.stub.server.CloudServer;
import com.evrebex.stub.server.SdkEndpoints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private static final String APP_KEY = "pedometer-app-key";
    /**
     * These are the bytes published to the server, and a finished download is compared with them
     * byte for byte.
     */
    private static final byte[] APK = "new apk".getBytes();
    private CloudServer mServer;
    private final List<String> mEvents = new ArrayList<>();
    private LatestAppInfo mInfo;
    private File mFile;

    @Before
    public void setUp() throws Exception {
        mServer = SdkTests.startServer();
        SdkTests.resetFileProvider();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private UpgradeService bind() {
        UpgradeService service = Robolectric.setupService(UpgradeService.class);
        // The result of onBind is cast to UpgradeBinder. getService then takes the device name,
        // which must match the one used in publishApp.
        UpgradeService.UpgradeBinder binder = (UpgradeService.UpgradeBinder) service.onBind(new Intent());
        return binder.getService("android_phone", new UpgradeServiceListener() {
            @Override
            public void onUpgradeInfoGet(LatestAppInfo data) {
                mInfo = data;
            }

            @Override
            public void onUpgradeException(String msg) {
                mEvents.add("exception");
            }

            @Override
            public void onUpgradeError(LatestAppInfo data) {
                mEvents.add("error " + data.getStatus());
            }

            // Silent progress is ignored so that mEvents holds only what the tests assert on.
            @Override
            public void onSilentUpgradeProgress(int progress) {
            }
        });
    }

    private AsyncFileDownLoader.DownloadListener downloads() {
        return new AsyncFileDownLoader.DownloadListener() {
            @Override
            public void onDownloadFinished(File file) {
                mFile = file;
                // Installing from the finished-download callback is what produces the ACTION_VIEW
                // activity start that the first test reads back from the application.
                InstallUtils.installNormal(RuntimeEnvironment.getApplication(), file.getPath());
            }

            @Override
            public void onDownloadError(Exception exception) {
                mEvents.add("download error");
            }

            @Override
            public void onDownloadProcess(int process) {
                mEvents.add("progress " + process);
            }
        };
    }

    @Test
    public void serviceFindsNewerVersionDownloadsAndAsksForInstall() throws Exception {
        SdkEndpoints.publishApp(APP_KEY, "android_phone", 2, "2.0", "Faster sync", APK);
        UpgradeService service = bind();
        service.upgrade();
        Await.until(() -> mInfo != null);
        assertEquals(2, mInfo.getVersion());
        assertEquals("Faster sync", mInfo.getVersionInfo());

        service.downLoadApk(mInfo, downloads());
        Await.until(() -> mFile != null);
        assertArrayEquals(APK, Files.readAllBytes(mFile.toPath()));
        // Only the last progress entry is checked, so the number of intermediate progress calls
        // doesn't matter, but the last one must be 100.
        assertEquals("progress 100", mEvents.get(mEvents.size() - 1));
        Intent install = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent must carry the APK MIME type, not just the view action.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void noNewerVersionIsAnErrorOf404() throws Exception {
        // The android_phone entry is version 1, which this test treats as not newer, and version 3
        // exists only for android_band. The device name must therefore filter the lookup, and the
        // outcome arrives through onUpgradeError with status 404 instead of through
        // onUpgradeInfoGet.
        SdkEndpoints.publishApp(APP_KEY, "android_phone", 1, "1.0", null, APK);
        SdkEndpoints.publishApp(APP_KEY, "android_band", 3, "3.0", null, APK);
        bind().upgrade();
        Await.until(() -> !mEvents.isEmpty());
        assertEquals("[error 404]", mEvents.toString());
        assertNull(mInfo);
    }

    @Test
    public void failedDownloadIsReported() throws Exception {
        int id = SdkEndpoints.publishApp(APP_KEY, "android_phone", 2, "2.0", null, APK);
        UpgradeService service = bind();
        service.upgrade();
        Await.until(() -> mInfo != null);
        // Removing the APK after the info is fetched lets the version check succeed while the
        // download fails. The failure is reported once through onDownloadError, and mFile stays
        // null.
        SdkEndpoints.removeApk(id);
        service.downLoadApk(mInfo, downloads());
        Await.until(() -> !mEvents.isEmpty());
        assertEquals("[download error]", mEvents.toString());
        assertNull(mFile);
    }
}
