/*
 * Static helpers build name/value pair lists for requests: one names the record type as the
 * "action", and two ask for the first ten records from index zero, sorted by collectTime. The two
 * sort helpers differ only in direction.
 */
package com.evrebex.tracker.pedometer.chart;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChartCardUtils {
    public static List<NameValuePair> getRequestHeader(HistoryRecordType type) {
        List<NameValuePair> values = new ArrayList<>();
        // The value is the enum's toString, which is the constant's name unless HistoryRecordType
        // overrides toString.
        values.add(new BasicNameValuePair("action", type.toString()));
        return values;
    }

    public static List<NameValuePair> getOrderDesc() {
        List<NameValuePair> order = new ArrayList<>();
        order.add(new BasicNameValuePair("order", "collectTime desc"));
        order.add(new BasicNameValuePair("start", "0"));
        order.add(new BasicNameValuePair("size", "10"));
        return order;
    }

    public static List<NameValuePair> getOrderAsc() {
        List<NameValuePair> order = new ArrayList<>();
        order.add(new BasicNameValuePair("order", "collectTime asc"));
        order.add(new BasicNameValuePair("start", "0"));
        order.add(new BasicNameValuePair("size", "10"));
        return order;
    }
}
