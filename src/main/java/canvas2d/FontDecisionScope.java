/*
 * Closeable handle that resolves fonts through a shared cache under one scope key until it is
 * closed. Each resolveFont call first checks cancellation. Under the scope lock it then refuses if
 * the scope is closed and otherwise acquires a lease from the cache. It runs the resolution
 * outside the lock and releases the lease in finally. close marks the scope closed once and drops
 * its reference in the cache.
 */
package canvas2d;

import java.io.Closeable;
import java.io.IOException;
import kotlin.jvm.internal.Intrinsics;

/**
 * 閉じるまでの間、registry を通してフォントを解決する scope。
 */
public final class FontDecisionScope implements Closeable {

  public final FontDecisionCache registry;

  public final Canvas2DFontDecisionScopeKey key;

  public final Object lock;

  public boolean closed;

  public FontDecisionScope(FontDecisionCache registry, Canvas2DFontDecisionScopeKey key) {
    Intrinsics.checkNotNullParameter(registry, "registry");
    Intrinsics.checkNotNullParameter(key, "key");
    this.registry = registry;
    this.key = key;
    this.lock = new Object();
  }

  public final Canvas2DResolvedFont resolveFont(
    String nodeId,
    FontSignature signature,
    CancellationToken token,
    kotlin.jvm.functions.Function0 producer
  ) throws IOException, AssetException {
    Intrinsics.checkNotNullParameter(nodeId, "nodeId");
    Intrinsics.checkNotNullParameter(signature, "signature");
    Intrinsics.checkNotNullParameter(token, "token");
    Intrinsics.checkNotNullParameter(producer, "producer");
    // Cancellation is checked before the lock is taken, so a cancelled call never acquires a
    // lease.
    token.throwIfCancelled();

    FontDecisionCache.ScopeState lease;
    synchronized (this.lock) {
      if (this.closed) {
        throw new AssetException(
          "INTERNAL_ERROR",
          "font decision scope is closed",
          nodeId,
          null,
          8,
          null
        );
      }
      lease = this.registry.acquireScope(this.key);
    }
    // 解決処理はロックの外で行い、終了後に必ず lease を返す
    try {
      return this.registry.resolveEntry(lease, nodeId, signature, token, producer);
    } finally {
      this.registry.releaseActive(this.key, lease);
    }
  }

  @Override
  public void close() {
    synchronized (this.lock) {
      // Repeated close calls return here, so releaseRef runs at most once per scope.
      if (this.closed) {
        return;
      }
      this.closed = true;
      this.registry.releaseRef(this.key);
    }
  }
}
