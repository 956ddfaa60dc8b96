/*
 * Holds one location: an id, a description, lat and lon as doubles, and an integer radius. It is
 * serializable, and toString returns the description, which may be null.
 */
package com.ixnerel.database.models;

import java.io.Serializable;

public class Location implements Serializable{

    public long id;
    public String description;
    public double lat;
    public double lon;
    public int radius;

    public Location(long id, String description, double lat, double lon, int radius) {
        this.id = id;
        this.description = description;
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
    }

    public String toString() {
        return this.description;
    }
}
