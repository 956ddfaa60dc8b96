// Stand-in for Play services' Wearable Node (Play services can't run here): a connected device.
package com.google.android.gms.wearable;

public class Node {
    private final String id;

    Node(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
