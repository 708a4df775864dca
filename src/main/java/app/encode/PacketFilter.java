/*
 * Predicate that decides, for each buffer slice with its timestamp and config flag, whether the
 * payload passes.
 */
package app.encode;

import java.nio.ByteBuffer;

public interface PacketFilter {
  boolean accept(ByteBuffer payload, int offset, int size, long pts, boolean isConfig);
}
