// Stand-in for RootEncoder (com.pedro, not served by any registry): RTSP transport of the media.
package com.pedro.rtsp.rtsp;

public enum Protocol { TCP, UDP }
