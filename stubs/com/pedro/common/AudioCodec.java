// Stand-in for RootEncoder (com.pedro, not served by any registry): its audio codec choice.
package com.pedro.common;

public enum AudioCodec { AAC, OPUS, G711 }
