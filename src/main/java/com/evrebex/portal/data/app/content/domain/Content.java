package com.evrebex.portal.data.app.content.domain;

import com.evrebex.portal.data.BaseData;

/**
 * One article of a mixed content list.
 */
public class Content extends BaseData {
    public String id;
    public String title;
    public String description;
    public long createTime;
    public String url;
}
