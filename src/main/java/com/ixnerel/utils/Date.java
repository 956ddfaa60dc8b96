package com.ixnerel.utils;

/**
 * Dates of the events an activity screen records.
 */
public class Date {

    /**
     * The occurrence's day with the current time of day; now when the day is not known.
     */
    public static java.util.Date get_event_date(java.util.Date date) {
        java.util.Date now = new java.util.Date();
        if (date == null) return now;
        java.util.Date event_date = new java.util.Date(date.getTime());
        event_date.setHours(now.getHours());
        event_date.setMinutes(now.getMinutes());
        event_date.setSeconds(now.getSeconds());
        return event_date;
    }
}
