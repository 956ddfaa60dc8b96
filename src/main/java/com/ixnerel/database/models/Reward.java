package com.ixnerel.database.models;

/**
 * Reward a person can claim with points. count is how many times the person has claimed it.
 */
public class Reward {

    public long id;
    public String name;
    public String description;
    public String image;
    public int points;
    public int count;

    public Reward(long id, String name, String description, String image, int points, int count) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.image = image;
        this.points = points;
        this.count = count;
    }
}
