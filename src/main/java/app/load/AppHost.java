/*
 * Loads a packaged app into a Hippy engine and shows its root view inside a container the caller
 * supplies. loadApp chains three steps on one shared background thread: appLoader resolves the
 * package through a source chain, engineInitializer creates and starts the engine, and
 * moduleLoader loads the JS module into a view. A final UI-thread step then adds either that view
 * or a text view holding the stack trace. taskGroup's token ties every step to destroy(), which
 * cancels pending steps and releases the module, the engine and the container. Once an engine
 * exists, the host also forwards lifecycle events and back presses to it.
 */
package app.load;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talterio.toolkit.utils.Utils;
import com.talterio.toolkit.utils.log.L;
import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.adapter.DefaultLogAdapter;
import com.tencent.mtt.hippy.common.HippyMap;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import dradelor.sdk.core.pm.db.AppRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import runtime.ChannelInfo;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public class AppHost implements LifecycleEventObserver {
    /**
     * All AppHost instances share this executor, so loads from different hosts run one step at a
     * time. onEngineInit blocks this thread for up to 5 or 30 seconds while the engine starts.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Context context;
    public ViewGroup container;
    public final Continuation engineInitializer;
    public HippyEngine engine;
    public final Continuation moduleLoader;
    public ViewGroup moduleView;
    /**
     * loadApp passes this token to each onSuccess step, and destroy() cancels it. Cancelling skips
     * any step that has not started and makes onEngineInit discard an engine it has just started.
     */
    public final CancellationTokenSource taskGroup = new CancellationTokenSource();
    /**
     * First step: turns the intent into an AppLoadResult. A debug-mode intent skips every source
     * and yields a result with no app record and no version, which later steps treat as a debug
     * load.
     */
    public final Continuation appLoader = input -> {
        AppLoadIntent appLoadIntent = (AppLoadIntent) input.getResult();
        if (appLoadIntent.isDebugMode()) {
            return new AppLoadResult(appLoadIntent);
        }
        long currentTimeMillis = System.currentTimeMillis();
        s4.SourceChain sourceChain = new s4.SourceChain();
        sourceChain.addSource(new app.rpk.AssetRpkSource());
        sourceChain.addSource(new app.rpk.CacheRpkSource());
        // Sources are registered in the order bundled asset, cache, network.
        sourceChain.addSource(new app.rpk.NetworkRpkSource());
        try {
            AppLoadResult result = (AppLoadResult) sourceChain.load(appLoadIntent);
            StringBuilder sb = new StringBuilder();
            sb.append("load app ");
            sb.append(appLoadIntent.getPackageName());
            sb.append(":");
            sb.append(result.getVersion());
            sb.append(":");
            sb.append(result.getApp() != null ? result.getApp().versionName : "");
            L.logD(sb.toString());
            // Reports a successful open with state 0 and the elapsed milliseconds. A missing app
            // record is reported with an empty version name.
            new app.analytics.OpenEvent().setTargetPackage(appLoadIntent.getPackageName()).setEsVersion(result.getApp() != null ? result.getApp().versionName : "").setType(result.getVersion()).setEsState(0).setTime(System.currentTimeMillis() - currentTimeMillis).upload();
            return result;
        } catch (Exception e) {
            // Failures are reported with state 1 and the exception message, then rethrown. The
            // task chain faults, and loadApp shows the stack trace.
            new app.analytics.OpenEvent().setTargetPackage(appLoadIntent.getPackageName()).setEsState(1).setTime(System.currentTimeMillis() - currentTimeMillis).setMessage(e.getMessage()).upload();
            throw e;
        }
    };
    /**
     * Fired once when the module reports a successful load; HostModuleListener clears it before
     * calling it.
     */
    public LoadCallback callback;
    /**
     * Passed to the JS module as its parameters when moduleLoader runs; destroy() clears it.
     */
    public HippyMap jsParams;

    public interface LoadCallback {
        void onLoaded();
    }

    /**
     * The two step lambdas are built here because they call instance methods. The host starts
     * observing the owner's lifecycle at once, but it ignores events until an engine exists.
     */
    public AppHost(LifecycleOwner owner) {
        this.engineInitializer = input -> {
            return onEngineInit(input);
        };
        this.moduleLoader = input -> {
            return onModuleLoad(input);
        };
        observeLifecycle(owner);
    }

    public final HippyEngine.EngineInitParams createEngineInitParams() {
        HippyEngine.EngineInitParams engineInitParams = new HippyEngine.EngineInitParams();
        engineInitParams.context = Utils.getApp();
        engineInitParams.logAdapter = new DefaultLogAdapter();
        engineInitParams.exceptionHandler = new LogExceptionHandler();
        engineInitParams.enableTurbo = true;
        // Holds the core provider, plus the channel's provider when ChannelInfo supplies one.
        engineInitParams.providers = new ArrayList(2);
        engineInitParams.providers.add(new w4.CoreApiProvider());
        HippyAPIProvider provider = ChannelInfo.getInstance().getApiProvider();
        if (provider != null) {
            engineInitParams.providers.add(provider);
        }
        return engineInitParams;
    }

    public final HippyEngine.ModuleLoadParams createModuleLoadParams(Context context) {
        HippyEngine.ModuleLoadParams moduleLoadParams = new HippyEngine.ModuleLoadParams();
        moduleLoadParams.context = context;
        moduleLoadParams.componentName = "EsApp";
        moduleLoadParams.jsParams = this.jsParams;
        return moduleLoadParams;
    }

    public final void observeLifecycle(LifecycleOwner owner) {
        if (owner == null) {
            return;
        }
        owner.getLifecycle().addObserver(this);
    }

    private AppLoadResult onEngineInit(Task task) throws Exception {
        AppLoadResult appLoadResult = (AppLoadResult) task.getResult();
        HippyEngine.EngineInitParams createEngineInitParams = createEngineInitParams();
        // A debug load turns on debug mode and logging and leaves coreJSFilePath unset. A normal
        // load with an app record takes its logging flag from the intent and points the engine at
        // the app's dist/vendor.js. A normal load without an app record keeps the default
        // parameters.
        if (appLoadResult.isEnableLog()) {
            createEngineInitParams.debugMode = true;
            createEngineInitParams.enableLog = true;
        } else {
            AppRecord app = appLoadResult.getApp();
            if (app != null) {
                createEngineInitParams.enableLog = appLoadResult.getIntent().isEnableLog();
                createEngineInitParams.coreJSFilePath = new File(app.appCodePath, "dist/vendor.js").getAbsolutePath();
            }
        }
        // initEngine reports through a callback, so its outcome is passed into a task that this
        // thread can wait on with a timeout.
        final TaskCompletionSource singleCallback = new TaskCompletionSource();
        final HippyEngine create = HippyEngine.create(createEngineInitParams);
        create.initEngine((engineInitStatus, message) -> {
            L.logIF("init engine status: " + engineInitStatus.value() + " " + message);
            if (engineInitStatus == HippyEngine.EngineInitStatus.STATUS_OK) {
                singleCallback.setResult(create);
            } else {
                singleCallback.setError(new Exception(engineInitStatus.value() + " " + message));
            }
        });
        Task future = singleCallback.getTask();
        // Debug loads get a longer wait for the engine to come up.
        boolean completed = future.waitForCompletion(appLoadResult.isEnableLog() ? 30 : 5, TimeUnit.SECONDS);
        // An init failure, a timeout or a destroyed host releases the engine and stops here so
        // moduleLoader does not run.
        if (!completed || future.isFaulted() || this.taskGroup.isCancellationRequested()) {
            create.destroyEngine();
            if (!completed) {
                throw new Exception("init engine timeout");
            }
            if (future.isFaulted()) {
                throw future.getError();
            }
            // Reached only when the host was destroyed during the wait. Bolts marks the task
            // cancelled rather than faulted, so loadApp's final step adds nothing.
            throw new CancellationException();
        }
        // Assigned only after a successful start and after the cancellation check.
        this.engine = create;
        return appLoadResult;
    }

    /**
     * Runs after onEngineInit and relies on the engine field it set. A debug load leaves
     * jsFilePath unset; a normal load with an app record uses the app's dist/index.js. The
     * returned root view becomes moduleView in loadApp.
     */
    private ViewGroup onModuleLoad(Task task) {
        AppLoadResult appLoadResult = (AppLoadResult) task.getResult();
        HippyEngine.ModuleLoadParams createModuleLoadParams = createModuleLoadParams(this.context);
        if (!appLoadResult.isEnableLog()) {
            AppRecord app = appLoadResult.getApp();
            if (app != null) {
                createModuleLoadParams.jsFilePath = new File(app.appCodePath, "dist/index.js").getAbsolutePath();
            }
        }
        return this.engine.loadModule(createModuleLoadParams, new HostModuleListener(this));
    }

    @Override // androidx.lifecycle.LifecycleEventObserver
    public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        if (this.engine == null) {
            return;
        }
        L.logD("LifecycleChange " + event);
        switch (event) {
            case ON_RESUME:
                this.engine.onEngineResume();
                break;
            case ON_PAUSE:
                this.engine.onEnginePause();
                break;
            case ON_DESTROY:
                owner.getLifecycle().removeObserver(this);
                break;
            default:
                break;
        }
        this.engine.sendEvent("LifecycleChange", event.toString());
    }

    /**
     * The token is cancelled first so that pending steps stop. With a loaded module, the engine is
     * destroyed from the module-unload callback, after the module is torn down; otherwise it is
     * destroyed at once. The lifecycle observer stays registered, but it returns early because
     * engine is now null.
     */
    public void destroy() {
        this.taskGroup.cancel();
        this.callback = null;
        this.jsParams = null;
        HippyEngine hippyEngine = this.engine;
        if (hippyEngine != null) {
            ViewGroup viewGroup = this.moduleView;
            if (viewGroup != null) {
                hippyEngine.destroyModule(viewGroup, (moduleUnloadStatus, str) -> hippyEngine.destroyEngine());
                this.moduleView = null;
            } else {
                hippyEngine.destroyEngine();
            }
            this.engine = null;
        }
        ViewGroup container = this.container;
        if (container != null) {
            container.removeAllViews();
            this.container = null;
        }
    }

    /**
     * Returns false while no engine exists; otherwise returns the engine's answer.
     */
    public boolean handleBackPress(HippyEngine.BackPressHandler backPressHandler) {
        HippyEngine hippyEngine = this.engine;
        return hippyEngine != null && hippyEngine.onBackPressed(backPressHandler);
    }

    /**
     * Stores the view state that later steps read. It then runs appLoader, engineInitializer and
     * moduleLoader on the shared executor under the cancellation token. A failing or cancelled
     * step skips the rest, and the last step runs on the UI thread whatever the outcome.
     */
    public void loadApp(ViewGroup viewGroup, AppLoadIntent appLoadIntent, HippyMap hippyMap, LoadCallback loadCallback) {
        this.context = viewGroup.getContext();
        this.container = viewGroup;
        this.jsParams = hippyMap;
        this.callback = loadCallback;
        Task.forResult(appLoadIntent).onSuccess(this.appLoader, executor, this.taskGroup.getToken()).onSuccess(this.engineInitializer, executor, this.taskGroup.getToken()).onSuccess(this.moduleLoader, executor, this.taskGroup.getToken()).continueWith(task -> {
            // A fault from any step adds a text view with the stack trace to the container.
            if (task.isFaulted()) {
                task.getError().printStackTrace();
                TextView textView = new TextView(this.context);
                textView.setTextColor(-16777216);
                textView.setText(Log.getStackTraceString(task.getError()));
                this.container.addView(textView);
                return null;
            } else if (task.isCancelled()) {
                return null;
            } else {
                // The root view is kept so that destroy() can unload the module before the engine.
                this.moduleView = (ViewGroup) task.getResult();
                this.container.setKeepScreenOn(true);
                this.container.addView((View) task.getResult());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Returns false and drops the event while no engine exists.
     */
    public boolean sendEvent(String eventName, Object params) {
        HippyEngine hippyEngine = this.engine;
        if (hippyEngine == null) {
            return false;
        }
        hippyEngine.sendEvent(eventName, params);
        return true;
    }

    /**
     * HostModuleListener uses these accessors to read and clear the callback. setLoadCallback
     * returns the value it stored.
     */
    public static LoadCallback getLoadCallback(AppHost appHost) {
        return appHost.callback;
    }

    public static LoadCallback setLoadCallback(AppHost appHost, LoadCallback loadCallback) {
        appHost.callback = loadCallback;
        return loadCallback;
    }
}
