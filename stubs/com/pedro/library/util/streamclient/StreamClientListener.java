// Stand-in for RootEncoder (com.pedro, not served by any registry): what a stream client asks of its stream.
package com.pedro.library.util.streamclient;

public interface StreamClientListener {
    default void onRequestKeyframe() {
    }
}
