// Stand-in for the Hippy SDK (not served by any registry): one registered native module, its JS-visible methods and its lazily made instance.
package com.tencent.mtt.hippy.modules;

import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.Provider;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class HippyNativeModuleInfo {
    private final String name;
    private final Provider<? extends HippyNativeModuleBase> provider;
    private final Map<String, Method> methods = new LinkedHashMap<>();
    private HippyNativeModuleBase instance;

    HippyNativeModuleInfo(Class<? extends HippyNativeModuleBase> cls, Provider<? extends HippyNativeModuleBase> provider) {
        this.name = cls.getAnnotation(HippyNativeModule.class).name();
        this.provider = provider;
        for (Method m : cls.getMethods()) {
            HippyMethod hm = m.getAnnotation(HippyMethod.class);
            if (hm != null) {
                methods.put(hm.name().isEmpty() ? m.getName() : hm.name(), m);
            }
        }
    }

    public String getName() {
        return name;
    }

    /** The Java method JS calls under this name, or null. */
    public Method findMethod(String methodName) {
        return methods.get(methodName);
    }

    synchronized HippyNativeModuleBase getInstance() {
        if (instance == null) {
            instance = provider.get();
        }
        return instance;
    }

    synchronized void destroy() {
        if (instance != null) {
            instance.destroy();
            instance = null;
        }
    }
}
