// Stand-in for Play services' PutDataRequest (Play services can't run here): the content a
// putDataItem call stores at its path. Urgency has no effect: the in-memory layer delivers at once.
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public PutDataRequest setUrgent() {
        return this;
    }

    @Override
    public String toString() {
        return "PutDataRequest[" + path + " " + dataMap + "]";
    }
}
