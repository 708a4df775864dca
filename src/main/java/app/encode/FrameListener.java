/*
 * Callback pair that receives codec configuration data and timestamped encoded frames as buffer
 * slices.
 */
package app.encode;

import java.nio.ByteBuffer;

public interface FrameListener {
  void onConfig(ByteBuffer csd, int offset, int size);

  void onFrame(ByteBuffer nal, int offset, int size, long pts);
}
