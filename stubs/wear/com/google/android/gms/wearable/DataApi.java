// Stand-in for Play services' Wearable DataApi (Play services can't run here): puts items into and
// reads asset bytes from the in-memory data layer (LocalDataLayer). A call through a client that is
// not connected fails.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Only two calls are offered here; the library's DataApi is an interface that also has
 * getDataItems, deleteDataItems and listener methods.
 */
public class DataApi {

    DataApi() {
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        if (client == null || !client.isConnected()) {
            return new PendingResult<DataItemResult>(new DataItemResult(new Status(Status.ERROR), null));
        }
        DataItem item = LocalDataLayer.put(client.getContext(), request);
        return new PendingResult<DataItemResult>(new DataItemResult(new Status(Status.SUCCESS), item));
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        byte[] data = null;
        if (client != null && client.isConnected()) {
            data = LocalDataLayer.getAssetBytes(asset);
        }
        return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult(
                new Status(data != null ? Status.SUCCESS : Status.ERROR),
                data != null ? new ByteArrayInputStream(data) : null));
    }

    public static class DataItemResult {
        private final Status status;
        private final DataItem dataItem;

        DataItemResult(Status status, DataItem dataItem) {
            this.status = status;
            this.dataItem = dataItem;
        }

        public Status getStatus() {
            return status;
        }

        public DataItem getDataItem() {
            return dataItem;
        }
    }

    /**
     * Only an input stream is given here; the library's result also offers a ParcelFileDescriptor
     * through getFd() and can be released.
     */
    public static class GetFdForAssetResult {
        private final Status status;
        private final InputStream inputStream;

        GetFdForAssetResult(Status status, InputStream inputStream) {
            this.status = status;
            this.inputStream = inputStream;
        }

        public Status getStatus() {
            return status;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }
}
