/*
 * Checks PortalActivity's WebView bridge against a CloudServer. It covers the page asset, the
 * JavaScript interface registered as $top, the list request whose outcome is logged, and the
 * javascript: URLs the activity loads back into the page. logged() searches Robolectric's captured
 * log, and start() builds the activity and takes the WebView as the first child of the content
 * view. The last test checks that DataLog prints a debug line once.
 */
package com.evrebex.portal;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrebex.portal.data.utils.DataLog;
import com.evrebex.portal.data.utils.DataUtils;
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
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {
    private CloudServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = SdkTests.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    /**
     * The one-element array lets the caller keep the activity while the method returns the
     * WebView.
     */
    private static WebView start(PortalActivity[] activity) {
        activity[0] = Robolectric.buildActivity(PortalActivity.class).setup().get();
        return (WebView) ((ViewGroup) activity[0].findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void pageGetsTheServersListThroughTheDataChannelAndCanBeCalled() throws Exception {
        // One content item is added so the list request succeeds and its title "Hello portal"
        // appears in the logged result.
        SdkEndpoints.addContent("news", "article", null, "Hello portal", "/a.html");
        PortalActivity[] activity = new PortalActivity[1];
        WebView webView = start(activity);
        assertTrue(shadowOf(webView).getJavascriptInterface("$top") instanceof PortalInterface);
        try (InputStream page = activity[0].getAssets().open("www/index.html")) {
            // With "\\A" as delimiter, next() returns the whole asset, so the whole page is
            // searched for the callback function.
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("function callback("));
        }

        Await.until(() -> logged("testYiBu success:"));
        assertTrue(logged("Hello portal"));
        // Both the success test and the error test expect this same callback URL, with two empty
        // arguments.
        Await.until(() -> "javascript:callback('','');".equals(shadowOf(webView).getLastLoadedUrl()));

        // The argument contains an apostrophe, which must arrive escaped as \' inside the
        // single-quoted JavaScript string. Idling the main looper lets the load happen before the
        // URL is read.
        activity[0].callMethod("show", "it's");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("javascript:show('it\\'s');", shadowOf(webView).getLastLoadedUrl());
        ((PortalInterface) shadowOf(webView).getJavascriptInterface("$top")).loadPage("index.html");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageIsCalledBackWhenTheServerHasNoList() throws Exception {
        WebView webView = start(new PortalActivity[1]);
        // With no content added, the request takes the error path, which is logged before the same
        // empty callback.
        Await.until(() -> logged("testYiBu error:"));
        Await.until(() -> "javascript:callback('','');".equals(shadowOf(webView).getLastLoadedUrl()));
    }

    @Test
    public void dataLogWritesEachDebugLineOnce() {
        DataUtils.getConfig().debug(true);
        DataLog.debug("one line");
        // Counting the matching lines shows that one debug call yields exactly one log line.
        assertEquals(1, ShadowLog.getLogs().stream().filter(log -> log.msg.contains("one line")).count());
    }
}
