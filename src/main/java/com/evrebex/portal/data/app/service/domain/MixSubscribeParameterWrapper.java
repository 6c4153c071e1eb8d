/*
 * Carries the query for the mixed content and questionnaire calls and renders it as a JSON string
 * through toString, which HealthCareService sends as the json query value. Values arrive either
 * through the four-argument constructor or through the Builder. The Builder's defaults match the
 * field defaults of start 0 and size 10.
 */
package com.evrebex.portal.data.app.service.domain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixSubscribeParameterWrapper {
    private static final String SERVICE = "service";
    private static final String START = "start";
    private static final String SIZE = "size";
    private static final String TAG = "tag";

    private String service;
    private int start = 0;
    private int size = 10;
    private String tag;

    public MixSubscribeParameterWrapper() {
    }

    public MixSubscribeParameterWrapper(String service, int start, int size, String tag) {
        this.service = service;
        this.start = start;
        this.size = size;
        this.tag = tag;
    }

    @Override
    public String toString() {
        // Stays empty if building the JSON fails, so a failure yields an empty string rather than
        // an exception reaching the caller.
        String s = "";
        try {
            JSONObject wrapperJson = new JSONObject();
            JSONArray serviceArray = new JSONArray();
            // The single service is wrapped in a one-element array, and the key is left out
            // entirely when service is null; e.g. service "news", start 20, size 10 and no tag
            // give service ["news"], start 20, size 10 and no tag key.
            if(this.service != null) {
                serviceArray.put(service);
                wrapperJson.put(SERVICE, serviceArray);
            }
            wrapperJson.put(START, start);
            wrapperJson.put(SIZE, size);
            if(tag != null) {
                wrapperJson.put(TAG, tag);
            }
            s = wrapperJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    public static class Builder {
        private String mService;
        private int mStart = 0;
        private int mSize = 10;
        private String mTag;

        public MixSubscribeParameterWrapper.Builder setStart(int start) {
            this.mStart = start;
            return this;
        }

        public MixSubscribeParameterWrapper.Builder setSize(int size) {
            this.mSize = size;
            return this;
        }

        public MixSubscribeParameterWrapper.Builder setServices(String services) {
            this.mService = services;
            return this;
        }

        public MixSubscribeParameterWrapper.Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        /**
         * Builds a fresh wrapper on each call, so one builder can produce several independent
         * wrappers.
         */
        public MixSubscribeParameterWrapper create() {
            return new MixSubscribeParameterWrapper(mService, mStart, mSize, mTag);
        }


    }

}
