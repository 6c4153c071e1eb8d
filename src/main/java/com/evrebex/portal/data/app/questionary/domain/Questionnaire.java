package com.evrebex.portal.data.app.questionary.domain;

import com.evrebex.portal.data.BaseData;

/**
 * One questionnaire of a mixed content list.
 */
public class Questionnaire extends BaseData {
    public String id;
    public String title;
    public String description;
    public long createTime;
    public String url;
}
