// Stand-in for the Hippy SDK (not served by any registry): the context the renderer gives its views, wrapping the host's.
package com.tencent.renderer;

import android.content.Context;
import android.content.ContextWrapper;

public class NativeRenderContext extends ContextWrapper {
    public NativeRenderContext(Context base) {
        super(base);
    }
}
