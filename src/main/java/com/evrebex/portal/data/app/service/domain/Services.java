/*
 * One service entry listed in a ServicesPage, including its hasSubscribe flag.
 */
package com.evrebex.portal.data.app.service.domain;

import com.evrebex.portal.data.BaseData;

public class Services extends BaseData {
    public String id;
    public String name;
    public String shortName;
    public String description;
    public boolean hasSubscribe;
}
