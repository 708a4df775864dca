// Stand-in for the Hippy SDK (not served by any registry): the engine's registry of native modules, JS modules and controllers, and the dispatch of JS calls.
package com.tencent.mtt.hippy.modules;

import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.common.Provider;
import com.tencent.mtt.hippy.modules.javascriptmodules.EventDispatcher;
import com.tencent.mtt.hippy.modules.javascriptmodules.HippyJavaScriptModule;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HippyModuleManager {
    private final HippyEngineContext context;
    private final Map<String, HippyNativeModuleInfo> nativeModules = new LinkedHashMap<>();
    private final Map<Class<?>, Object> jsModules = new LinkedHashMap<>();
    private final Map<String, Class<? extends HippyViewController>> controllers = new LinkedHashMap<>();

    public HippyModuleManager(HippyEngineContext context) {
        this.context = context;
    }

    /** Registers everything each provider hands over. */
    public void register(List<HippyAPIProvider> providers) {
        for (HippyAPIProvider provider : providers) {
            Map<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>> modules =
                    provider.getNativeModules(context);
            if (modules != null) {
                for (Map.Entry<Class<? extends HippyNativeModuleBase>, Provider<? extends HippyNativeModuleBase>> e : modules.entrySet()) {
                    HippyNativeModuleInfo info = new HippyNativeModuleInfo(e.getKey(), e.getValue());
                    nativeModules.put(info.getName(), info);
                }
            }
            List<Class<? extends HippyJavaScriptModule>> js = provider.getJavaScriptModules();
            if (js != null) {
                for (Class<? extends HippyJavaScriptModule> cls : js) {
                    jsModules.put(cls, Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls},
                            (proxy, method, args) -> {
                                if (method.getDeclaringClass() == Object.class) {
                                    return method.invoke(this, args);
                                }
                                callJs(cls, method, args);
                                return null;
                            }));
                }
            }
            List<Class<? extends HippyViewController>> views = provider.getControllers();
            if (views != null) {
                for (Class<? extends HippyViewController> cls : views) {
                    controllers.put(cls.getAnnotation(HippyController.class).name(), cls);
                }
            }
        }
    }

    /**
     * Unlike Hippy, where a call on a JavaScript module interface runs that module's method in JS,
     * this stub turns the call into an engine event: an EventDispatcher call sends its first
     * argument as the event name and its second, if any, as the params, and any other module sends
     * "SimpleName.method" with its whole argument array.
     */
    private void callJs(Class<?> cls, Method method, Object[] args) {
        if (cls == EventDispatcher.class) {
            context.getEngine().sendEvent((String) args[0], args.length > 1 ? args[1] : null);
        } else {
            context.getEngine().sendEvent(cls.getSimpleName() + "." + method.getName(), args);
        }
    }

    /** The registered module of that JS name, or null. */
    public HippyNativeModuleInfo getModuleInfo(String name) {
        return nativeModules.get(name);
    }

    @SuppressWarnings("unchecked")
    public <T extends HippyJavaScriptModule> T getJavaScriptModule(Class<T> cls) {
        return (T) jsModules.get(cls);
    }

    public Class<? extends HippyViewController> getControllerClass(String name) {
        return controllers.get(name);
    }

    /**
     * A JS call: finds the module and method by their JS names, converts the arguments to the
     * method's parameter types and hands over the promise as the last argument when the method
     * takes one (a method without one settles it with null once called). Lookup or argument failures reject the promise.
     */
    public void callNatives(String moduleName, String methodName, HippyArray args, Promise promise) {
        HippyNativeModuleInfo info = nativeModules.get(moduleName);
        if (info == null) {
            promise.reject("module not found: " + moduleName);
            return;
        }
        Method method = info.findMethod(methodName);
        if (method == null) {
            promise.reject("method not found: " + moduleName + "." + methodName);
            return;
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int argIndex = 0;
        try {
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    values[i] = promise;
                } else {
                    values[i] = convert(argIndex < args.size() ? args.get(argIndex) : null, types[i]);
                    argIndex++;
                }
            }
            method.invoke(info.getInstance(), values);
            if (!java.util.Arrays.asList(types).contains(Promise.class)) promise.resolve(null);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            context.getEngine().reportNativeException(cause instanceof Exception ? (Exception) cause : new RuntimeException(cause));
            promise.reject(String.valueOf(cause));
        } catch (IllegalArgumentException | IllegalAccessException e) {
            promise.reject("bad arguments for " + moduleName + "." + methodName + ": " + e.getMessage());
        }
    }

    private static Object convert(Object v, Class<?> type) {
        if (type == int.class || type == Integer.class) return v instanceof Number ? ((Number) v).intValue() : defaultOf(type, 0);
        if (type == long.class || type == Long.class) return v instanceof Number ? ((Number) v).longValue() : defaultOf(type, 0L);
        if (type == double.class || type == Double.class) return v instanceof Number ? ((Number) v).doubleValue() : defaultOf(type, 0d);
        if (type == float.class || type == Float.class) return v instanceof Number ? ((Number) v).floatValue() : defaultOf(type, 0f);
        if (type == boolean.class || type == Boolean.class) return v instanceof Boolean ? v : defaultOf(type, false);
        if (type == String.class) return v == null ? null : v instanceof String ? v : String.valueOf(v);
        if (type == HippyMap.class && v != null && !(v instanceof HippyMap)) throw new IllegalArgumentException("expected an object, got " + v);
        if (type == HippyArray.class && v != null && !(v instanceof HippyArray)) throw new IllegalArgumentException("expected an array, got " + v);
        return v;
    }

    private static Object defaultOf(Class<?> type, Object primitiveDefault) {
        return type.isPrimitive() ? primitiveDefault : null;
    }

    public void destroy() {
        for (HippyNativeModuleInfo info : nativeModules.values()) {
            info.destroy();
        }
        nativeModules.clear();
        jsModules.clear();
        controllers.clear();
    }
}
