/*
 * Paging counters shared by every page type here; each subclass adds only a typed list field.
 */
package com.evrebex.portal.data.app.service.domain;

import com.evrebex.portal.data.BaseData;

public class BaseDataPage extends BaseData {
    public int totalPage;
    public int currentPage;
    public int start;
    public int size;
    public int count;
}
