/*
 * Validated settings for a remote asset cache: entry lifetime, total and per-asset byte limits,
 * and a redirect count. The main constructor throws IllegalArgumentException for a negative ttl or
 * redirect count, or for a capacity or asset limit of zero or less. The mask constructor
 * substitutes defaults and then goes through the same checks. Equality and hashing cover all four
 * fields.
 */
package canvas2d;

public final class RemoteAssetCacheConfig {
    /**
     * Companion declares no members of its own.
     */
    public static final Companion Companion = new Companion(null);
    public final long ttlMillis;
    public final long capacityBytes;
    public final long maxAssetBytes;
    public final int maxRedirects;

    public RemoteAssetCacheConfig(long ttlMillis, long capacityBytes, long maxAssetBytes, int maxRedirects) {
        this.ttlMillis = ttlMillis;
        this.capacityBytes = capacityBytes;
        this.maxAssetBytes = maxAssetBytes;
        this.maxRedirects = maxRedirects;
        // Zero is accepted for ttlMillis and maxRedirects but not for the two byte limits.
        if (ttlMillis < 0) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        if (capacityBytes <= 0) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        if (maxAssetBytes <= 0) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        if (maxRedirects < 0) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
    }

    public final long getTtlMillis() {
        return this.ttlMillis;
    }

    public final long getCapacityBytes() {
        return this.capacityBytes;
    }

    public final long getMaxAssetBytes() {
        return this.maxAssetBytes;
    }

    public final int getMaxRedirects() {
        return this.maxRedirects;
    }

    // Each set bit in mask replaces the matching argument with its default value
    public RemoteAssetCacheConfig(long ttlMillis, long capacityBytes, long maxAssetBytes, int maxRedirects, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {

        // Defaults are a ttl of 604800000 ms (7 days), capacity of 209715200 bytes (200 MiB),
        // maxAssetBytes of 31457280 bytes (30 MiB) and 5 redirects. Mask 15 yields all four
        // defaults, whatever the other arguments hold.
        this((mask & 1) != 0 ? 604800000L : ttlMillis, (mask & 2) != 0 ? 209715200L : capacityBytes, (mask & 4) != 0 ? 31457280L : maxAssetBytes, (mask & 8) != 0 ? 5 : maxRedirects);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RemoteAssetCacheConfig)) {
            return false;
        }
        RemoteAssetCacheConfig that = (RemoteAssetCacheConfig) other;
        if (this.ttlMillis != that.ttlMillis) {
            return false;
        }
        if (this.capacityBytes != that.capacityBytes) {
            return false;
        }
        if (this.maxAssetBytes != that.maxAssetBytes) {
            return false;
        }
        return this.maxRedirects == that.maxRedirects;
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(this.ttlMillis);
        // Folds the four fields with the multiply-by-31 pattern over the same fields equals
        // compares, so equal configs hash alike.
        return (((((result * 31) + Long.hashCode(this.capacityBytes)) * 31) + Long.hashCode(this.maxAssetBytes)) * 31) + Integer.hashCode(this.maxRedirects);
    }

    @Override
    public String toString() {
        return "Canvas2DRemoteAssetCacheConfig(ttlMillis=" + this.ttlMillis + ", capacityBytes=" + this.capacityBytes + ", maxAssetBytes=" + this.maxAssetBytes + ", maxRedirects=" + this.maxRedirects + ')';
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
