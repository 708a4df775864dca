package wechat.share;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Single-slot store for the grant URI of an in-flight WeChat share.
 *
 * Reads, writes and clears of the backing store run under [lock]. storeGrant returns false
 * when the grant was not stored.
 */
public final class ShareGrantStore {
    public final Function0 readUri;
    public final Function1 writeUri;
    public final Function0 clearUri;
    public final Object lock = new Object();

    public ShareGrantStore(
        Function0 readUri,
        Function1 writeUri,
        Function0 clearUri
    ) {
        Intrinsics.checkNotNullParameter(readUri, "readUri");
        Intrinsics.checkNotNullParameter(writeUri, "writeUri");
        Intrinsics.checkNotNullParameter(clearUri, "clearUri");
        this.readUri = readUri;
        this.writeUri = writeUri;
        this.clearUri = clearUri;
    }

    /**
     * Revokes the persisted grant through [revoke] and clears it if it is still current.
     * Returns true when a persisted grant was found.
     */
    public final boolean revokeGrant(Function1 revoke) {
        Intrinsics.checkNotNullParameter(revoke, "revoke");
        String persisted;
        synchronized (lock) {
            try {
                // Only the read is locked. revoke runs outside the lock, so a slow revocation does
                // not block storeGrant.
                String stored = (String) readUri.invoke();
                persisted = stored != null && !StringsKt.isBlank(stored) ? stored : null;
            } catch (RuntimeException e) {
                // A failing read counts as no grant, so the method returns false without calling
                // revoke.
                persisted = null;
            }
        }
        if (persisted == null) return false;

        try {
            revoke.invoke(persisted);
        } catch (RuntimeException e) {
            // Revocation failures are ignored; the grant is still cleared below.
        }
        // The clear happens only if the store still holds the same URI, so a grant stored while
        // revoke ran is kept. The clear result is ignored.
        isCurrentGrant(persisted);
        return true;
    }

    // Clears the stored grant only if it still equals expectedGrantUri; returns the clear result.
    public final boolean isCurrentGrant(String expectedGrantUri) {
        Intrinsics.checkNotNullParameter(expectedGrantUri, "expectedGrantUri");
        synchronized (lock) {
            boolean sameGrant;
            try {
                sameGrant = Intrinsics.areEqual((String) readUri.invoke(), expectedGrantUri);
            } catch (RuntimeException e) {
                return false;
            }
            if (!sameGrant) return false;
            try {
                // A null or non-Boolean return fails the cast or unboxing. That failure is caught
                // below and yields false.
                return (Boolean) clearUri.invoke();
            } catch (RuntimeException e) {
                return false;
            }
        }
    }

    /**
     * Stores a non-blank grant URI. Returns the write result, or false when the URI is blank
     * or the write fails.
     */
    public final boolean storeGrant(String grantUri) {
        Intrinsics.checkNotNullParameter(grantUri, "grantUri");
        synchronized (lock) {
            if (StringsKt.isBlank(grantUri)) return false;
            try {
                return (Boolean) writeUri.invoke(grantUri);
            } catch (RuntimeException e) {
                return false;
            }
        }
    }
}
