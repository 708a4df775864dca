// Stand-in for RootEncoder (com.pedro, not served by any registry): its video codec choice.
package com.pedro.common;

public enum VideoCodec { H264, H265, AV1 }
