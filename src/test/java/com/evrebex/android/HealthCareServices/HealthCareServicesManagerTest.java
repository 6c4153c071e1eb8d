package com.evrebex.android.HealthCareServices;


import com.evrebex.SdkTests.Answer;
import com.evrebex.portal.data.BaseData;
import com.evrebex.portal.data.app.content.domain.ContentContentPage;
import com.evrebex.portal.data.app.questionary.domain.QuestionnaireContentPage;
import com.evrebex.portal.data.app.service.domain.MixSubscribeParameterWrapper;
import com.evrebex.portal.data.app.service.domain.ServiceContent;
import com.evrebex.portal.data.app.service.domain.ServiceContentPage;
import com.evrebex.portal.data.app.service.domain.ServicesPage;
import com.evrebex.portal.data.app.service.domain.ServicesParameterWrapper;
import com.evrebex.portal.data.app.service.domain.SubscribeParameterWrapper;
import com.evrebex.SdkTests;
import com.evrebex.stub.server.CloudServer;
import com.evrebex.stub.server.SdkEndpoints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HealthCareServicesManagerTest {
    private CloudServer mServer;
    private HealthCareServicesManager mManager;

    @Before
    public void setUp() throws Exception {
        mServer = SdkTests.startServer();
        mManager = new HealthCareServicesManager(RuntimeEnvironment.getApplication());
        // Added in this order, and the tests expect "Sleep" at index 0 and "Walk" at index 1 of
        // the service list.
        SdkEndpoints.addService("sleep", "Sleep");
        SdkEndpoints.addService("walk", "Walk");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * When on is true the service goes in the subscribe list, otherwise in the unsubscribe list;
     * the wrapper carries the one service either way.
     */
    private void subscribe(String service, boolean on) throws Exception {
        ServicesParameterWrapper.Builder builder = new ServicesParameterWrapper.Builder();
        if (on) {
            builder.setSubscribeServiceList(Collections.singletonList(service));
        } else {
            builder.setUnSubscribeServiceList(Collections.singletonList(service));
        }
        Answer<BaseData> answer = new Answer<>();
        mManager.subscribeService("p1", builder.create(), answer);
        answer.await();
        // On failure kind stays "error" or "exception …", so the test stops at the step that
        // failed.
        assertEquals("success", answer.kind);
    }

    private ServicesPage services() throws Exception {
        Answer<ServicesPage> answer = new Answer<>();
        mManager.getServiceList("p1", answer);
        // The data is null if the call ended in an exception, because Answer keeps no data then.
        return answer.await();
    }

    private ServiceContentPage subscribed(int start, int size) throws Exception {
        Answer<ServiceContentPage> answer = new Answer<>();
        mManager.getSubscribeContentList("p1", new SubscribeParameterWrapper.Builder().setStart(start).setSize(size).create(), answer);
        return answer.await();
    }

    @Test
    public void subscribeAndUnsubscribe() throws Exception {
        subscribe("walk", true);
        ServicesPage page = services();
        assertEquals("Sleep", page.list.get(0).name);
        // Only walk was subscribed, so sleep is not marked.
        assertFalse(page.list.get(0).hasSubscribe);
        assertTrue(page.list.get(1).hasSubscribe);

        subscribe("walk", false);
        // Unsubscribing through the same call turns the flag off again.
        assertFalse(services().list.get(1).hasSubscribe);
    }

    @Test
    public void subscribedContentsArePagedWithAbsoluteUrlsAndCanBeMarkedRead() throws Exception {
        // addContent returns the content's id, kept here for markContentIsRead below.
        String first = SdkEndpoints.addContent("sleep", "article", "tips", "Sleep early", "/articles/1.html");
        // Given as an absolute URL, while the other two contents are paths on the server.
        SdkEndpoints.addContent("sleep", "article", "tips", "Nap", "http://127.0.0.1:18089/articles/2.html");
        // Belongs to walk, which is not subscribed, so it never shows in these pages.
        SdkEndpoints.addContent("walk", "article", "tips", "Walk more", "/articles/3.html");
        subscribe("sleep", true);

        ServiceContentPage page = subscribed(0, 1);
        // Two subscribed contents at one per page give count 2 and totalPage 2.
        assertEquals(2, page.count);
        assertEquals(2, page.totalPage);
        // The content added later comes first.
        assertEquals("Nap", page.list.get(0).title);
        assertEquals("http://127.0.0.1:18089/articles/2.html", page.list.get(0).url);
        page = subscribed(1, 1);
        // The path "/articles/1.html" comes back prefixed with the server's base address, while
        // the URL that was already absolute is unchanged.
        assertEquals("http://127.0.0.1:18089/articles/1.html", page.list.get(0).url);
        assertFalse(page.list.get(0).hasRead);

        Answer<ServiceContent> read = new Answer<>();
        mManager.markContentIsRead("p1", first, new SubscribeParameterWrapper.Builder().setRead(true).create(), read);
        // The answer carries the updated content, and the next page fetch shows the flag was kept.
        assertTrue(read.await().hasRead);
        assertTrue(subscribed(1, 1).list.get(0).hasRead);
    }

    @Test
    public void mixListsArePersonalOrCommonAndKeepToTheTag() throws Exception {
        SdkEndpoints.addContent("sleep", "article", "tips", "Sleep early", "/articles/1.html");
        SdkEndpoints.addContent("sleep", "questionnaire", "survey", "How do you sleep?", "/q/1.html");
        SdkEndpoints.addContent("walk", "article", "tips", "Walk more", "/articles/2.html");
        subscribe("sleep", true);

        Answer<ContentContentPage> personal = new Answer<>();
        mManager.getPersonalMixContentList("p1", new MixSubscribeParameterWrapper.Builder().setTag("tips").create(), personal);
        // Only the subscribed sleep article tagged "tips" matches: the questionnaire is tagged
        // "survey" and the walk article's service is not subscribed.
        assertEquals("Sleep early", personal.await().list.get(0).title);
        assertEquals(1, personal.data.count);

        Answer<QuestionnaireContentPage> common = new Answer<>();
        mManager.getCommonQuestionnaireList(new MixSubscribeParameterWrapper.Builder().setStart(1).setSize(1).create(), common);
        // count 3 covers all three contents, across both services and whatever the subscriptions;
        // start 1 with size 1 returns one item, the questionnaire.
        assertEquals(3, common.await().count);
        assertEquals("How do you sleep?", common.data.list.get(0).title);
    }
}
