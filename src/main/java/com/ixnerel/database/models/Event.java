/*
 * Holds one event row with its ids, timestamps, type, sync and seen flags, message, status, points
 * and evaluation id. Three constructors fill more and more of the fields, and any field a
 * constructor does not take keeps its field default.
 */
package com.ixnerel.database.models;

import java.util.Date;

public class Event{
    public long id;
    public long external_id;
    public long trigger_id;
    /**
     * -1 unless a constructor that takes activity_id sets it.
     */
    public long activity_id = -1;
    /**
     * -1 unless the fifteen-argument constructor sets it.
     */
    public long part_id = -1;
    /**
     * date, created and deleted may be null when the stored text was NULL or failed to parse.
     */
    public Date date;
    public Date created;
    public String type;
    public boolean synced;
    /**
     * Stays false when the twelve-argument constructor is used.
     */
    public boolean seen = false;
    public String message;
    public int points;
    public String status;
    public Date deleted;
    public long evaluation_id;
    
    /**
     * Leaves activity_id and part_id at -1 and seen at false.
     */
    public Event(long id, long external_id, long trigger_id, Date date, Date created, Date deleted, String type, boolean synced, String message, String status, int points, long evaluation_id) {
        this.id = id;
        this.trigger_id = trigger_id;
        this.external_id = external_id;
        this.date = date;
        this.created = created;
        this.type = type;
        this.synced = synced;
        this.message = message;
        this.points = points;
        this.status = status;
        this.deleted = deleted;
        this.evaluation_id = evaluation_id;
    }
    
    /**
     * Same as the fifteen-argument form, except that part_id stays -1.
     */
    public Event(long id, long external_id, long trigger_id, long activity_id, Date date, Date created, Date deleted, String type, boolean synced, String message, String status, int points, boolean seen, long evaluation_id) {
        this.id = id;
        this.trigger_id = trigger_id;
        this.activity_id = activity_id;
        this.external_id = external_id;
        this.date = date;
        this.created = created;
        this.type = type;
        this.synced = synced;
        this.seen = seen;
        this.message = message;
        this.points = points;
        this.status = status;
        this.deleted = deleted;
        this.evaluation_id = evaluation_id;
    }
    
    /**
     * Sets every field; EventCollection uses this constructor for rows read from the database.
     */
    public Event(long id, long external_id, long trigger_id, long activity_id, long part_id, Date date, Date created, Date deleted, String type, boolean synced, String message, String status, int points, boolean seen, long evaluation_id) {
        this.id = id;
        this.trigger_id = trigger_id;
        this.activity_id = activity_id;
        this.external_id = external_id;
        this.part_id = part_id;
        this.date = date;
        this.created = created;
        this.type = type;
        this.synced = synced;
        this.message = message;
        this.points = points;
        this.status = status;
        this.deleted = deleted;
        this.seen = seen;
        this.evaluation_id = evaluation_id;
    }
}
