// Stand-in for the Hippy SDK (not served by any registry): the engine's views of JS components: makes a view with the controller registered under the component's name, sets its props through the controller's @HippyControllerProps methods and passes the UI functions JS calls on it to the controller.
package com.tencent.mtt.hippy.uimanager;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ControllerManager {
    private final Map<Integer, View> views = new HashMap<>();
    private final Map<Integer, HippyViewController> owners = new HashMap<>();
    private int nextId = 1;

    /** Makes the view of a component with the given controller and id, then sets each prop JS gave. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public View createView(Context context, Class<? extends HippyViewController> type, HippyMap props) throws ReflectiveOperationException {
        HippyViewController controller = type.getDeclaredConstructor().newInstance();
        View view = controller.createViewImpl(context);
        view.setId(nextId++);
        views.put(view.getId(), view);
        owners.put(view.getId(), controller);
        for (String name : props.keySet()) {
            setProp(controller, view, name, props.get(name));
        }
        return view;
    }

    private static void setProp(HippyViewController controller, View view, String name, Object value) throws ReflectiveOperationException {
        for (Method m : controller.getClass().getMethods()) {
            HippyControllerProps prop = m.getAnnotation(HippyControllerProps.class);
            if (prop != null && prop.name().equals(name)) {
                try {
                    m.invoke(controller, view, convert(value, m.getParameterTypes()[1], prop));
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("prop " + name + " threw", e.getCause());
                }
                return;
            }
        }
        System.out.println("[hippy] no prop " + name + " on " + controller.getClass().getSimpleName());
    }

    private static Object convert(Object v, Class<?> type, HippyControllerProps prop) {
        if (type == boolean.class) return v instanceof Boolean ? v : prop.defaultBoolean();
        if (type == int.class) return v instanceof Number ? ((Number) v).intValue() : 0;
        if (type == float.class) return v instanceof Number ? ((Number) v).floatValue() : 0f;
        if (type == double.class) return v instanceof Number ? ((Number) v).doubleValue() : 0d;
        if (type == String.class) return v == null ? null : String.valueOf(v);
        return v;
    }

    public View getView(int id) {
        return views.get(id);
    }

    /** A UI function JS calls on a view, in the argument form its controller's annotation asks for. */
    @SuppressWarnings("unchecked")
    public void dispatchUIFunction(int id, String functionName, HippyArray params, Promise promise) {
        View view = views.get(id);
        if (view == null) {
            promise.reject("no view " + id);
            return;
        }
        HippyViewController controller = owners.get(id);
        if (controller.getClass().getAnnotation(HippyController.class).dispatchWithStandardType()) {
            controller.dispatchFunction(view, functionName, params.getInternalArray(), promise);
        } else {
            controller.dispatchFunction(view, functionName, params, promise);
        }
    }
}
