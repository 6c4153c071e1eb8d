/*
 * Page of Services entries returned by the service list call.
 */
package com.evrebex.portal.data.app.service.domain;

import java.util.List;

public class ServicesPage extends BaseDataPage {
    public List<Services> list;
}
