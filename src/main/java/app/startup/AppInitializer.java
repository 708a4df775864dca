/*
 * Runs the app's startup initializers in dependency order. discover looks up the
 * InitializationProvider entry in the package manifest. parseMetadata turns metadata keys marked
 * with the startup string into Initializer classes. initializeComponent creates each class after
 * recursively creating its dependencies, caching every result in the initialized map. The
 * singleton shares that map across calls, so a component reached twice is created only once.
 */
package app.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import androidx.startup.InitializationProvider;
import androidx.tracing.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.startup.Initializer;
import androidx.startup.R;
import androidx.startup.StartupException;

public final class AppInitializer {
    /**
     * volatile makes a fully constructed instance visible to threads that read it outside the
     * lock.
     */
    public static volatile AppInitializer instance;
    public static final Object lock = new Object();
    public final Context context;
    /**
     * Classes found in the provider metadata; parseMetadata initializes every entry, including any
     * added by earlier calls.
     */
    public final Set discovered;
    /**
     * Maps each initializer class to the object its create returned; components found here are not
     * created again.
     */
    public final Map initialized;

    public AppInitializer(Context context) {
        // Keeps the application context so that the long-lived singleton does not hold a
        // shorter-lived one.
        this.context = context.getApplicationContext();
        this.discovered = new HashSet();
        this.initialized = new HashMap();
    }

    public static AppInitializer getInstance(Context context) {
        // Double-checked locking: the outer read skips locking once the instance exists, and the
        // inner check stops two threads from both constructing it. The context from the first call
        // wins, and later arguments are ignored.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    public void discover() {
        try {
            Trace.beginSection("Startup");
            ComponentName componentName = new ComponentName(this.context.getPackageName(), InitializationProvider.class.getName());
            // Without GET_META_DATA, metaData is null and nothing would be discovered.
            // A missing provider surfaces as StartupException.
            ProviderInfo providerInfo = this.context.getPackageManager().getProviderInfo(componentName, PackageManager.GET_META_DATA);
            parseMetadata(providerInfo.metaData);
        } catch (PackageManager.NameNotFoundException e) {
            throw new StartupException(e);
        } finally {
            Trace.endSection();
        }
    }

    /**
     * A null bundle discovers nothing. Classes that are not assignable to Initializer are skipped without
     * error.
     */
    public void parseMetadata(Bundle bundle) {
        String startupValue = this.context.getString(R.string.androidx_startup);
        if (bundle != null) {
            try {
                Set initializing = new HashSet();
                // Metadata keys whose value is the startup marker name the initializer classes.
                for (String key : bundle.keySet()) {
                    if (startupValue.equals(bundle.getString(key, null))) {
                        // A key naming a missing class throws ClassNotFoundException, which is
                        // reported as StartupException.
                        Class<?> component = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(component)) {
                            this.discovered.add(component);
                        }
                    }
                }
                // Classes that are already initialized only return their cached result here.
                Iterator it = this.discovered.iterator();
                while (it.hasNext()) {
                    initializeComponent((Class) it.next(), initializing);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    /**
     * The initializing set holds the classes on the current dependency path, so meeting one again
     * means a cycle. A class leaves the set only after its result is stored. Failures are wrapped
     * in StartupException at every nesting level.
     */
    public final Object initializeComponent(Class component, Set initializing) {
        boolean tracing = Trace.isEnabled();
        Object result;
        try {
            if (tracing) {
                Trace.beginSection(component.getSimpleName());
            }
            // If A depends on B and B depends on A, initializing A adds A and recurses into B. B
            // then recurses into A, finds A in the set and throws.
            if (initializing.contains(component)) {
                throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", component.getName()));
            }
            if (!this.initialized.containsKey(component)) {
                initializing.add(component);
                try {
                    // Needs a no-argument constructor; any reflection failure is wrapped like
                    // other errors.
                    Initializer initializer = (Initializer) component.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                    List dependencies = initializer.dependencies();
                    // Dependencies are initialized before the component itself.
                    if (!dependencies.isEmpty()) {
                        Iterator it = dependencies.iterator();
                        while (it.hasNext()) {
                            Class dependency = (Class) it.next();
                            if (!this.initialized.containsKey(dependency)) {
                                initializeComponent(dependency, initializing);
                            }
                        }
                    }
                    // create runs only after every dependency has a stored result.
                    result = initializer.create(this.context);
                    initializing.remove(component);
                    this.initialized.put(component, result);
                } catch (Throwable e) {
                    throw new StartupException(e);
                }
            } else {
                result = this.initialized.get(component);
            }
        } finally {
            Trace.endSection();
        }
        return result;
    }
}
