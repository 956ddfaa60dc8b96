/*
 * Holds a date, a success flag and last-modified markers for activity, event and person.
 */
package com.ixnerel.database.models;

import java.util.Date;

public class Sync {
    public Date date;
    public boolean success;
    /**
     * The activity and person markers are kept as text, while the event marker is a Date.
     */
    public String last_modified_activity;
    public Date last_modified_event;
    public String last_modified_person;

    public Sync(Date date, boolean success, String last_modified_activity, Date last_modified_event, String last_modified_person) {
        this.date = date;
        this.success = success;
        this.last_modified_activity = last_modified_activity;
        this.last_modified_event = last_modified_event;
        this.last_modified_person = last_modified_person;
    }

}
