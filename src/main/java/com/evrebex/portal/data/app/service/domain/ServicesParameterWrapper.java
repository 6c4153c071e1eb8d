/*
 * Request body for subscribing to and unsubscribing from services, filled field by field through
 * its Builder and posted by subscribeService.
 */
package com.evrebex.portal.data.app.service.domain;

import java.util.List;

public class ServicesParameterWrapper {
    public String account;
    public String email;
    public String phone;
    public List<String> service;
    public List<String> unService;

    public static class Builder {
        /**
         * The builder writes straight into this one instance, created along with the builder;
         * create returns it without copying, so later setter calls still change a wrapper already
         * handed out, and repeated create calls return the same object.
         */
        ServicesParameterWrapper mServicesParameterWrapper = new ServicesParameterWrapper();

        public Builder setAccount(String account) {
            mServicesParameterWrapper.account = account;
            return this;
        }

        public Builder setEmail(String email) {
            mServicesParameterWrapper.email = email;
            return this;
        }

        public Builder setPhone(String phone) {
            mServicesParameterWrapper.phone = phone;
            return this;
        }

        /**
         * Stores the caller's list reference, so later changes to that list show up in the
         * wrapper.
         */
        public Builder setSubscribeServiceList(List<String> subscribeServiceList) {
            mServicesParameterWrapper.service = subscribeServiceList;
            return this;
        }

        public Builder setUnSubscribeServiceList(List<String> unSubscribeServiceList) {
            mServicesParameterWrapper.unService = unSubscribeServiceList;
            return this;
        }

        public ServicesParameterWrapper create() {
            return mServicesParameterWrapper;
        }
    }
}
