// Stand-in for the Hippy SDK (not served by any registry): settles one JS call.
package com.tencent.mtt.hippy.modules;

public interface Promise {
    void resolve(Object value);

    void reject(Object error);
}
