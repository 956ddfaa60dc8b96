/*
 * Holds one action row (id, description, code, image and order) and can be serialized.
 */
package com.ixnerel.database.models;

import java.io.Serializable;

public class Action implements Serializable{
    
    public long id;
    public String description;
    public String code;
    public String image;
    public int order;
    
    public Action(long id, String text, String code, String image, int order) {
        this.id = id;
        this.description = text;
        this.code = code;
        this.image = image;
        this.order = order;
    }
    
    /**
     * Returns the description, so anything that shows the object through toString displays that
     * text.
     */
    public String toString() {
        return this.description;
    }
}
