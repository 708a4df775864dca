package dradelor.bridge;

import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.modules.javascriptmodules.EventDispatcher;

/** Sends one named event to JS through the engine's EventDispatcher. */
public class EventEmitter {
    private final HippyEngineContext context;
    private final String eventName;

    public EventEmitter(HippyEngineContext context, String eventName) {
        this.context = context;
        this.eventName = eventName;
    }

    public void emit(Object params) {
        context.getModuleManager().getJavaScriptModule(EventDispatcher.class).receiveNativeEvent(eventName, params);
    }
}
