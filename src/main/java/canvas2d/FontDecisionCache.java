/*
 * Lets threads share one font resolution per node id, inside a scope keyed by document id and
 * revision. openScope creates or reuses the ScopeState and adds a reference. acquireScope and
 * releaseActive count in-flight uses, and releaseRef drops a reference. removeIfIdle discards the
 * state once both counts are zero. In resolveEntry, the first caller for a node installs a
 * PendingEntry and runs the producer; other callers wait on lock until that entry is completed or
 * removed. A node's FontSignature must stay the same within one scope. The maps and counters are
 * read and changed inside synchronized (lock).
 */
package canvas2d;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

/**
 * Reference-counted scopes keep one font decision per node for each document revision.
 */
public final class FontDecisionCache {
    /**
     * signatures keeps the first signature seen for each node, and entries keeps its pending or
     * completed decision. refCount counts open scopes and activeCount counts acquisitions not yet
     * released.
     */
    public static final class ScopeState {
        public final HashMap<String, FontSignature> signatures = new HashMap<>();
        public final HashMap<String, Entry> entries = new HashMap<>();
        public int refCount;
        public int activeCount;

        public final HashMap<String, FontSignature> getSignatures() { return this.signatures; }
        public final HashMap<String, Entry> getEntries() { return this.entries; }

        public final int getRefCount() { return this.refCount; }
        public final void setRefCount(int count) { this.refCount = count; }

        public final int getActiveCount() { return this.activeCount; }
        public final void setActiveCount(int count) { this.activeCount = count; }
    }

    // Sealed hierarchy
    public abstract static class Entry {}

    /**
     * Marks a resolution in progress. Ownership checks compare entries with ==, so two pending
     * entries with equal signatures are still different entries.
     */
    public static final class PendingEntry extends Entry {
        public final FontSignature signature;

        public PendingEntry(FontSignature signature) {
            super();
            this.signature = signature;
        }

        public FontSignature getSignature() {
            return signature;
        }

        // Data class equals
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PendingEntry)) return false;
            PendingEntry other = (PendingEntry) o;
            if (!Intrinsics.areEqual(signature, other.signature)) return false;
            return true;
        }

        // Data class hashCode
        public int hashCode() {
            return signature.hashCode();
        }

        // Data class toString
        public String toString() {
            return "Pending(" + "signature=" + signature + ")";
        }
    }

    /**
     * A finished decision; it stays valid only while it is still the map's entry for the node.
     */
    public static final class CompletedEntry extends Entry {
        public final FontSignature signature;
        public final Canvas2DResolvedFont result;

        public CompletedEntry(FontSignature signature, Canvas2DResolvedFont result) {
            super();
            this.signature = signature;
            this.result = result;
        }

        public FontSignature getSignature() {
            return signature;
        }

        public final Canvas2DResolvedFont getResult() {
            return result;
        }

        // Data class equals
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CompletedEntry)) return false;
            CompletedEntry other = (CompletedEntry) o;
            if (!Intrinsics.areEqual(signature, other.signature)) return false;
            if (!Intrinsics.areEqual(result, other.result)) return false;
            return true;
        }

        // Data class hashCode
        public int hashCode() {
            int h = signature.hashCode();
            h = h * 31 + result.hashCode();
            return h;
        }

        // Data class toString
        public String toString() {
            return "Complete(" + "signature=" + signature + ", result=" + result + ")";
        }
    }

    /**
     * One monitor guards every scope, and notifyAll on it wakes every waiter, whatever node it
     * waits for.
     */
    public final Object lock = new Object();
    
    public final HashMap<Canvas2DFontDecisionScopeKey, ScopeState> scopes = new HashMap<>();

    /**
     * The key is built outside the lock. Two openScope calls for the same document and revision
     * share one ScopeState with refCount 2.
     */
    public final FontDecisionScope openScope(String documentId, long revision) {
        Canvas2DFontDecisionScopeKey key = new Canvas2DFontDecisionScopeKey(documentId, revision);
        synchronized (this.lock) {
            HashMap<Canvas2DFontDecisionScopeKey, ScopeState> scopesByKey = this.scopes;
            ScopeState it = scopesByKey.get(key);
            if (it == null) {
                ScopeState answer = new ScopeState();
                scopesByKey.put(key, answer);
                it = answer;
            }
            ScopeState state = it;
            state.setRefCount(state.getRefCount() + 1);
        }
        return new FontDecisionScope(this, key);
    }

    public final ScopeState acquireScope(Canvas2DFontDecisionScopeKey key) throws AssetException {
        synchronized (this.lock) {
            ScopeState found = scopes.get(key);
            // Throws once the last reference was released and the state removed.
            if (found == null) throw new AssetException("INTERNAL_ERROR", "font decision scope is unavailable", null, null, 12, null);
            ScopeState scope = found;
            scope.setActiveCount(scope.getActiveCount() + 1);
            return scope;
        }
    }

    public final void releaseActive(Canvas2DFontDecisionScopeKey key, ScopeState state) {
        synchronized (this.lock) {
            // Releasing more times than acquired fails here instead of driving the count negative.
            if (!(state.getActiveCount() > 0)) throw new IllegalStateException("Check failed.");
            state.setActiveCount(state.getActiveCount() - 1);
            removeIfIdle(key, state);
        }
    }

    public final void releaseRef(Canvas2DFontDecisionScopeKey key) {
        try {
            synchronized (this.lock) {
                ScopeState found = scopes.get(key);
                // The try/catch rethrows this checked exception without wrapping, because
                // releaseRef declares none.
                if (found == null) throw new AssetException("INTERNAL_ERROR", "font decision scope is unavailable", null, null, 12, null);
                ScopeState scope = found;
                if (!(scope.getRefCount() > 0)) throw new IllegalStateException("Check failed.");
                scope.setRefCount(scope.getRefCount() - 1);
                removeIfIdle(key, scope);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The caller must hold lock, because notifyAll throws IllegalMonitorStateException otherwise.
     */
    public final void removeIfIdle(Canvas2DFontDecisionScopeKey key, ScopeState state) {
        // The identity check stops a stale state from removing a newer state opened under the same
        // key.
        if (state.getRefCount() == 0 && state.getActiveCount() == 0 && this.scopes.get(key) == state) {
            this.scopes.remove(key);
            state.getSignatures().clear();
            state.getEntries().clear();
            // After the clear, waiters in awaitPending see their pending entry gone, leave the
            // wait and retry.
            this.lock.notifyAll();
        }
    }

    public final void checkSignature(String nodeId, FontSignature stored, FontSignature next) throws AssetException {
        if (!Intrinsics.areEqual(stored, next)) {
            // The same node id with different font fields in one revision is rejected.
            throw new AssetException("INVALID_DOCUMENT", "font fields changed without increasing revision", nodeId, null, 8, null);
        }
    }

    public final Canvas2DResolvedFont resolveEntry(ScopeState state, final String nodeId, FontSignature signature, CancellationToken token, kotlin.jvm.functions.Function0 producer) throws IOException, AssetException {
        // The loop retries whenever a completed entry was replaced, a published result was
        // dropped, or a pending entry ended.
        while (true) {
            token.throwIfCancelled();
            CompletedEntry completed = null;
            PendingEntry created = null;
            boolean owner = false;
            synchronized (this.lock) {
                HashMap<String, FontSignature> signatures = state.getSignatures();
                FontSignature it = signatures.get(nodeId);
                // The first signature stays even after a failed entry is removed, so a retry with
                // other fields still fails the check.
                if (it == null) {
                    signatures.put(nodeId, signature);
                } else {
                    checkSignature(nodeId, it, signature);
                }
                HashMap<String, Entry> entries = state.getEntries();
                Entry entry = entries.get(nodeId);
                // The caller that finds no entry becomes the owner and must run the producer.
                if (entry == null) {
                    PendingEntry pending = new PendingEntry(signature);
                    entries.put(nodeId, pending);
                    owner = true;
                    created = pending;
                } else {
                    if (entry instanceof CompletedEntry) {
                        checkSignature(nodeId, ((CompletedEntry) entry).getSignature(), signature);
                        completed = (CompletedEntry) entry;
                    } else if (entry instanceof PendingEntry) {
                        checkSignature(nodeId, ((PendingEntry) entry).getSignature(), signature);
                        created = (PendingEntry) entry;
                    } else {
                        // Sealed hierarchy exhaustive - unreachable
                        throw new kotlin.NoWhenBranchMatchedException();
                    }
                }
            }
            if (completed != null) {
                final CompletedEntry done = completed;
                // currentResult confirms under lock that this entry is still current; a null
                // answer goes round the loop again, starting with the cancellation check.
                Canvas2DResolvedFont answer = (Canvas2DResolvedFont) token.runUnlessCancelled(() -> currentResult(this, done, state, nodeId));
                if (answer != null) return answer;
                continue;
            }
            if (created == null) {
                throw new IllegalStateException("Required value was null.");
            }
            final PendingEntry pending = created;
            if (owner) {
                Canvas2DResolvedFont answer;
                try {
                    // The producer runs outside the lock, so other nodes and scopes are not
                    // blocked while it works.
                    Canvas2DResolvedFont result = (Canvas2DResolvedFont) producer.invoke();
                    // publishResult stores the result only if this pending entry is still current.
                    // If the scope was cleared meanwhile it returns null, and the next pass
                    // creates a new entry and runs the producer again.
                    answer = (Canvas2DResolvedFont) token.runUnlessCancelled(() -> publishResult(this, state, nodeId, pending, signature, result));
                } catch (Throwable error) {
                    // Drop the unfinished entry so that waiting callers can retry.
                    synchronized (this.lock) {
                        // The entry is removed only if it is still this pending one, so a newer
                        // entry is not thrown away.
                        if (state.getEntries().get(nodeId) == pending) {
                            state.getEntries().remove(nodeId);
                            this.lock.notifyAll();
                        }
                    }
                    // The producer's or publisher's own exception is rethrown unchanged.
                    throw sneakyThrow(error);
                }
                if (answer != null) return answer;
            } else {
                // After waking, the loop reads the node's entry again, whatever state it is now
                // in.
                awaitPending(state, nodeId, pending, token);
            }
        }
    }

    public static final Canvas2DResolvedFont currentResult(FontDecisionCache cache, CompletedEntry completed, ScopeState state, String nodeId) {
        synchronized (cache.lock) {
            Canvas2DResolvedFont answer = completed.getResult();
            // A result that was replaced or cleared is answered with null instead of being
            // returned stale.
            if (state.getEntries().get(nodeId) != completed) {
                answer = null;
            }
            return answer;
        }
    }

    public static final Canvas2DResolvedFont publishResult(FontDecisionCache cache, ScopeState state, String nodeId, PendingEntry pending, FontSignature signature, Canvas2DResolvedFont result) {
        synchronized (cache.lock) {
            Canvas2DResolvedFont answer;
            if (state.getEntries().get(nodeId) == pending) {
                state.getEntries().put(nodeId, new CompletedEntry(signature, result));
                cache.lock.notifyAll();
                answer = result;
            } else {
                answer = null;
            }
            return answer;
        }
    }

    /**
     * Holds lock because notifyAll requires the monitor; it wakes waiters so they can notice
     * cancellation.
     */
    public static final kotlin.Unit notifyWaiters(FontDecisionCache cache) {
        synchronized (cache.lock) {
            cache.lock.notifyAll();
            return kotlin.Unit.INSTANCE;
        }
    }

    public final void awaitPending(ScopeState state, String nodeId, PendingEntry pending, CancellationToken token) throws IOException, AssetException {
        // Cancellation runs notifyWaiters, which gets threads out of wait. wakeup is closed in
        // finally on every exit.
        Closeable wakeup = token.register(() -> notifyWaiters(this));
        try {
            synchronized (this.lock) {
                // The condition is checked again after every wake, because notifyAll also wakes
                // waiters for other nodes.
                while (state.getEntries().get(nodeId) == pending) {
                    token.throwIfCancelled();
                    try {
                        this.lock.wait();
                    } catch (InterruptedException e) {
                        // The interrupt flag is set again before the interruption is reported as a
                        // CANCELLED AssetException.
                        Thread.currentThread().interrupt();
                        throw new AssetException("CANCELLED", "font decision wait was interrupted", null, e, 4, null);
                    }
                }
            }
        } finally {
            wakeup.close();
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
