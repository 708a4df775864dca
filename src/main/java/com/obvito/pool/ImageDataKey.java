/*
 * Wraps a URI string as a hash key: equality compares the full string, while the hash is computed
 * once from at most its last 128 characters and cached.
 */
package com.obvito.pool;

public class ImageDataKey {

    private int mUriKey = 0; // HashCode of Uri
    private static final int MAX_SOURCE_KEY_LEN = 128;
    private final String mUri;

    public ImageDataKey(String uri) {
        mUri = uri;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ImageDataKey) {
            return (mUri.equals(((ImageDataKey) other).getUri()));
        }
        return false;
    }

    public String getUri() {
        return mUri;
    }

    @Override
    public int hashCode() {
        // A hash that comes out as 0 is recomputed on every call, because 0 also means "not yet
        // computed".
        if (mUriKey == 0) {
            String key = mUri;
            if (key.length() > MAX_SOURCE_KEY_LEN) {
                key = key.substring(key.length() - MAX_SOURCE_KEY_LEN);
            }
            mUriKey = key.hashCode();
        }
        return mUriKey;
    }


}
