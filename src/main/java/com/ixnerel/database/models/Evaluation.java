package com.ixnerel.database.models;

/**
 * Evaluation given to an event by a carer. color is the name of a colour resource.
 */
public class Evaluation {

    public long id;
    public String name;
    public String color;
    public String image;

    public Evaluation(long id, String name, String color, String image) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.image = image;
    }
}
