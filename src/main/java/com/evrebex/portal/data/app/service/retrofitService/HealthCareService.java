/*
 * Wraps HealthCareRService with header and address setup: the constructor builds the Retrofit
 * adapter once, and each public method forwards to the matching interface call. Mix requests are
 * turned into JSON through MixSubscribeParameterWrapper.toString, and the subscribed content
 * request through Gson. Only the subscribed content list is post-processed: its callback is
 * wrapped so each entry's url is decoded and, when relative, prefixed with the stored address
 * before the caller's callback runs.
 */
package com.evrebex.portal.data.app.service.retrofitService;

import com.evrebex.portal.data.BaseData;
import com.evrebex.portal.data.BaseDataInterceptor;
import com.evrebex.portal.data.RestAdapterFactory;
import com.evrebex.portal.data.app.RetrofitCallback;
import com.evrebex.portal.data.app.content.domain.ContentContentPage;
import com.evrebex.portal.data.app.questionary.domain.QuestionnaireContentPage;
import com.evrebex.portal.data.app.service.domain.MixSubscribeParameterWrapper;
import com.evrebex.portal.data.app.service.domain.ServiceContent;
import com.evrebex.portal.data.app.service.domain.ServiceContentPage;
import com.evrebex.portal.data.app.service.domain.ServicesPage;
import com.evrebex.portal.data.app.service.domain.ServicesParameterWrapper;
import com.evrebex.portal.data.app.service.domain.SubscribeParameterWrapper;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import retrofit.RestAdapter;

public class HealthCareService {

    private final HealthCareRService mService;

    /**
     * Kept so relative content urls can be resolved after a subscribed content list arrives.
     */
    private String mAddress;

    public HealthCareService(String address, String applicationKey, String accessToken) {
        // The application key and access token are handed as named headers to the interceptor
        // installed on the adapter.
        List<NameValuePair> headerList = new ArrayList<>(2);
        headerList.add(new BasicNameValuePair("application", applicationKey));
        headerList.add(new BasicNameValuePair("accessToken", accessToken));
        mAddress = address;
        RestAdapter adapter = RestAdapterFactory.createRestAdapter(address, RestAdapterFactory.RestAdapterConfig.DEBUG_DEFAULT, new BaseDataInterceptor(null, headerList, null));
        mService = adapter.create(HealthCareRService.class);
    }

    /**
     * The wrapper must be non-null, since its toString output becomes the json query value; the
     * other mix methods share this rule.
     */
    public void getPersonalMixContentList(String personId, MixSubscribeParameterWrapper parameterWrapper, RetrofitCallback<ContentContentPage> callback) {
        mService.getPersonalMixContentList(personId, parameterWrapper.toString(), callback);
    }

    public void getPersonalMixQuestionnaireList(String personId, MixSubscribeParameterWrapper parameterWrapper, RetrofitCallback<QuestionnaireContentPage> callback) {
        mService.getPersonalMixQuestionnaireList(personId, parameterWrapper.toString(), callback);
    }

    public void getCommonMixContentList(MixSubscribeParameterWrapper parameterWrapper, RetrofitCallback<ContentContentPage> callback) {
        mService.getCommonMixContentList(parameterWrapper.toString(), callback);
    }

    public void getCommonQuestionnaireList(MixSubscribeParameterWrapper parameterWrapper, RetrofitCallback<QuestionnaireContentPage> callback) {
        mService.getCommonMixQuestionnaireList(parameterWrapper.toString(), callback);
    }

    public void getServiceList(String personId, RetrofitCallback<ServicesPage> callback) {
        mService.getServiceList(personId, callback);
    }

    public void subscribeService(String personId, ServicesParameterWrapper parameterWrapper, RetrofitCallback<BaseData> callback) {
        mService.subscribeService(personId, parameterWrapper, callback);
    }

    public void getSubscribeContentList(String personId, SubscribeParameterWrapper parameterWrapper, RetrofitCallback<ServiceContentPage> callback) {
        // A null wrapper leaves the json query null instead of failing; otherwise Gson writes
        // start, size and read, e.g. start 0, size 10 and read false for builder defaults.
        String param = null;
        if(parameterWrapper != null) {
            Gson gson = new Gson();
            param = gson.toJson(parameterWrapper, parameterWrapper.getClass());
        }
        // The wrapping callback rewrites urls before the caller's callback sees the page.
        mService.getSubscribeContentList(personId, param, new GetSubscribeContentListCallback(callback));
    }

    public void markContentIsRead(String personId, String contentId, SubscribeParameterWrapper parameterWrapper, RetrofitCallback<ServiceContent> callback) {
        // No url rewriting here, unlike the list call, so the returned entry keeps the server's
        // url.
        mService.markContentIsRead(personId, contentId, parameterWrapper, callback);
    }

    /**
     * Inner rather than static, so success can read mAddress of the enclosing service.
     */
    private class GetSubscribeContentListCallback extends RetrofitCallback<ServiceContentPage> {

        RetrofitCallback<ServiceContentPage> mCallback;

        public GetSubscribeContentListCallback(RetrofitCallback<ServiceContentPage> callback) {
            this.mCallback = callback;
        }

        @Override
        public void success(ServiceContentPage serviceContentPage) {
            // Decode each content url and make relative ones absolute against the service address
            for(ServiceContent serviceContent : serviceContentPage.list) {
                String url = serviceContent.url;
                try {
                    // For example "%2Fa%2Fb.html" decodes to "/a/b.html", which does not start
                    // with http and so becomes the address followed by "/a/b.html"; https urls are
                    // left as they are since they also start with http.
                    url = URLDecoder.decode(url, "utf-8");
                    if(!url.startsWith("http")) {
                        url = mAddress + url;
                    }
                    // Reached only when decoding succeeds; otherwise the entry keeps its raw url.
                    serviceContent.url = url;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Called after every entry has been rewritten, so the caller sees only final urls.
            mCallback.success(serviceContentPage);
        }

        @Override
        public void error(ServiceContentPage serviceContentPage) {
            // Errors and exceptions pass through unchanged, with no url rewriting.
            mCallback.error(serviceContentPage);
        }

        @Override
        public void exception(String exceptionMessage) {
            mCallback.exception(exceptionMessage);
        }
    }
}
