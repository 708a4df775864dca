// Stand-in for the Hippy SDK (not served by any registry): the engine's log sink, android.util.Log.
package com.tencent.mtt.hippy.adapter;

import android.util.Log;

public class DefaultLogAdapter {
    public void onReceiveLogMessage(int level, String tag, String msg) {
        Log.println(level, tag, msg);
    }
}
