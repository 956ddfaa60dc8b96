/*
 * Holds one timer row: id, trigger_id, a date, a started time and a marked_completed flag. It is
 * serializable.
 */
package com.ixnerel.database.models;

import java.io.Serializable;
import java.util.Date;

public class Timer implements Serializable{
    
    public long id;
    public long trigger_id;
    public Date date;
    public Date started;
    public boolean marked_completed;
    
    /**
     * Zero ids, null dates and not completed; both constructors start marked_completed at false.
     */
    public Timer() {
        id = 0;
        trigger_id = 0;
        date = null;
        started = null;
        marked_completed = false;
    }
    public Timer(long id, long trigger_id, Date date, Date started) {
        this.id = id;
        this.trigger_id = trigger_id;
        this.date = date;
        this.started = started;
        this.marked_completed = false;
    }
}
