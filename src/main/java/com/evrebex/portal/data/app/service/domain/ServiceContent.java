/*
 * One content entry of a subscription page; inside ServiceContentPage results, HealthCareService
 * decodes url and makes it absolute.
 */
package com.evrebex.portal.data.app.service.domain;

import com.evrebex.portal.data.BaseData;

public class ServiceContent extends BaseData {
    public String id;
    public String description;
    public String caption;
    public String title;
    public long createTime;
    public boolean hasRead;
    public String type;
    public String url;
}
