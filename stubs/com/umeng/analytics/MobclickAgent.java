// Stand-in for the Umeng analytics SDK (not served): keeps the page mode and the events it is given, sends nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MobclickAgent {

    public enum PageMode {AUTO}

    public static volatile PageMode pageMode;
    public static final List<Object[]> events = new ArrayList<>();

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }

    public static synchronized void onEventObject(Context context, String eventId,
            Map<String, Object> map) {
        events.add(new Object[]{eventId, map});
    }
}
