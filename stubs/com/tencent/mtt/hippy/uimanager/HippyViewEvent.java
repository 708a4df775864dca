// Stand-in for the Hippy SDK (not served by any registry): an event of a native view to its JS component, sent through the engine the view was made by.
package com.tencent.mtt.hippy.uimanager;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.tencent.mtt.hippy.HippyInstanceContext;

public class HippyViewEvent {
    private final String eventName;

    public HippyViewEvent(String eventName) {
        this.eventName = eventName;
    }

    /** Sends the event for the view's id; a view not made by an engine has no JS side and the event is dropped. */
    public void send(View view, Object params) {
        Context context = view.getContext();
        while (!(context instanceof HippyInstanceContext) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof HippyInstanceContext) {
            ((HippyInstanceContext) context).getEngineContext().getEngine().sendViewEvent(view.getId(), eventName, params);
        }
    }
}
