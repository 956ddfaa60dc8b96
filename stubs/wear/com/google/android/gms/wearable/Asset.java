// Stand-in for Play services' Wearable Asset (Play services can't run here): a blob known by the
// SHA-1 digest of its bytes. Assets read from a stored data item carry only the digest; their bytes
// come from Wearable.DataApi.getFdForAsset.
package com.google.android.gms.wearable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Asset {
    private final String digest;
    final byte[] data;

    private Asset(String digest, byte[] data) {
        this.digest = digest;
        this.data = data;
    }

    public static Asset createFromBytes(byte[] assetData) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(assetData)) {
                hex.append(String.format("%02x", b));
            }
            return new Asset(hex.toString(), assetData.clone());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static Asset createFromRef(String digest) {
        return new Asset(digest, null);
    }

    public String getDigest() {
        return digest;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Asset && ((Asset) o).digest.equals(digest);
    }

    @Override
    public int hashCode() {
        return digest.hashCode();
    }

    @Override
    public String toString() {
        return "Asset[@" + digest + "]";
    }
}
