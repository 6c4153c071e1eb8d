/*
 * Page of ServiceContent entries returned by the subscribed content list call.
 */
package com.evrebex.portal.data.app.service.domain;

import java.util.List;

public class ServiceContentPage extends BaseDataPage {
    public List<ServiceContent> list;
}
