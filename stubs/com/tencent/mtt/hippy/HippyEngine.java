// Stand-in for the Hippy SDK's engine (not served by any registry): no JS runs; it checks and reads the bundle files, registers the providers' modules, dispatches JS calls to them and records the events sent to JS.
package com.tencent.mtt.hippy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.mtt.hippy.adapter.DefaultLogAdapter;
import com.tencent.mtt.hippy.adapter.exception.HippyExceptionHandlerAdapter;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyJsException;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.PromiseImpl;
import com.tencent.mtt.hippy.uimanager.ControllerManager;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class HippyEngine {
    public static class EngineInitParams {
        public Context context;
        public DefaultLogAdapter logAdapter;
        public HippyExceptionHandlerAdapter exceptionHandler;
        public boolean enableTurbo;
        public List<HippyAPIProvider> providers;
        public boolean debugMode;
        public boolean enableLog;
        /** The vendor (core) bundle run before any module. */
        public String coreJSFilePath;
    }

    public static class ModuleLoadParams {
        public Context context;
        public String componentName;
        public HippyMap jsParams;
        public String jsFilePath;
    }

    public enum EngineInitStatus {
        STATUS_OK(0), STATUS_WRONG_STATE(-1), STATUS_ERR_RUN_BUNDLE(-2);

        private final int value;

        EngineInitStatus(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public enum ModuleLoadStatus {
        STATUS_OK, STATUS_ENGINE_UNINIT, STATUS_ERR_RUN_BUNDLE
    }

    public enum ModuleUnloadStatus {
        STATUS_OK
    }

    public interface EngineListener {
        void onInitialized(EngineInitStatus status, String msg);
    }

    public interface ModuleListener {
        void onLoadCompleted(ModuleLoadStatus status, String msg);

        boolean onJsException(HippyJsException exception);

        void onFirstViewAdded();

        void onFirstContentfulPaint();
    }

    public interface ModuleDestroyListener {
        void onDestroyCompleted(ModuleUnloadStatus status, String msg);
    }

    public interface BackPressHandler {
        void handleBackPress();
    }

    /** One event native code sent to JS. */
    public static final class SentEvent {
        public final String name;
        public final Object params;
        /** The id of the view whose JS component it goes to, or 0 for an event to the module. */
        public final int viewId;

        SentEvent(String name, Object params, int viewId) {
            this.name = name;
            this.params = params;
            this.viewId = viewId;
        }

        @Override
        public String toString() {
            return (viewId != 0 ? "view " + viewId + " " : "") + name + " " + params;
        }
    }

    private final EngineInitParams params;
    private final HippyEngineContext engineContext;
    private final List<SentEvent> sentEvents = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean initialized;
    private boolean resumed;
    ViewGroup rootView;
    private HippyInstanceContext instanceContext;
    private final ControllerManager controllers = new ControllerManager();

    private HippyEngine(EngineInitParams params) {
        this.params = params;
        this.engineContext = new HippyEngineContext(this);
    }

    public static HippyEngine create(EngineInitParams params) {
        return new HippyEngine(params);
    }

    public HippyEngineContext getEngineContext() {
        return engineContext;
    }

    /** Registers the providers' modules and "runs" the core bundle: it must exist and be readable. */
    public void initEngine(EngineListener listener) {
        if (initialized) {
            listener.onInitialized(EngineInitStatus.STATUS_WRONG_STATE, "engine already initialized");
            return;
        }
        if (params.coreJSFilePath != null) {
            try {
                byte[] vendor = Files.readAllBytes(new File(params.coreJSFilePath).toPath());
                System.out.println("[hippy] core bundle " + params.coreJSFilePath + " read, " + vendor.length + " bytes");
            } catch (IOException e) {
                listener.onInitialized(EngineInitStatus.STATUS_ERR_RUN_BUNDLE, "cannot read core bundle " + params.coreJSFilePath + ": " + e);
                return;
            }
        }
        engineContext.getModuleManager().register(params.providers == null ? new ArrayList<>() : params.providers);
        initialized = true;
        listener.onInitialized(EngineInitStatus.STATUS_OK, "engine initialized");
    }

    /** "Runs" the module bundle (reads it) and returns the root view its UI would live in. */
    public ViewGroup loadModule(ModuleLoadParams load, ModuleListener listener) {
        FrameLayout root = new FrameLayout(load.context);
        ModuleLoadStatus status;
        String msg;
        if (!initialized) {
            status = ModuleLoadStatus.STATUS_ENGINE_UNINIT;
            msg = "engine not initialized";
        } else if (load.jsFilePath == null) {
            status = ModuleLoadStatus.STATUS_ERR_RUN_BUNDLE;
            msg = "no bundle for module " + load.componentName;
        } else {
            byte[] bundle = null;
            String error = null;
            try {
                bundle = Files.readAllBytes(new File(load.jsFilePath).toPath());
            } catch (IOException e) {
                error = e.toString();
            }
            if (bundle == null) {
                status = ModuleLoadStatus.STATUS_ERR_RUN_BUNDLE;
                msg = "cannot read bundle " + load.jsFilePath + ": " + error;
            } else {
                rootView = root;
                String path = load.jsFilePath;
                instanceContext = new HippyInstanceContext(load.context, engineContext, () -> path);
                status = ModuleLoadStatus.STATUS_OK;
                msg = "module " + load.componentName + " loaded from " + load.jsFilePath + ", " + bundle.length
                        + " bytes, params " + load.jsParams;
            }
        }
        System.out.println("[hippy] " + msg);
        mainHandler.post(() -> listener.onLoadCompleted(status, msg));
        return root;
    }

    /**
     * A call from JS to a native module: the arguments come as JSON array text; the returned
     * promise records what the module settles it with.
     */
    public PromiseImpl callNative(String moduleName, String methodName, String jsonArgs) {
        PromiseImpl promise = new PromiseImpl();
        HippyArray args;
        try {
            args = HippyArray.fromJson(jsonArgs == null || jsonArgs.isEmpty() ? "[]" : jsonArgs);
        } catch (org.json.JSONException e) {
            promise.reject("arguments are not a JSON array: " + e.getMessage());
            return promise;
        }
        engineContext.getModuleManager().callNatives(moduleName, methodName, args, promise);
        return promise;
    }

    public void sendEvent(String name, Object params) {
        synchronized (sentEvents) {
            sentEvents.add(new SentEvent(name, params, 0));
        }
        System.out.println("[hippy] event to JS: " + name + " " + params);
    }

    /** An event of a native view to its JS component. */
    public void sendViewEvent(int viewId, String name, Object params) {
        synchronized (sentEvents) {
            sentEvents.add(new SentEvent(name, params, viewId));
        }
        System.out.println("[hippy] view " + viewId + " event to JS: " + name + " " + params);
    }

    /**
     * JS mounting a component into the loaded module's root view: its view is made with the
     * module's context by the controller registered under that name, and takes the props given
     * as JSON object text.
     */
    public View createView(String componentName, String jsonProps) throws Exception {
        if (rootView == null) {
            throw new IllegalStateException("no module loaded");
        }
        Class<? extends HippyViewController> type = engineContext.getModuleManager().getControllerClass(componentName);
        if (type == null) {
            throw new IllegalArgumentException("no controller registered as " + componentName);
        }
        View view = controllers.createView(instanceContext, type, HippyMap.fromJson(new JSONObject(jsonProps)));
        rootView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        System.out.println("[hippy] view " + view.getId() + " " + componentName + " mounted, props " + jsonProps);
        return view;
    }

    public View getView(int viewId) {
        return controllers.getView(viewId);
    }

    /** JS calling a UI function of a mounted view, the arguments as JSON array text. */
    public PromiseImpl callUIFunction(int viewId, String functionName, String jsonArgs) throws org.json.JSONException {
        PromiseImpl promise = new PromiseImpl();
        controllers.dispatchUIFunction(viewId, functionName, HippyArray.fromJson(jsonArgs), promise);
        return promise;
    }

    /** The events sent to JS so far, oldest first. */
    public List<SentEvent> getSentEvents() {
        synchronized (sentEvents) {
            return new ArrayList<>(sentEvents);
        }
    }

    public void reportNativeException(Exception e) {
        if (params.exceptionHandler != null) {
            params.exceptionHandler.handleNativeException(e, true);
        }
    }

    public void onEngineResume() {
        resumed = true;
    }

    public void onEnginePause() {
        resumed = false;
    }

    public boolean isResumed() {
        return resumed;
    }

    /**
     * The back press goes to JS as "hardwareBackPress"; with no JS running nothing takes it, so
     * the host's own handler runs, and the press counts as handled.
     */
    public boolean onBackPressed(BackPressHandler handler) {
        if (!initialized) {
            return false;
        }
        sendEvent("hardwareBackPress", null);
        handler.handleBackPress();
        return true;
    }

    public void destroyModule(ViewGroup view, ModuleDestroyListener listener) {
        if (rootView == view) {
            rootView = null;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        listener.onDestroyCompleted(ModuleUnloadStatus.STATUS_OK, "module destroyed");
    }

    /** Destroys every module instance and empties the registry. */
    public void destroyEngine() {
        engineContext.getModuleManager().destroy();
        initialized = false;
    }
}
