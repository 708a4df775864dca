// Stand-in for RootEncoder's resource ids (com.pedro, not served by any registry). Its shaders are
// not part of this build: the stand-in GL stage draws nothing, so no filter loads them.
package com.pedro.encoder;

public final class R {
    public static final class raw {
        public static final int simple_vertex = 0;
    }
}
