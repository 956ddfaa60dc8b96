/*
 * Holds one activity row as public fields, including parsed JSON settings and the sync and deleted
 * flags.
 */
package com.ixnerel.database.models;

import java.io.Serializable;

import org.json.JSONObject;

public class Activity implements Serializable{
    
    public long id;
    public long external_id;
    public long person_id;
    public String type;
    public String image;
    public String color;
    /**
     * Null when ActivityCollection found the stored settings missing or not valid JSON.
     */
    public JSONObject settings;
    public String description;
    public String instruction;
    public int points;
    public int timer;
    public boolean sync;
	public boolean deleted;
    
    /**
     * Stores each argument unchanged in the field of the same name. The settings object is kept by
     * reference, so later changes to it show through the Activity.
     */
    public Activity(long id, long external_id, long person_id, String type, String image, String color, String description, String instruction, int points, int timer, JSONObject settings, boolean sync, boolean deleted) {
        this.id = id;
        this.external_id = external_id;
        this.person_id = person_id;
        this.type = type;
        this.image = image;
        this.settings = settings;
        this.description = description;
        this.instruction = instruction;
        this.points = points;
        this.timer = timer;
        this.color = color;
        this.sync = sync;
        this.deleted = deleted;
    }
}
