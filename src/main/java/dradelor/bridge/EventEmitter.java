package dradelor.bridge;

import com.talterio.toolkit.utils.log.L;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.javascriptmodules.EventDispatcher;

/**
 * Sends one named event to JS through the engine's EventDispatcher; with log set, each event is
 * also written to the app log.
 */
public class EventEmitter {
    private final HippyEngineContext context;
    private final String name;
    private final boolean log;

    public EventEmitter(HippyEngineContext context, String name) {
        this(context, name, true);
    }

    public EventEmitter(HippyEngineContext context, String name, boolean log) {
        this.context = context;
        this.name = name;
        this.log = log;
    }

    public void emit(HippyMap params) {
        if (log) {
            L.logD("emit " + name + " " + params);
        }
        context.getModuleManager().getJavaScriptModule(EventDispatcher.class).receiveNativeEvent(name, params);
    }

    public void send(HippyMap params) {
        emit(params);
    }
}
