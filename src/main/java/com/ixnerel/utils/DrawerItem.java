package com.ixnerel.utils;

/**
 * One row of the navigation drawer: a title with either a resource icon or a cached image, and the
 * action handed to the drawer's callback when the row is picked.
 */
public class DrawerItem {
    public String title;
    public int icon = 0;        // 0 = no icon
    public String image = null; // null = no image
    public int action;
    public long extra = 0;

    public DrawerItem(String title, String image, int action) {
        this.title = title;
        this.image = image;
        this.action = action;
    }

    public DrawerItem(String title, int icon, int action) {
        this.title = title;
        this.icon = icon;
        this.action = action;
    }
}
