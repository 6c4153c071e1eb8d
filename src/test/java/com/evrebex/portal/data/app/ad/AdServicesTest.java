/*
 * Calls SplashService and SceneAdService against a CloudServer that holds no ads, and checks that
 * both report status 404 through the error side of their callback. SdkTests.Answer serves as the
 * callback. await() gives the returned object, and kind tells which side was called.
 */
package com.evrebex.portal.data.app.ad;


import com.evrebex.SdkTests.Answer;
import com.evrebex.portal.data.app.ad.domain.SceneAds;
import com.evrebex.portal.data.app.ad.domain.Splash;
import com.evrebex.portal.data.app.ad.service.SceneAdService;
import com.evrebex.portal.data.app.ad.service.SplashService;
import com.evrebex.SdkTests;
import com.evrebex.stub.server.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdServicesTest {
    private static final String SERVER = "http://127.0.0.1:18089";
    private CloudServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = SdkTests.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void splashAndSceneAdsReachTheirCallbacksWithNoAd() throws Exception {
        Answer<Splash> splash = new Answer<>();
        // The fresh Splash and SceneAds objects are passed in for the services to fill, and the
        // status is read from what await() returns.
        new SplashService(SERVER).getSplash("pedometer-app-key", 480, 800, "android_phone", new Splash(), splash);
        assertEquals(404, splash.await().getStatus());
        assertEquals("error", splash.kind);

        Answer<SceneAds> scenes = new Answer<>();
        new SceneAdService(SERVER).getSceneAds("pedometer-app-key", 0L, "android_phone", new SceneAds(), scenes);
        assertEquals(404, scenes.await().getStatus());
        assertEquals("error", scenes.kind);
    }
}
