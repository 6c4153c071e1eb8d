/*
 * Time span a history chart shows; chooses how records are grouped.
 */
package com.evrebex.tracker.pedometer.chart;

public enum HistoryRecordType {
    day,
    week,
    month,
    year,
    total,
}
