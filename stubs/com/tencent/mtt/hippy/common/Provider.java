// Stand-in for the Hippy SDK (not served by any registry): makes one native module instance.
package com.tencent.mtt.hippy.common;

public interface Provider<T> {
    T get();
}
