/*
 * Holds one client row: id, name, avatar, points and remote_schedule. toString returns the name.
 */
package com.ixnerel.database.models;

public class Client{
    public long id;
    public String name;
    public String avatar;
    public int points;
    /**
     * ClientCollection sets this to true when the column is NULL or 1.
     */
    public boolean remote_schedule;
    
    
    public Client(long id, String name, String avatar, int points, boolean remote_schedule) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.points = points;
        this.remote_schedule = remote_schedule;
    }
    
    public String toString() {
        return this.name;
    }
}
