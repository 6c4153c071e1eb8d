/*
 * Drives UpgradeApi end to end against a CloudServer started for each test, checking which dialogs
 * appear and which UpgradeListener callbacks fire. Each test either publishes an app version
 * through SdkEndpoints or publishes nothing, calls upgrade, and then acts on the notice dialog,
 * which it finds by its fragment tag. The listener registered in setUp records each callback as a
 * word in mEvents. A test can therefore check the exact callback sequence by comparing
 * mEvents.toString() with a string such as "[cancel]". setUp starts the server and tearDown stops
 * it, so each test sees only the versions it publishes itself.
 */
package com.evrebex.android.Upgrade;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.evrebex.SdkTests;
import com.evrebex.android.Await;
import com.evrebex.stub.server.CloudServer;
import com.evrebex.stub.server.SdkEndpoints;
import com.evrebex.tracker.pedometer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeApiTest {
    private static final String APP_KEY = "pedometer-app-key";
    private CloudServer mServer;
    private FragmentActivity mActivity;
    private UpgradeApi mApi;
    /**
     * Tests compare the string form of the whole list, so an extra or repeated callback fails the
     * assertion, not just a missing one.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = SdkTests.startServer();
        SdkTests.resetFileProvider();
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mApi = new UpgradeApi(mActivity);
        // This must equal the device name passed to publishApp in the tests, or the server has no
        // version for this device.
        mApi.setDeviceName("android_phone");
        mApi.setUpgradeListener(new UpgradeListener() {
            @Override
            public void onUpgradeCancel() {
                mEvents.add("cancel");
            }

            @Override
            public void onUpgradeFailure() {
                mEvents.add("failure");
            }

            @Override
            public void onSilentUpgrade() {
                mEvents.add("silent");
            }

            @Override
            public void noNeedToUpgrade() {
                mEvents.add("no need");
            }
        });
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private Fragment dialog(String tag) {
        return mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private Fragment noticeShown() throws Exception {
        // The wait needs both the fragment and its view, because the tests call findViewById on
        // the notice's view right after this returns.
        Await.until(() -> dialog("UpgradeNoticeDialog") != null && dialog("UpgradeNoticeDialog").getView() != null);
        return dialog("UpgradeNoticeDialog");
    }

    @Test
    public void noticeThenDownloadThenInstallScreen() throws Exception {
        // Version name "2.0" and notes "Faster sync" are what the notice's title ("Version 2.0 is
        // available") and content text are checked against.
        SdkEndpoints.publishApp(APP_KEY, "android_phone", 2, "2.0", "Faster sync", "apk".getBytes());
        mApi.upgrade();
        Fragment notice = noticeShown();
        assertEquals("Version 2.0 is available", ((TextView) notice.getView().findViewById(R.id.sdk_upgrade_title)).getText().toString());
        assertEquals("Faster sync", ((TextView) notice.getView().findViewById(R.id.sdk_upgrade_content)).getText().toString());

        // The right button starts the download. The test then waits for an ACTION_VIEW activity
        // start, which opens the install screen. By that point the progress dialog must be gone
        // and no listener callback may have fired.
        notice.getView().findViewById(R.id.sdk_upgrade_right).performClick();
        Await.until(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent install = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertNull(dialog("UpgradeProgressDialog"));
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void laterCancels() throws Exception {
        SdkEndpoints.publishApp(APP_KEY, "android_phone", 2, "2.0", null, "apk".getBytes());
        mApi.upgrade();
        // The left button dismisses the notice, and cancel must be the only callback.
        noticeShown().getView().findViewById(R.id.sdk_upgrade_left).performClick();
        Await.until(() -> dialog("UpgradeNoticeDialog") == null);
        assertEquals("[cancel]", mEvents.toString());
    }

    @Test
    public void noNewerVersionNeedsNoUpgrade() throws Exception {
        // Nothing is published, so the check finds no newer version: only noNeedToUpgrade fires
        // and no notice is shown.
        mApi.upgrade();
        Await.until(() -> !mEvents.isEmpty());
        assertEquals("[no need]", mEvents.toString());
        assertNull(dialog("UpgradeNoticeDialog"));
    }

    @Test
    public void failedDownloadIsAFailure() throws Exception {
        int id = SdkEndpoints.publishApp(APP_KEY, "android_phone", 2, "2.0", null, "apk".getBytes());
        mApi.upgrade();
        Fragment notice = noticeShown();
        // The APK is removed after the notice is up, so the check succeeds but the download fails
        // once the right button is pressed. Exactly one failure callback is expected and no
        // install activity may start.
        SdkEndpoints.removeApk(id);
        notice.getView().findViewById(R.id.sdk_upgrade_right).performClick();
        Await.until(() -> !mEvents.isEmpty() && dialog("UpgradeProgressDialog") == null);
        assertEquals("[failure]", mEvents.toString());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void silentUpgradeDownloadsAndInstallsWithNoDialog() throws Exception {
        SdkEndpoints.publishApp(APP_KEY, "android_phone", 2, "2.0", null, "apk".getBytes());
        // upgrade(true, null) takes the silent path, which shows no dialog, so completion is
        // detected through a log line rather than a started activity.
        mApi.upgrade(true, null);
        Await.until(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Silent install of")));
        assertEquals("[silent]", mEvents.toString());
        // The logged path ends in a file name built from the app key and the version name, here
        // pedometer-app-key-2.0.apk.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("LatestApk/pedometer-app-key-2.0.apk")));
        assertNull(dialog("UpgradeNoticeDialog"));
        assertNull(dialog("UpgradeProgressDialog"));
    }
}
