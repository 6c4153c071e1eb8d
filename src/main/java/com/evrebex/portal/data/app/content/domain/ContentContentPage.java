/*
 * Paging result whose list field carries Content items beside the inherited counters.
 */
package com.evrebex.portal.data.app.content.domain;

import com.evrebex.portal.data.app.service.domain.BaseDataPage;

import java.util.List;

public class ContentContentPage extends BaseDataPage {

    public List<Content> list;

}
