/*
 * Pairs an alarm id with the id of its trigger. toString returns the id as text, for example "42"
 * for id 42.
 */
package com.ixnerel.database.models;

import java.io.Serializable;

public class Alarm implements Serializable{
    
    public long id;
    public long trigger;
    
    public Alarm(long id, long trigger) {
        this.id = id;
        this.trigger = trigger;
    }
    
    public String toString() {
        return String.valueOf(id);
    }
}
