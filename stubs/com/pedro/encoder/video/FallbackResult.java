// Stand-in for the RootEncoder fork (com.pedro, not served by any registry): outcome of moving to the next video encoder.
package com.pedro.encoder.video;

public enum FallbackResult { SUCCESS, FAILED, NO_NEXT_ENCODER }
