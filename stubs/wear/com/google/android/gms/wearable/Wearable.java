// Stand-in for Play services' Wearable entry point (Play services can't run here): the API token
// and the data and node APIs of the in-memory data layer.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api API = new Api();
    public static final DataApi DataApi = new DataApi();
    public static final NodeApi NodeApi = new NodeApi();
}
